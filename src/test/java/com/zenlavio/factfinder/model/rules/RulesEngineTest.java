/*
 * Tests the display rules language by writing rule lines to a temporary file, loading them into a
 * RulesEngine, installing it as the static current engine and applying it to hand-made ProcessPool
 * objects on fresh machines. process gives each pool the next pid and a ProcessInfo event with
 * ProcessName and, when given, ProcessCommandLine, which the rules then match. Covered are the
 * -dump job, error messages with line and column, a missing customized file, and first-match
 * assignments with regex captures. Also covered are address, service and command line tests,
 * operator precedence, and property map functions and actions.
 */
package com.zenlavio.factfinder.model.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.Process.Visibility;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.application.AppType;
import com.zenlavio.util.IPv4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The display rules language, read by the hand-written Lexer and the CUP parser and applied by
 * RulesEngine to processes of a model.
 */
public class RulesEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts at 100 and grows by one per pool, so pools in one test get distinct pids; JUnit makes
     * a new instance for each test, so every test starts again at 100.
     */
    private int nextPid = 100;

    private File rulesFile(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Loads the rules and installs them, as the server does at start. */
    private RulesEngine load(String... lines) throws Exception {
        RulesEngine engine = new RulesEngine(rulesFile(lines).getPath());
        // Any loading exception fails the test here; the tests about refused or missing files
        // construct the engine directly so they can inspect those exceptions.
        assertEquals(Collections.emptySet(), engine.getExceptionsWhileLoading());
        RulesEngine.setRulesEngine(engine);
        return engine;
    }

    private ProcessPool process(Machine machine, String exe, String commandLine) {
        ProcessPool p = new ProcessPool(machine, nextPid++);
        p.setExecutableName(exe);
        EventNode info = new EventNode();
        info.addStringData("ProcessName", exe);
        if (commandLine != null) {
            info.addStringData("ProcessCommandLine", commandLine);
        }
        p.setLastEventOfType("ProcessInfo", info);
        return p;
    }

    @Test
    public void dumpJobPrintsLoadedRules() throws Exception {
        File f = rulesFile("# a comment",
                "ProcessName = \"httpd\" && !NoCollector : AppType = Transactional;");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output goes to an autoflushing buffer; finally restores it even if main throws,
        // so later output is not captured.
        System.setOut(new PrintStream(buf, true));
        try {
            RulesEngine.main(new String[] {"-dump", f.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("ProcessName = \"httpd\" && !NoCollector : [AppType = Transactional]",
                buf.toString().trim());
    }

    @Test
    public void badFilesAreRefusedWithLineAndColumn() throws Exception {
        // a syntax error: the ';' ending the second rule is missing, so "ProcessName" on line 4
        // is the unexpected token
        String ok = "AnyProcess : GroupName = \"g\";";
        // The third rules line is empty and the fourth begins with two spaces, so the unexpected
        // ProcessName is at column 3; in the next case a tab counts as one column.
        assertRefused(new String[] {ok, "ProcessName = \"a\" : GroupName = \"b\"", "", "  ProcessName = \"c\" : GroupName = \"d\";"},
                "On line 4 at column 3:\nSyntax error");
        // a well-formed rule naming an unknown field is refused where the field stands
        assertRefused(new String[] {ok, "\tColour = \"red\" : GroupName = \"x\";"},
                "On line 2 at column 2:\nColour is not a valid field to compare to a String");
        // a value outside the keyword's set
        assertRefused(new String[] {ok, "AnyProcess : Visibility = Loud;"},
                "On line 2 at column 14:\nLoud is not a valid value for Visibility");
        // the lexer reports where a string that never ends began
        assertRefused(new String[] {ok, "AnyProcess : GroupName = \"x;"},
                "On line 2 at column 26:\nUnterminated string");
        // checkSyntax takes the text as a single line and returns the error message, or null when
        // it parses; with no value given, the ';' at column 26 is the unexpected token.
        assertTrue(RulesEngine.checkSyntax("AnyProcess : GroupName = ;").contains("On line 1 at column 26"));
        assertNull(RulesEngine.checkSyntax(ok));
    }

    private void assertRefused(String[] lines, String where) throws Exception {
        // Not built through load, which would fail the test on the very exception checked here.
        RulesEngine engine = new RulesEngine(rulesFile(lines).getPath());
        Set<Exception> errors = engine.getExceptionsWhileLoading();
        assertEquals(1, errors.size());
        String message = errors.iterator().next().getMessage();
        assertTrue(message, message.contains(where));
        // a file with an error contributes no rules at all, not even its good ones
        Machine m = new Machine(new ModelGraph());
        RulesEngine.setRulesEngine(engine);
        // Named a, the process would get group g from the valid first rule if that rule had been
        // kept.
        Process p = process(m, "a", null);
        engine.apply(p);
        assertEquals(ProcessGroup.UNKNOWN_GROUP, p.getGroupGivenName());
    }

    @Test
    public void missingCustomizedFileIsAcceptedAndSystemRulesStillLoad() throws Exception {
        File system = rulesFile("AnyProcess : AppType = Client;");
        String missing = new File(tmp.getRoot(), "CustomizedDisplayRules.properties").getPath();
        // The missing file is listed first; its absence is recorded as an exception, but the
        // system file after it still loads.
        RulesEngine engine = new RulesEngine(Arrays.asList(missing, system.getPath()));
        // reloadIfNecessary accepts a missing customized file only as a FileNotFoundException
        Set<Exception> errors = engine.getExceptionsWhileLoading();
        assertEquals(1, errors.size());
        assertTrue(errors.iterator().next() instanceof FileNotFoundException);
        RulesEngine.setRulesEngine(engine);
        Process p = process(new Machine(new ModelGraph()), "x", null);
        engine.apply(p);
        assertEquals(AppType.Client, p.getAppType());
    }

    @Test
    public void assignmentsFirstMatchWinsCaptureGroupsAndKeywordsInAnyCase() throws Exception {
        RulesEngine engine = load(
                "processname =~ /(web)(\\d+)/i : groupname = \"$1-\" + \"$2\", apptype = transactional;",
                "ProcessName =~ /W(.*)/ : GroupName = \"never\", DisplayName = \"<$1>\";",
                "AnyProcess : GroupName = \"other\", Visibility = More;");
        Machine m = new Machine(new ModelGraph());
        // WEB01 matches the first rule ignoring case, capturing WEB and 01, so the group becomes
        // WEB-01. The second rule also matches with $1 = EB01: its GroupName is ignored because
        // the first rule already set one, but DisplayName is still free. The third rule supplies
        // only Visibility for it.
        Process web = process(m, "WEB01", null);
        Process db = process(m, "db", null);
        engine.apply(web);
        engine.apply(db);
        assertEquals("WEB-01", web.getGroupGivenName());
        assertEquals(AppType.Transactional, web.getAppType());
        // the second rule still sets the display name, with its own capture as $1
        assertEquals("<EB01>", web.getDisplayNameOrNull());
        assertEquals(Visibility.MORE, web.getVisibility());
        assertEquals("other", db.getGroupGivenName());
        // fields no rule set go back to their defaults
        assertEquals(AppType.Uncategorized, db.getAppType());
        assertNull(db.getDisplayNameOrNull());
    }

    @Test
    public void comparisonsGlobsIpsServicesAndCommandLine() throws Exception {
        RulesEngine engine = load(
                "Machine = 10.1.* && ProcessName = \"ht*d\" : GroupName = \"web\";",
                "ServiceCount >= 2 && ServiceName = \"w3svc\" : GroupName = \"iis\";",
                "CommandLine =~ /.*-Dapp=(\\w+).*/ : GroupName = \"$1\";",
                "ProcessName = PidOnly : Visibility = None;");
        Machine m = new Machine(new ModelGraph());
        m.changeIPv4s(Collections.singletonList(IPv4.get("10.1.2.3")));
        Process httpd = process(m, "HTTPD", null);
        ProcessPool svc = process(m, "svchost", null);
        svc.addService("W3SVC", "World Wide Web");
        Process one = process(m, "other", null);
        ProcessPool oneService = process(m, "svchost", null);
        oneService.addService("W3SVC", "World Wide Web");
        // WAS is added after oneService was created and goes to svc, so svc has two services and
        // passes ServiceCount >= 2 while oneService, with one, does not; W3SVC matches w3svc
        // regardless of case.
        svc.addService("WAS", "Activation");
        // The regex spans the whole command line and captures shop as $1.
        Process java = process(m, "java", "java -Xmx1g -Dapp=shop -jar x.jar");
        // Built without the helper, this pool has no executable name and no ProcessInfo event,
        // which is the case PidOnly matches here.
        ProcessPool pidOnly = new ProcessPool(m, nextPid++);
        for (Process p : Arrays.asList(httpd, svc, one, oneService, java, pidOnly)) {
            engine.apply(p);
        }
        assertEquals("web", httpd.getGroupGivenName());
        assertEquals("iis", svc.getGroupGivenName());
        assertEquals(ProcessGroup.UNKNOWN_GROUP, oneService.getGroupGivenName());
        // other fails the ht*d glob and has no services or command line, so no rule gives it a
        // group.
        assertEquals(ProcessGroup.UNKNOWN_GROUP, one.getGroupGivenName());
        assertEquals("shop", java.getGroupGivenName());
        assertEquals(Visibility.NONE, pidOnly.getVisibility());

        // the machine's addresses, not its name, decide an IP comparison
        Machine elsewhere = new Machine(new ModelGraph());
        elsewhere.changeIPv4s(Collections.singletonList(IPv4.get("10.2.1.1")));
        Process httpd2 = process(elsewhere, "httpd", null);
        engine.apply(httpd2);
        assertEquals(ProcessGroup.UNKNOWN_GROUP, httpd2.getGroupGivenName());
    }

    @Test
    public void negationBindsTighterThanAndWhichBindsTighterThanOr() throws Exception {
        // parsed as ((!NoCollector) && a) || b; a new machine has never had a collector
        RulesEngine engine = load(
                "!NoCollector && ProcessName = \"a\" || ProcessName = \"b\" : GroupName = \"hit\";");
        Machine m = new Machine(new ModelGraph());
        Process a = process(m, "a", null);
        Process b = process(m, "b", null);
        engine.apply(a);
        engine.apply(b);
        // For a, !NoCollector is false on the new machine, so the && branch fails and no rule
        // applies; b gets in through the || branch alone.
        assertEquals(ProcessGroup.UNKNOWN_GROUP, a.getGroupGivenName());
        assertEquals("hit", b.getGroupGivenName());
    }

    @Test
    public void propertyMapFunctionsAndActions() throws Exception {
        RulesEngine engine = load(
                "ProcessName = \"shop\" : PropertyMapAdd \"tier\" \"front\", PropertyMapAdd \"tier\" \"web\";",
                "PropertyMapHas \"tier\" : DisplayName = PropertyMapJoin(\"tier\", \"+\");",
                "PropertyMapJoin(\"tier\", \",\") =~ /.*web.*/ && MachineHasProcess \"SHOP\" : GroupName = \"tiered\";",
                "ProcessName = \"shop\" : AddIP \"192.168.7.7\";");
        Machine m = new Machine(new ModelGraph());
        Process shop = process(m, "shop", null);
        Process other = process(m, "other", null);
        engine.apply(shop);
        engine.apply(other);
        assertEquals(Set.of("front", "web"), shop.getPropertyMapValues("tier"));
        // Compared as sets after splitting, so the order in which PropertyMapJoin lists the values
        // does not matter.
        assertEquals(Set.of("front", "web"), Set.of(shop.getDisplayNameOrNull().split("\\+")));
        // The third rule matches because the comma join contains web and MachineHasProcess accepts
        // SHOP for the process named shop.
        assertEquals("tiered", shop.getGroupGivenName());
        // MachineHasProcess looks at the whole machine, but "other" has no tier
        assertNull(other.getPropertyMapValues("tier"));
        assertFalse("tiered".equals(other.getGroupGivenName()));
        // AddIP is a structural rule, run on its own
        engine.applyStructuralRules(shop);
        // The address added for the process shows up on its machine.
        assertTrue(m.getIPv4s().contains(IPv4.get("192.168.7.7")));
    }
}
