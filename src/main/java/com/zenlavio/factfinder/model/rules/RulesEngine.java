/*
 * Parses display-rule files into an ordered list of rules, each a predicate tree over process and
 * machine fields plus verbs that set display fields, add rule-generated properties or add a
 * machine IP, and applies them to processes. The constructor parses each file through Lexer and
 * parser, appends its rules in file order, then derives structural-only rule copies, the names and
 * ports that predicates mention, and preloaded map icons. apply runs every rule with a fresh
 * RuleApplicationState, where the first rule to assign a field wins and a rule's regex groups feed
 * $n in its verbs. One shared engine is held statically and swapped by reloadIfNecessary.
 */
package com.zenlavio.factfinder.model.rules;

import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.PlaceholderClientProcess;
import com.zenlavio.factfinder.model.PlaceholderServerProcess;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.Process.AnchorPreference;
import com.zenlavio.factfinder.model.Process.Visibility;
import com.zenlavio.factfinder.model.ProcessService;
import com.zenlavio.factfinder.model.application.AppType;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.SerializableImage;
import com.zenlavio.ms.rmi.MsServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.GlobUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.io.BlueSerializable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The constructor fills every collection declared below; afterwards apply and applyStructuralRules
 * only read them and write to the process they are given, while the static members manage the
 * single shared instance.
 */
public class RulesEngine implements BlueSerializable {

    public static final long serialVersionUID = -8979758330427753632L;
    
    /**
     * Source name under which the rules engine stores its {@link PropertyMap} on a process.
     */
    public static final String PropertyMapSourceName = "RulesEngine";
    
    /**
     * Shown to user if the rules have not changed from their last attempt
     * to read new rules.
     */
    public static final String DISPLAY_RULES_CONFIGURATION_HAS_NOT_CHANGED =
        "Display Rules configuration has not changed.";

    /**
     * Receives the trace output from matchCommon; warnings and errors go through Globals.Log
     * instead.
     */
    private static final Logger DEBUG = Logger.getLogger(RulesEngine.class);

    public static class ParseException extends IOException {
        public ParseException(int linenum, int col, String what) {
            super("On line " + linenum + " at column " + col + ":\n" + what);
        }

        public ParseException(int linenum, String what) {
            super("On line " + linenum + ":\n" + what);
        }

        public ParseException(String what) {
            super(what);
        }
        
        public ParseException(String what, Exception cx) {
            super(what, cx);
        }
    }

    /**
     * Case-insensitive membership test used to validate identifiers against the keyword tables, so
     * "processname" is accepted for "ProcessName", and "PlaceholderServerIP" matches the table
     * entry "PlaceHolderServerIP". An empty array gives false.
     */
    static boolean arrayHasValue(String[] array, String value) {
        for (String arrayEntry : array) {
            if (arrayEntry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yields a string for one process during one rule application; literals, + concatenation and
     * PropertyMapJoin implement it, and verbs and comparisons evaluate it at apply time rather
     * than at parse time.
     */
    interface StringExpression extends BlueSerializable {
        String eval(Process p, RuleApplicationState rules);
    }

    /**
     * One parsed rule: a predicate and the verbs run when it holds. The same predicate object may
     * also be referenced by a structural copy built in createStructuralRuleIfNecessary.
     */
    static class Rule implements BlueSerializable {

        public static final long serialVersionUID = 3239038596912983470L;
        Predicate pred;
        List<Verb> verbs;

        public Rule(Predicate pred, List<Verb> verbs) {
            this.pred = pred;
            this.verbs = verbs;
        }

        /**
         * Clearing the regex variables first makes $1, $2 and so on in the verbs refer only to
         * groups captured while this rule's predicate was evaluated, never to a previous rule's
         * captures. The predicate is skipped entirely when no verb can still change anything, so
         * nothing is captured then.
         */
        public void apply(Process p, RuleApplicationState rules) {
            rules.resetRegexVariables();
            if (shouldEval(rules) && pred.eval(p, rules)) {
                for (Verb verb : verbs) {
                    verb.apply(p, rules);
                }
            }
        }

        // Only evaluate the predicate if at least one verb could still have an effect
        private boolean shouldEval(RuleApplicationState rules) {
            // A rule holding any Action or an IPCGroup assignment always evaluates, because those
            // verbs report true unconditionally; a rule made only of first-wins assignments stops
            // evaluating once all of its fields have been taken by earlier rules.
            for (int i = 0; i < verbs.size(); i++) {
                if (verbs.get(i).shouldEval(rules)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Used by dumpRules; the verbs print as a bracketed list.
            return pred + " : " + verbs;
        }
    }

    /**
     * Per-process, per-pass state created fresh by apply and applyStructuralRules. Each set flag
     * records that an earlier rule already assigned that field, which is how the first matching
     * rule in load order wins; because the customized file is loaded before the system file,
     * customized rules take precedence.
     */
    static class RuleApplicationState {
        public boolean setGroupName;
        public boolean setDisplayName;
        public boolean setVisibility;
        public boolean setIpcClient;
        public boolean setIpcServer;
        public boolean setAppType;
        public boolean setAnchorPreference;
        public boolean setMapIcon;
        public boolean setMachineCustomLabel;
        /**
         * Capture groups of the current rule's matching comparisons, in the order the comparisons
         * matched; within a Conjunction, groups from the left side come before those from the
         * right.
         */
        public List<String> regexVariables = new ArrayList<String>();
        /**
         * Properties added by PropertyMapAdd during this pass; it stays null until the first add,
         * and apply stores it on the process only when it is non-null.
         */
        public PropertyMap propertyMap;

        public RuleApplicationState() {}

        /**
         * @param s The string containing regex variables
         * @return the string with regex variables replaced
         */
        public String expandRegexVariables(String s) {
            // Substitutes $1 to $9 with captured groups. Only one digit is read, so $12 becomes
            // group 1 followed by a literal 2. A number outside the captured range (including $0),
            // or $ followed by a non-digit, is copied unchanged, a trailing $ is kept, and a group
            // that matched nothing (null) is replaced by nothing. With no captures the input is
            // returned as is.
            if (regexVariables.size() == 0) {
                return s;
            }
            int replaceThisIndex = 0;
            // Worked example with the single capture "east": in "web-$1-$3" the first $ at index 4
            // emits "web-" then "east" and scanning resumes at 6; the next $ at 7 emits "-" and,
            // since group 3 does not exist, "$3"; the tail from 9 is empty, giving "web-east-$3".
            int varLoc = s.indexOf('$', replaceThisIndex);
            StringBuilder sb = new StringBuilder();
            while (varLoc != -1) {
                sb.append(s.substring(replaceThisIndex, varLoc));
                // A $ as the last character cannot start a reference, so it is copied and the loop
                // ends before varLoc + 2 would run past the end of the string.
                if (varLoc == s.length() - 1) { // last char
                    sb.append('$');
                    replaceThisIndex = varLoc + 1;
                    break;
                } else if (Character.isDigit(s.charAt(varLoc + 1))) {
                    int num = Integer.parseInt(s.substring(varLoc + 1, varLoc + 2)) - 1;
                    if (num >= 0 && num < regexVariables.size()) {
                        if (regexVariables.get(num) != null) {
                            sb.append(regexVariables.get(num));
                        }
                    } else {
                        sb.append(s.substring(varLoc, varLoc + 2));
                    }
                } else {
                    sb.append(s.substring(varLoc, varLoc + 2));
                }
                // Both the digit and non-digit branches consume exactly two characters, so "$$1"
                // copies "$$" and leaves the 1 as plain text rather than expanding it.
                replaceThisIndex = varLoc + 2;
                varLoc = s.indexOf('$', replaceThisIndex);
            }
            sb.append(s.substring(replaceThisIndex));
            return sb.toString();
        }

        public void addRegexVariables(String group) {
            regexVariables.add(group);
        }

        public void resetRegexVariables() {
            regexVariables.clear();
        }

        /**
         * Only the value is regex-expanded; the key is used exactly as the caller evaluated it.
         * The map is created on first use, which keeps it null for processes that no rule adds
         * properties to.
         */
        public void addProperty(String key, String untrimmedValue) {
            String value = expandRegexVariables(untrimmedValue);
            if (propertyMap == null) {
                propertyMap = new PropertyMap();
            }
            propertyMap.add(key, value);
        }
    }

    /**
     * shouldEval lets Rule skip a predicate when the verb would do nothing; isStructural marks
     * verbs that are also copied into structuralRules for applyStructuralRules.
     */
    public interface Verb extends BlueSerializable {
        void apply(Process p, RuleApplicationState rules);

        boolean shouldEval(RuleApplicationState rules);

        boolean isStructural();
    }

    /**
     * Boolean test of a process; implementations may append regex captures to the state as a side
     * effect, which the verbs of the same rule then read.
     */
    public interface Predicate extends BlueSerializable {
        boolean eval(Process p, RuleApplicationState rules);
    }

    /**
     * Field names a StringComparison accepts, matched case-insensitively through arrayHasValue.
     */
    static final String[] stringFields = {
        "ProcessName",
        "ProcessDescription",
        "ProductName",
        "InternalName",
        "CompanyName",
        "ServiceName",
        "ServiceDescription",
        "Machine",
        "CommandLine",
        "OperatingSystem",
        "WorkingDirectory",
        "ProcessPath",
        "PlaceholderClientServerMachine",
        "PlaceHolderServerIP"
    };

    /**
     * Argument-less predicate names understood by SimplePredicate.
     */
    static final String[] simplePredicates = {
        "HasCollector",
        "NoCollector",
        "AnyProcess"
    };

    /**
     * Predicate names taking one string argument, handled by FunctionPredicate.
     */
    static final String[] functionPredicates = {
        "MachineHasService",
        "MachineHasProcess",
        "PropertyMapHas"
    };

    /**
     * Keywords that only ProcessName may be compared to, handled by KeywordComparison.
     */
    static final String[] processNameKeywords = {
        "PidOnly", "ClientPort"
    };

    /**
     * Fields a StringAssignment may set; IPCGroup is accepted but only logs a warning when
     * applied.
     */
    static final String[] assignableFields = {
        "GroupName", "DisplayName",
        "IpcClient", "IpcServer", "IPCGroup",
        "MapIcon", "CustomMachineLabel"
    };

    /**
     * Maps a rule-file word to a Visibility value; getByName returns the first pair whose word
     * matches case-insensitively, or null, which KeywordAssignment turns into a parse error.
     */
    static class VisibilityPair implements BlueSerializable {

        public static final long serialVersionUID = 7374189855974941081L;
        public String s;
        public Visibility v;

        VisibilityPair(String s, Visibility v) {
            this.s = s;
            this.v = v;
        }

        static VisibilityPair getByName(VisibilityPair[] ad, String name) {
            for (VisibilityPair vp : ad) {
                if (name.equalsIgnoreCase(vp.s)) {
                    return vp;
                }
            }
            return null;
        }
    }

    static final VisibilityPair[] visibilityValues = {
        new VisibilityPair("None", Visibility.NONE),
        new VisibilityPair("Less", Visibility.LESS),
        new VisibilityPair("Neutral", Visibility.NEUTRAL),
        new VisibilityPair("More", Visibility.MORE)
    };

    /**
     * Same lookup scheme as VisibilityPair, for AppType words.
     */
    static class AppTypePair implements BlueSerializable {
        
        public static final long serialVersionUID = 5610822288377860779L;
        public String s;
        public AppType t;

        AppTypePair(String s, AppType t) {
            this.s = s;
            this.t = t;
        }

        static AppTypePair getByName(AppTypePair[] ad, String name) {
            for (AppTypePair atp : ad) {
                if (name.equalsIgnoreCase(atp.s)) {
                    return atp;
                }
            }
            return null;
        }
    }

    static final AppTypePair[] appTypeValues = {
        new AppTypePair("Transactional", AppType.Transactional),
        new AppTypePair("NonTransactional", AppType.NonTransactional),
        new AppTypePair("Client", AppType.Client),
        new AppTypePair("Uncategorized", AppType.Uncategorized)
    };

    /**
     * Same lookup scheme as VisibilityPair, for AnchorPreference words.
     */
    static class AnchorPreferencePair implements BlueSerializable {
        
        public static final long serialVersionUID = 8883351813384067553L;
        public String s;
        public AnchorPreference p;

        AnchorPreferencePair(String s, AnchorPreference p) {
            this.s = s;
            this.p = p;
        }

        static AnchorPreferencePair getByName(AnchorPreferencePair[] cd, String name) {
            for (AnchorPreferencePair apf : cd) {
                if (name.equalsIgnoreCase(apf.s)) {
                    return apf;
                }
            }
            return null;
        }
    }

    static final AnchorPreferencePair[] anchorPreferenceValues = {
        new AnchorPreferencePair("Unpreferred", AnchorPreference.Unpreferred),
        new AnchorPreferencePair("Neutral", AnchorPreference.Neutral),
        new AnchorPreferencePair("Preferred", AnchorPreference.Preferred)
    };

    /**
     * Collects every keyword word from the tables plus the two function names into a set, so a
     * word shared by two tables, such as Neutral in both the visibility and anchor preference
     * lists, appears once. A new set is built on each call, so callers may change it freely.
     */
    public static Set<String> getKeywords() {
        HashSet<String> rv = new HashSet<String>();
        rv.addAll(Arrays.asList(stringFields));
        rv.addAll(Arrays.asList(simplePredicates));
        rv.addAll(Arrays.asList(functionPredicates));
        rv.addAll(Arrays.asList(processNameKeywords));
        rv.addAll(Arrays.asList(assignableFields));
        // add 'function-like' keywords for Actions, etc
        rv.add("PropertyMapAdd");
        rv.add("PropertyMapJoin");
        for (VisibilityPair vp : visibilityValues) {
            rv.add(vp.s);
        }
        for (AppTypePair atp : appTypeValues) {
            rv.add(atp.s);
        }
        for (AnchorPreferencePair apf : anchorPreferenceValues) {
            rv.add(apf.s);
        }
        return rv;
    }

    /**
     * The name is validated at parse time against simplePredicates, and eval compares
     * case-insensitively, so any accepted spelling reaches one of the three branches.
     */
    static class SimplePredicate implements Predicate {

        public static final long serialVersionUID = -9115055313401403030L;
        String identifier;

        public SimplePredicate(String identifier, int linenum, int col) throws ParseException {
            if (arrayHasValue(simplePredicates, identifier)) {
                this.identifier = identifier;
            } else {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid Predicate");
            }
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            // HasCollector and NoCollector are exact opposites over the same machine check;
            // AnyProcess always holds, which gives an unconditional rule.
            if (identifier.equalsIgnoreCase("HasCollector")) {
                return p.getMachine().hasAgentEverConnected();
            } else if (identifier.equalsIgnoreCase("NoCollector")) {
                return !p.getMachine().hasAgentEverConnected();
            } else if (identifier.equalsIgnoreCase("AnyProcess")) {
                return true;
            }
            assert false : "not reached";
            return false;
        }

        @Override
        public String toString() {
            return identifier;
        }
    }

    /**
     * The single argument is compared case-insensitively with exact equality; no glob or regex
     * applies here.
     */
    static class FunctionPredicate implements Predicate {

        public static final long serialVersionUID = 4238437994151747797L;
        String identifier;
        String arg;

        public FunctionPredicate(String identifier, String arg, int linenum, int col)
                throws ParseException {
            if (arrayHasValue(functionPredicates, identifier)) {
                this.identifier = identifier;
                this.arg = arg;
            } else {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid Predicate");
            }
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            if (identifier.equalsIgnoreCase("MachineHasService")) {
                // MachineHasService scans every process on the same machine, so it holds for all
                // processes of a machine once any of them hosts the named service.
                for (Process q : p.getMachine().getAllProcesses()) {
                    for (ProcessService service : q.getServices()) {
                        if (arg.equalsIgnoreCase(service.getServiceName())) {
                            return true;
                        }
                    }
                }
                return false;
            } else if (identifier.equalsIgnoreCase("MachineHasProcess")) {
                // Compares against each process's executable name on the machine, the current
                // process included.
                for (Process q : p.getMachine().getAllProcesses()) {
                    if (arg.equalsIgnoreCase(q.getExecutableName())) {
                        return true;
                    }
                }
                return false;
            } else if (identifier.equalsIgnoreCase("PropertyMapHas")) {
                // Properties already on the process are checked first, then those added by earlier
                // rules in this same pass, so a later rule can test for a key that an earlier
                // rule's PropertyMapAdd created.
                if (p.hasPropertyMapValues(arg)) {
                    return true;
                } else {
                    return rules.propertyMap != null && rules.propertyMap.containsKey(arg);
                }
            }
            assert false : "not reached";
            return false;
        }

        @Override
        public String toString() {
            return identifier;
        }
    }

    /**
     * Compares a process field to a string literal, an IP address or a regular expression.
     */
    static class StringComparison extends AStringComparison {
        
        public static final long serialVersionUID = -2770993845159345018L;
        /**
         * Which process field is compared; always one of stringFields once construction succeeds.
         */
        private final String identifier;

        // Regular Expressions
        public StringComparison(String identifier, String[] pattern, int op, int linenum, int col)
                throws ParseException {
            // Regex form: pattern holds the source and its modifier letters. PlaceholderServerIP
            // is rejected before compiling because it may only be compared to an IP; the
            // field-name check comes after setPattern, so an invalid regex surfaces before an
            // unknown field.
            super(op, pattern[0]);
            assert op == sym.REGEX_LITERAL;
            if (identifier.equalsIgnoreCase("PlaceholderServerIP")) {
                throw new ParseException(linenum + 1, col + 1, "Can only compare " + identifier + " to an IP");
            }
            setPattern(pattern, linenum, col);
            if (!arrayHasValue(stringFields, identifier)) {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid field to compare to a String");
            }
            this.identifier = identifier;
        }

        // String Literals & IP addresses
        public StringComparison(String identifier, String origPattern, int op, int linenum, int col)
                throws ParseException {
            // Literal and IP form. Only Machine and PlaceholderServerIP accept IP operands, and
            // PlaceholderServerIP accepts nothing else, so an IP comparison on ProcessName and a
            // string comparison on PlaceholderServerIP both fail at parse time.
            super(op, origPattern);
            assert (op == sym.STRING_LITERAL) || (op == sym.IPV4);
            if (op == sym.IPV4) {
                if ((!identifier.equalsIgnoreCase("Machine"))
                        && (!identifier.equalsIgnoreCase("PlaceholderServerIP"))) {
                    throw new ParseException(linenum + 1, col + 1, "Cannot compare " + identifier + " to an IP");
                }
            }
            if (identifier.equalsIgnoreCase("PlaceholderServerIP")
                    && (op != sym.IPV4)) {
                throw new ParseException(linenum + 1, col + 1, "Can only compare " + identifier + " to an IP");
            }
            setPattern(origPattern, op, linenum);
            if (!arrayHasValue(stringFields, identifier)) {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid field to compare to a String");
            }
            this.identifier = identifier;
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            // Each field is trimmed and null-mapped to "" by cleanUp before matching, so a missing
            // field equals only an empty literal, while a regex that can match the empty string
            // still holds.
            if (identifier.equalsIgnoreCase("ProcessName")) {
                return matchCommon(cleanUp(p.getExecutableName()), rules);
            } else if (identifier.equalsIgnoreCase("ProcessDescription")) {
                return matchCommon(cleanUp(p.getProcessDescription()), rules);
            } else if (identifier.equalsIgnoreCase("ProductName")) {
                return matchCommon(cleanUp(p.getProductName()), rules);
            } else if (identifier.equalsIgnoreCase("InternalName")) {
                return matchCommon(cleanUp(p.getProcessInternalName()), rules);
            } else if (identifier.equalsIgnoreCase("ProcessPath")) {
                return matchCommon(cleanUp(p.getProcessPath()), rules);
            } else if (identifier.equalsIgnoreCase("PlaceholderClientServerMachine")) {
                // Return false if we're not dealing with a PlaceHolderClient:
                if (!p.isPlaceholderProcess() || !(p instanceof PlaceholderClientProcess)) return false;
                
                // Only PlaceholderClientProcess instances qualify; the comparison runs over the
                // machine of the client's server-bound port, with the same IP or name handling as
                // Machine.
                return matchAllMachineNames(rules, ((PlaceholderClientProcess) p)
                        .getServerBoundPort().getMachine());
            } else if (identifier.equalsIgnoreCase("CompanyName")) {
                return matchCommon(cleanUp(p.getProcessCompanyName()), rules);
            } else if (identifier.equalsIgnoreCase("CommandLine")) {
                return matchCommon(cleanUp(p.getProcessCommandLine()), rules);
            } else if (identifier.equalsIgnoreCase("ServiceName")) {
                // We return true if any of the services run in this process match
                for (ProcessService service : p.getServices()) {
                    // Captures come only from the first matching service, because the loop returns
                    // on it.
                    if (matchCommon(cleanUp(service.getServiceName()), rules)) {
                        return true;
                    }
                }
                return false;
            } else if (identifier.equalsIgnoreCase("ServiceDescription")) {
                // Same any-service rule, against each service's display name.
                for (ProcessService service : p.getServices()) {
                    if (matchCommon(cleanUp(service.getDisplayName()), rules)) {
                        return true;
                    }
                }
                return false;
            } else if (identifier.equalsIgnoreCase("Machine")) {
                // Compares the machine's IPs for IP operands, otherwise its configured name and
                // then its DNS names.
                return matchAllMachineNames(rules, p.getMachine());
            } else if (identifier.equalsIgnoreCase("OperatingSystem")) {
                return matchCommon(cleanUp(p.getMachine().getOperatingSystemVersion()), rules);
            } else if (identifier.equalsIgnoreCase("WorkingDirectory")) {
                return matchCommon(cleanUp(p.getProcessWorkingDirectory()), rules);
            } else if (identifier.equalsIgnoreCase("PlaceholderServerIP")) {
                if (p instanceof PlaceholderServerProcess) {
                    // Only a PlaceholderServerProcess carries the address compared here; every
                    // other process fails this test.
                    return matchesIp((IPv4) ((PlaceholderServerProcess) p).getIpPort().getIp());
                } else return false;
            } else {
                assert false : "not reached";
                return false;
            }
        }

        @Override
        public String toString() {
            // Rebuilds the source form for dumpRules: a quoted literal, a bare IP or a
            // slash-delimited regex; regex modifiers are not shown.
            switch (type) {
            case sym.STRING_LITERAL:
                return identifier + " = \"" + origPattern + "\"";
            case sym.IPV4:
                return identifier + " = " + origPattern;
            case sym.REGEX_LITERAL:
                return identifier + " =~ /" + origPattern + "/";
            default:
                assert false : "not reached";
                return null;
            }
        }
    }

    /**
     * Compares the string produced by a StringFunction, such as PropertyMapJoin, to a regex or to
     * a plain or glob literal.
     */
    static class StringFunctionComparison extends AStringComparison {

        public static final long serialVersionUID = -9172328786597939282L;
        private final StringFunction function;

        public StringFunctionComparison(StringFunction func, String[] pattern, int op, int linenum, int col)
                throws ParseException {
            super(op, pattern[0]);
            assert op == sym.REGEX_LITERAL;
            setPattern(pattern, linenum, col);
            this.function = func;
        }

        public StringFunctionComparison(StringFunction func, String literal, int op, int linenum, int col)
                throws ParseException {
            super(op, literal);
            assert op == sym.STRING_LITERAL;
            setPattern(literal, op, linenum);
            this.function = func;
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            // A null result never matches; otherwise the value is trimmed like any field, so an
            // empty join result equals only an empty literal.
            String result = function.eval(p, rules);
            if (result == null) return false;
            return matchCommon(cleanUp(result), rules);
        }

        @Override
        public String toString() {
            // The args are wrapped in a list so the printed form shows each argument's toString.
            String funcparam = function.func + "(" + Arrays.asList(function.args) + ")";
            switch (type) {
            case sym.STRING_LITERAL:
                return funcparam + " = \"" + origPattern + "\"";
            case sym.IPV4:
                return funcparam + " = " + origPattern;
            case sym.REGEX_LITERAL:
                return funcparam + " =~ /" + origPattern + "/";
            default:
                assert false : "not reached";
                return null;
            }
        }
    }

    /**
     * Comparison types: 19 = string literal, 21 = IP address, 22 = regular expression.
     */
    abstract static class AStringComparison implements Predicate {

        public static final long serialVersionUID = -1674945499721254754L;
        /**
         * Comparison kind, one of the sym token constants given to the constructor; it selects the
         * branch taken in setPattern, matchAllMachineNames and toString.
         */
        protected final int type;
        /**
         * Operand text as written, used for the exact test when pattern is null and in log and
         * toString output.
         */
        protected final String origPattern;
        /**
         * Compiled regex, or null for a literal without * or ?, which selects the cheaper exact
         * case-insensitive test.
         */
        protected Pattern pattern;
        /**
         * Limits the stack-overflow warning to one log line per comparison object.
         */
        protected boolean haveLoggedStackOverflow = false;

        public AStringComparison(int op, String origPattern) {
            this.type = op;
            this.origPattern = origPattern;
        }

        protected void setPattern(String[] pattern, int linenum, int col) throws ParseException {
            // DOTALL is always set so that . also matches line breaks inside multi-line values
            // such as command lines. Example: source web\d+ with modifiers "i" compiles with
            // DOTALL and CASE_INSENSITIVE; any other letter adds no flag.
            int flags = Pattern.DOTALL;
            // pattern[1] holds the regex modifiers
            for (int i = 0; i < pattern[1].length(); i++) {
                switch (pattern[1].charAt(i)) {
                // i = case insensitive
                case 'i':
                    flags |= Pattern.CASE_INSENSITIVE;
                    break;
                // x = pattern comments start with # and run to end of line
                case 'x':
                    flags |= Pattern.COMMENTS;
                    break;
                default:
                    assert false : "not reached";
                    break;
                }
            }
            this.pattern = Pattern.compile(pattern[0], flags);
        }
        
        protected void setPattern(String literal, int op, int linenum) throws ParseException {

            // Literals containing * or ? are turned into case-insensitive regexes by GlobUtils,
            // and like every regex here they must match the whole value; any other literal keeps
            // pattern null and is compared with equalsIgnoreCase.
            switch (type) {
            case sym.IPV4:
            case sym.STRING_LITERAL:
                if (literal.contains("*") || literal.contains("?")) {
                    pattern = Pattern.compile(GlobUtils.globToRegex(literal), Pattern.DOTALL
                            | Pattern.CASE_INSENSITIVE);
                    break;
                }
                // Leave pattern null; this allows for a more efficient test
                pattern = null;
                break;
            default:
                assert false : "not reached";
                break;
            }
        }

        /**
         * Matches an address by its toString form, either exactly ignoring case or through the
         * glob-derived pattern, so a wildcard IP operand uses the same glob handling as text.
         */
        protected boolean matchesIp(IPv4 ip) {
            if (pattern == null) {
                return origPattern.equalsIgnoreCase(ip.toString());
            }
            return pattern.matcher(ip.toString()).matches();
        }

        protected String cleanUp(String s) {
            return s != null ? s.trim() : "";
        }

        /**
         * matches() requires the whole string to match, not a substring. On success each capture
         * group from 1 up is appended to the state, so $1 in a verb is the first group of the
         * first comparison that matched in this rule; group 0 is never added, and a literal
         * comparison adds nothing.
         */
        protected boolean matchCommon(String s, RuleApplicationState rules) {
            if (DEBUG.isTraceEnabled()) {
                DEBUG.trace("Match common '" + s + "' pattern = " + origPattern);
            }
            if (pattern == null) {
                return origPattern.equalsIgnoreCase(s);
            }
            Matcher matcher = pattern.matcher(s);
            boolean matches;
            try {
                matches = matcher.matches();
            } catch (StackOverflowError soe) {
                if (haveLoggedStackOverflow == false) {
                    Globals.Log.warn("DisplayRule pattern overflow: /" + origPattern + "/");
                    haveLoggedStackOverflow = true;
                }
                return false;
            }
            if (matches) {
                for (int i = 1; i <= matcher.groupCount(); ++i) {
                    rules.addRegexVariables(matcher.group(i));
                }
            }
            return matches;
        }

        /**
         * Returns on the first matching IP or name, so captures come only from that one name; the
         * configured name is tried before any DNS name.
         */
        protected boolean matchAllMachineNames(RuleApplicationState rules, Machine machine) {
            switch (type) {
            case sym.IPV4:
                for (IPv4 ip : machine.getIPv4s()) {
                    if (matchesIp(ip)) {
                        return true;
                    }
                }
                return false;
            case sym.STRING_LITERAL:
            case sym.REGEX_LITERAL:
                // Regex and literal operands both go through matchCommon, so globs and captures
                // work on machine names too.
                String fromMachineConfig = machine.getNameFromMachineConfig();
                if (fromMachineConfig != null) {
                    if (matchCommon(cleanUp(fromMachineConfig), rules)) {
                        return true;
                    }
                }
                for (String s : machine.getDNSNames()) {
                    if (matchCommon(cleanUp(s), rules)) {
                        return true;
                    }
                }
                return false;
            default:
                assert false : "not reached";
                return false;
            }
        }
    }

    /**
     * ServerPort and PlaceholderClientServerPort allow only equality, while ServiceCount supports
     * EQUALS, LT, LE, GE, GT and NE; any other field name is rejected in the constructor.
     */
    static class IntComparison implements Predicate {

        public static final long serialVersionUID = 3246251990974928629L;
        protected String identifier;
        protected int value;
        protected int op;

        public IntComparison(String identifier, int value, int op, int linenum, int col)
                throws ParseException {
            this.identifier = identifier;
            this.value = value;
            this.op = op;
            if (identifier.equalsIgnoreCase("ServerPort")) {
                if (op != sym.EQUALS) {
                    throw new ParseException(linenum + 1, col + 1, "ServerPort only supports equality checks");
                }
            }
            else if (identifier.equalsIgnoreCase("PlaceholderClientServerPort")) {
                if (op != sym.EQUALS) {
                    throw new ParseException(linenum + 1, col + 1, "PlaceholderClientServerPort only supports equality checks");
                }
            } else if (!identifier.equalsIgnoreCase("ServiceCount")) {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid Field to compare to an Int");
            }
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            if (identifier.equalsIgnoreCase("ServerPort")) {
                assert op == sym.EQUALS;
                return p.hasServerPort(value);
            }
            else if (identifier.equalsIgnoreCase("PlaceholderClientServerPort")) {
                // Return false if we're not dealing with a PlaceHolderClient:
                if (!p.isPlaceholderProcess() || !(p instanceof PlaceholderClientProcess)) return false;

                assert op == sym.EQUALS;
                return ((PlaceholderClientProcess) p).getServerBoundPort().getPort() == value;
            } else if (identifier.equalsIgnoreCase("ServiceCount")) {
                // Example: with op GE and value 2, a process hosting three services matches; with
                // EQUALS and 2 it does not, and a process with no services has a count of 0.
                int count = p.getServices().size();
                switch (op) {
                case sym.EQUALS:
                    return count == value;
                case sym.LT:
                    return count < value;
                case sym.LE:
                    return count <= value;
                case sym.GE:
                    return count >= value;
                case sym.GT:
                    return count > value;
                case sym.NE:
                    return count != value;
                default:
                    // An unknown op leaves the switch and reaches the assertion below, returning
                    // false when assertions are off.
                    assert false : "not reached";
                }
            }
            assert false : "not reached";
            return false;
        }

        @Override
        public String toString() {
            return identifier + " = " + value;
        }

    }

    /**
     * Compares ProcessName to a keyword rather than text; only PidOnly and ClientPort are
     * accepted.
     */
    static class KeywordComparison implements Predicate {

        public static final long serialVersionUID = -4004594419718849437L;
        protected String identifier;
        protected String keyword;

        public KeywordComparison(String identifier, String keyword, int linenum, int col)
                throws ParseException {
            if (!identifier.equalsIgnoreCase("ProcessName")) {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid Field to compare to " + keyword);
            }
            if (!arrayHasValue(processNameKeywords, keyword)) {
                throw new ParseException(linenum + 1, col + 1, keyword + " is not a valid keyword to compare to " + identifier);
            }
            this.identifier = identifier;
            this.keyword = keyword;
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            assert identifier.equalsIgnoreCase("ProcessName");
            if (keyword.equalsIgnoreCase("PidOnly")) {
                // PidOnly holds when the process has a pid but no executable name.
                return p.hasPid() && !p.hasExecutableName();
            } else if (keyword.equalsIgnoreCase("ClientPort")) {
                // ClientPort holds when the process has no pid but has outgoing composite links.
                return !p.hasPid() && p.hasOutCompositeLinks();
            }
            assert false : "not reached";
            return false;
        }

        @Override
        public String toString() {
            return identifier + " = " + keyword;
        }

    }

    /**
     * Short-circuit and: b is not evaluated when a fails, so b's captures are appended after a's
     * only when a matched.
     */
    static class Conjunction implements Predicate {

        public static final long serialVersionUID = 2329998548224582708L;
        protected Predicate a;
        protected Predicate b;

        public Conjunction(Predicate a, Predicate b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            return a.eval(p, rules) && b.eval(p, rules);
        }

        @Override
        public String toString() {
            return a + " && " + b;
        }
    }

    /**
     * Short-circuit or: when a holds, b is skipped, so only captures made while evaluating a are
     * available.
     */
    static class Disjunction implements Predicate {

        public static final long serialVersionUID = -4639920632134420691L;
        protected Predicate a;
        protected Predicate b;

        public Disjunction(Predicate a, Predicate b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean eval(Process p, RuleApplicationState rules) {
            return a.eval(p, rules) || b.eval(p, rules);
        }

        @Override
        public String toString() {
            return a + " || " + b;
        }
    }

    /**
     * Captures made by a matching inner comparison stay in the state even though the negation is
     * then false.
     */
    static class Negation implements Predicate {

        public static final long serialVersionUID = 1444512090006300179L;
        protected Predicate p;

        public Negation(Predicate bt) {
            this.p = bt;
        }

        @Override
        public boolean eval(Process process, RuleApplicationState rules) {
            return !p.eval(process, rules);
        }

        @Override
        public String toString() {
            return "!" + p;
        }
    }

    /**
     * Action names recognised by Action; ShowLinks, HideLinks and AddGroupTag are accepted only so
     * they can be warned about and ignored.
     */
    static final String ShowLinks = "ShowLinks";
    static final String HideLinks = "HideLinks";
    static final String AddGroupTag = "AddGroupTag";
    static final String PropertyMapAdd = "PropertyMapAdd";
    static final String PropertyMapJoin = "PropertyMapJoin";
    static final String AddIP = "AddIP";

    /**
     * Its shouldEval always returns true, so a rule holding an Action evaluates its predicate on
     * every pass regardless of which fields are already set.
     */
    static class Action implements Verb {
        
        public static final long serialVersionUID = -5207571036809107445L;
        private final String identifier;
        private final Object[] args;

        public Action(String identifier, Object[] args, int linenum, int col) throws ParseException {
            // PropertyMapAdd needs a key and a value expression. AddIP needs one string literal
            // that IPv4.isValidIPv4DottedQuad accepts, so its address is known to be well formed
            // when apply parses it.
            if (identifier.equalsIgnoreCase(PropertyMapAdd)) {
                if (args.length != 2
                        || !(args[0] instanceof StringExpression && args[1] instanceof StringExpression)) {
                    throw new ParseException(linenum + 1, col + 1, identifier
                            + " takes two arguments (both strings)");
                }
            } else if (
                    identifier.equalsIgnoreCase(AddGroupTag) ||
                    identifier.equalsIgnoreCase(HideLinks) ||
                    identifier.equalsIgnoreCase(ShowLinks))
            {
                // deprecated actions are accepted but ignored
                Globals.Log.warn(String.format("On line %d at column %d: The '%s' action is deprecated and has been ignored.",
                               linenum + 1, col + 1, identifier));
            } else if (identifier.equalsIgnoreCase(AddIP)) {
                if (args.length != 1 || !(args[0] instanceof StringLiteral && IPv4.isValidIPv4DottedQuad(((StringLiteral) args[0]).s))) {
                    throw new ParseException(linenum + 1, col + 1, identifier + " takes one argument (IP address)");
                }
            } else {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not a valid action");
            }
            // Deprecated actions are stored too; apply has no branch for them, so after the
            // warning they do nothing.
            this.identifier = identifier;
            this.args = args;
        }

        @Override
        public void apply(Process p, RuleApplicationState rules) {
            // Both arguments are evaluated per process and the value is regex-expanded inside
            // addProperty. Properties are added on every match, unlike the first-wins assignments.
            if (identifier.equalsIgnoreCase(PropertyMapAdd)) {
                rules.addProperty(((StringExpression) args[0]).eval(p, rules), 
                                  ((StringExpression) args[1]).eval(p, rules));
            }
            else if (identifier.equalsIgnoreCase(AddIP)) {
                // The address is added only when absent, so applying the rule to every process of
                // a machine adds it once; the current list is copied and extended, and changeIPv4s
                // receives the new list.
                IPv4 ip = IPv4.get(((StringLiteral) args[0]).s);
                if (!p.getMachine().getIPv4s().contains(ip)) {
                    ArrayList<IPv4> tempIPs = new ArrayList<IPv4>(p.getMachine().getIPv4s());
                    tempIPs.add(ip);
                    p.getMachine().changeIPv4s(tempIPs);
                }
            }
        }

        @Override
        public boolean shouldEval(RuleApplicationState rules) {
            return true;
        }

        @Override
        public boolean isStructural() {
            // Only AddIP counts as structural, so structuralRules hold rules stripped down to
            // their AddIP actions.
            return identifier.equalsIgnoreCase(AddIP);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(identifier);
            for (Object arg : args) {
                sb.append(' ');
                sb.append(arg);
            }
            return sb.toString();
        }
    }

    /**
     * The word is validated in the constructor against the matching pair table, so the lookups in
     * apply cannot return null for a constructed instance.
     */
    static class KeywordAssignment implements Verb {

        public static final long serialVersionUID = 3594407937262208288L;
        String identifier;
        String value;

        public KeywordAssignment(String identifier, String value, int linenum, int col)
                throws ParseException {
            if (identifier.equalsIgnoreCase("Visibility")) {
                if (VisibilityPair.getByName(visibilityValues, value) == null) {
                    throw new ParseException(linenum + 1, col + 1, value + " is not a valid value for Visibility");
                }
            } else if (identifier.equalsIgnoreCase("AppType")) {
                if (AppTypePair.getByName(appTypeValues, value) == null) {
                    throw new ParseException(linenum + 1, col + 1, value + " is not a valid value for AppType");
                }
            } else if (identifier.equalsIgnoreCase("AnchorPreference")) {
                if (AnchorPreferencePair.getByName(anchorPreferenceValues, value) == null) {
                    throw new ParseException(linenum + 1, col + 1, value
                            + " is not a valid value for AnchorPreference");
                }
            } else {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not an assignable field");
            }
            this.identifier = identifier;
            this.value = value;
        }

        @Override
        public void apply(Process p, RuleApplicationState rules) {
            // Each field is set by the first matching rule only; the flag blocks later rules and
            // tells applyImplicitRules not to reset the field to its default.
            if (identifier.equalsIgnoreCase("Visibility")) {
                if (rules.setVisibility == false) {
                    p.setVisibility(VisibilityPair.getByName(visibilityValues, value).v);
                    rules.setVisibility = true;
                }
            } else if (identifier.equalsIgnoreCase("AppType")) {
                if (rules.setAppType == false) {
                    p.setAppType(AppTypePair.getByName(appTypeValues, value).t);
                    rules.setAppType = true;
                }
            } else if (identifier.equalsIgnoreCase("AnchorPreference")) {
                if (rules.setAnchorPreference == false) {
                    p.setAnchorPreference(AnchorPreferencePair.getByName(anchorPreferenceValues, value).p);
                    rules.setAnchorPreference = true;
                }
            }
        }

        @Override
        public boolean shouldEval(RuleApplicationState rules) {
            // Mirrors apply so Rule.shouldEval can skip predicates once the field is taken.
            if (identifier.equalsIgnoreCase("Visibility")) {
                return rules.setVisibility == false;
            } else if (identifier.equalsIgnoreCase("AppType")) {
                return rules.setAppType == false;
            } else if (identifier.equalsIgnoreCase("AnchorPreference")) {
                return rules.setAnchorPreference == false;
            } else return true;
        }

        @Override
        public boolean isStructural() {
            return false;
        }

        @Override
        public String toString() {
            return identifier + " = " + value;
        }
    }

    static class StringAssignment implements Verb {

        public static final long serialVersionUID = 1767967577007901309L;
        private final String identifier;
        private final StringExpression value;

        /**
         * The identifier is checked against assignableFields, so a misspelt field fails at parse
         * time.
         */
        public StringAssignment(String identifier, StringExpression value, int linenum, int col) throws ParseException {
            this.value = value;
            this.identifier = identifier;
            if (!arrayHasValue(assignableFields, identifier)) {
                throw new ParseException(linenum + 1, col + 1, identifier + " is not an assignable field");
            }
        }

        @Override
        public void apply(Process p, RuleApplicationState rules) {
            // First-wins per field, as in KeywordAssignment; the value expression is evaluated
            // only while the field is still free.
            if (identifier.equalsIgnoreCase("GroupName")) {
                if (rules.setGroupName == false) {
                    p.setGroupName(getFieldValue(p, rules));
                    rules.setGroupName = true;
                }
            } else if (identifier.equalsIgnoreCase("DisplayName")) {
                if (rules.setDisplayName == false) {
                    p.setDisplayName(getFieldValue(p, rules));
                    rules.setDisplayName = true;
                }
            } else if (identifier.equalsIgnoreCase("IpcClient")) {
                if (rules.setIpcClient == false) {
                    p.setIpcClientName(getFieldValue(p, rules));
                    rules.setIpcClient = true;
                }
            } else if (identifier.equalsIgnoreCase("IpcServer")) {
                if (rules.setIpcServer == false) {
                    p.setIpcServerName(getFieldValue(p, rules));
                    rules.setIpcServer = true;
                }
            } else if (identifier.equalsIgnoreCase("MapIcon")) {
                if (rules.setMapIcon == false) {
                    p.setMapIcon(getFieldValue(p, rules));
                    rules.setMapIcon = true;
                }
            } else if (identifier.equalsIgnoreCase("CustomMachineLabel")) {
                // The first matching rule sets the label
                if (rules.setMachineCustomLabel == false) {
                    // The label is written to the machine, while the flag belongs to this
                    // process's pass, so each process of the machine whose rule matches writes it
                    // again and the last process applied decides.
                    String customLabel = getFieldValue(p, rules);
                    p.getMachine().setRulesCustomLabel(customLabel);
                    rules.setMachineCustomLabel = true;
                }
            } else if (identifier.equalsIgnoreCase("IPCGroup")) {
                // The ignored value is still evaluated so it can appear in the warning, which is
                // logged on every match.
                Globals.Log.warn("IPCGroup is a deprecated field. The following IPCGroup is ignored: "
                        + getFieldValue(p, rules));
            } else {
                assert false : "not reached";
            }
        }

        private String getFieldValue(Process p, RuleApplicationState rules) {
            // Evaluation comes before regex expansion, so $n written in a literal and $n assembled
            // by concatenation are both replaced. Example: with capture "db1", the value "Database
            // $1" becomes "Database db1".
            String fieldString = value.eval(p, rules);
            fieldString = rules.expandRegexVariables(fieldString);
            return fieldString;
        }

        @Override
        public boolean shouldEval(RuleApplicationState rules) {
            // Mirrors apply; IPCGroup and unknown names always report true.
            if (identifier.equalsIgnoreCase("GroupName")) {
                return rules.setGroupName == false;
            } else if (identifier.equalsIgnoreCase("DisplayName")) {
                return rules.setDisplayName == false;
            } else if (identifier.equalsIgnoreCase("IpcClient")) {
                return rules.setIpcClient == false;
            } else if (identifier.equalsIgnoreCase("IpcServer")) {
                return rules.setIpcServer == false;
            } else if (identifier.equalsIgnoreCase("MapIcon")) {
                return rules.setMapIcon == false;
            } else if (identifier.equalsIgnoreCase("CustomMachineLabel")) {
                return rules.setMachineCustomLabel == false;
            } else if (identifier.equalsIgnoreCase("IPCGroup")) {
                return true;
            } else return true;
        }

        @Override
        public boolean isStructural() {
            return false;
        }

        @Override
        public String toString() {
            return identifier + " = " + value;
        }
    }

    /**
     * Returns its text as written; $n references in it are expanded only by consumers that call
     * expandRegexVariables.
     */
    static class StringLiteral implements StringExpression {

        public static final long serialVersionUID = -1123865968209529892L;
        private String s;

        public StringLiteral(String str) {
            this.s = str;
        }

        @Override
        public String eval(Process p, RuleApplicationState rules) {
            return s;
        }

    }

    /**
     * PLUS concatenates the two operands, left before right; any other op yields null.
     */
    static class StringOperation implements StringExpression {

        public static final long serialVersionUID = 2143359586628996049L;
        private int op;
        private StringExpression firstString;
        private StringExpression secondString;

        public StringOperation(int op, StringExpression firstString, StringExpression secondString, int linenum, int col) {
            assert op == sym.PLUS;
            this.op = op;
            this.firstString = firstString;
            this.secondString = secondString;
        }

        @Override
        public String eval(Process p, RuleApplicationState rules) {
            switch (op) {
            case sym.PLUS: // concatenation
                // Both sides are evaluated afresh for each process.
                return firstString.eval(p, rules) + secondString.eval(p, rules);
            default:
                return null;
            }

        }
    }

    // Methods that take any number of arguments and return a string
    static class StringFunction implements StringExpression {

        public static final long serialVersionUID = -2295536289355142890L;
        /**
         * Function name; always PropertyMapJoin once construction succeeds.
         */
        String func;
        /**
         * Positional arguments, both StringExpressions once construction succeeds.
         */
        Object[] args;

        public StringFunction(String func, Object[] args, int linenum, int col) throws ParseException {
            if (func.equalsIgnoreCase("PropertyMapJoin")) {
                if (args.length != 2 || !(args[0] instanceof StringExpression) || !(args[1] instanceof StringExpression)) {
                    throw new ParseException(linenum + 1, col + 1, func + " requires two arguments, both strings");
                }
                this.func = func;
                this.args = args;
            } else {
                throw new ParseException(linenum + 1, col + 1, func + " is not a valid string Function");
            }
        }

        @Override
        public String eval(Process p, RuleApplicationState rules) {
            // The key is not regex-expanded, the separator is. Values on the process come first,
            // then those added earlier in this pass. Example: process values a and b, pass value c
            // and separator ", " give "a, b, c", ordered by set iteration. If neither source has
            // the key, the result is the empty string.
            if (func.equalsIgnoreCase("PropertyMapJoin")) {
                String key = ((StringExpression) args[0]).eval(p, rules);
                String join = rules.expandRegexVariables(((StringExpression) args[1]).eval(p, rules));
                Set<String> objectVals = p.getPropertyMapValues(key);
                Set<String> expressionVals = rules.propertyMap != null ? rules.propertyMap.getOrNull(key) : null;
                StringBuilder sb = new StringBuilder();
                addValuesToStringBuilder(objectVals, sb, join);
                addValuesToStringBuilder(expressionVals, sb, join);
                return sb.toString();
            } else {
                assert false : "not reached";
                return null;
            }
        }

        /**
         * Add the values in the set to the string builder, separated by the delimiter.
         * @param values a set of strings to add to the builder (or null)
         * @param sb the string builder
         * @param join separator
         */
        protected void addValuesToStringBuilder(Set<String> values, StringBuilder sb, String join) {
            // The separator goes before each value only once the builder holds text, which lets
            // the second set continue the first without a leading separator; a null set adds
            // nothing.
            if (values != null) {
                for (String value : values) {
                    if (sb.length() > 0) {
                        sb.append(join);
                    }
                    sb.append(value);
                }
            }
        }
    }

    /**
     * Rules from all files in load order; that order decides which rule wins each first-wins
     * field.
     */
    protected final List<Rule> rules = new ArrayList<Rule>();
    /**
     * Copies of rules that hold AddIP actions, sharing the original predicates;
     * applyStructuralRules runs only these.
     */
    protected final List<Rule> structuralRules = new ArrayList<Rule>();
    /**
     * Ports named in ServerPort comparisons anywhere in a predicate tree.
     */
    protected final Set<Integer> interestingPorts = new HashSet<Integer>();
    /**
     * Service names from MachineHasService predicates, stored lowercased.
     */
    protected final Set<String> interestingServices = new HashSet<String>();
    /**
     * Executable names from MachineHasProcess predicates, stored lowercased.
     */
    protected final Set<String> interestingProcesses = new HashSet<String>();
    /**
     * Map icons keyed by the path written in MapIcon assignments, plus the collector and
     * no-collector defaults.
     */
    protected final HashMap<String, SerializableImage> iconImageMap
            = new HashMap<String, SerializableImage>();
    /** Stores a map of filenames to lastmodified dates */ 
    protected final HashMap<String, Long> sourceData = new HashMap<String, Long>();
    /** Stores a map of filenames to MD5 checksums */ 
    protected final HashMap<String, String> fileNameToChecksumMap = new HashMap<String, String>();
    /** Contents of the custom displayrules file (if any) */
    protected String customDisplayRulesFileContent;

    /**
     * Set when any StringComparison on Machine appears, including inside a negation or
     * disjunction.
     */
    protected boolean hasMachineNamePredicate = false;
    
    /**
     * Failures gathered by the constructor; reloadIfNecessary reads them to decide whether a new
     * engine may replace the current one.
     */
    private final transient HashSet<Exception> exceptionsWhileLoading = new HashSet<Exception>();
    /**
     * Shared engine, read and written only under the class lock in getRulesEngine and
     * setRulesEngine.
     */
    private static RulesEngine theRulesEngine;

    public static synchronized RulesEngine getRulesEngine() {
        // Lazily builds the default engine; load calls setRulesEngine, which takes the same class
        // lock again on this thread, so the re-entry does not block.
        if (theRulesEngine == null) {
            Globals.Log.warn("Tried to get the RulesEngine, but it wasn't set. Loading defaults...");
            load();
        }
        return theRulesEngine;
    }

    /**
     * Listeners notified after each engine swap.
     */
    private static final EventDispatcher listeners = new EventDispatcher();

    public static synchronized void setRulesEngine(RulesEngine rulesEngine) {
        RulesEngine.theRulesEngine = rulesEngine;
        // The new engine is stored before listeners run through invokeNowOrLater, so a listener
        // calling getRulesEngine sees it.
        BlueSwingUtilities.invokeNowOrLater(new LoggingRunnable() {
            @Override
            public void doRun() throws Exception {
                listeners.eventHappened();
            }
        });
    }

    public static void addListener(final BlueEventListener listener) {
        // Registration is wrapped in a Runnable for BlueSwingUtilities.invokeNowOrWait, as
        // notification is in setRulesEngine.
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });
    }

    /**
     * Builds an engine from the default files and installs it; if
     * zenlavio.factfinder.rules.reloadtimer is positive, reloadIfNecessary is scheduled with that
     * value as both initial delay and period, while a missing key or 0 disables polling.
     */
    public static void load() {
        Globals.Log.info("Creating the rules engine");
        setRulesEngine(new RulesEngine(getDefaultRulesEngineFiles()));
        long reloadTimer = Globals.getConfigLong("zenlavio.factfinder.rules.reloadtimer", 0L);
        if (reloadTimer > 0) {
            BlueTimer timer = new BlueTimer("RulesEngineReloader");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // invokeAndWait runs the check on the Swing event thread and makes the
                        // timer thread wait for it; any exception is logged and polling continues.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                reloadIfNecessary();
                            }
                        });
                    } catch (Exception e) {
                        Globals.Log.warn(e, e);
                    }
                }
            }, reloadTimer, reloadTimer);
        }

    }
    
    /**
     * Relative path resolved against the working directory; loadFile compares file names to this
     * exact string to decide whether to keep the file's text.
     */
    public static final String CustomizedDisplayRulesFileName =
        "config/CustomizedDisplayRules.properties";

    public static final String SystemDisplayRulesFileName = 
        "config/SystemDisplayRules.properties";

    /**
     * Customized file first, then system file; since rules run in load order and fields are
     * first-wins, customized rules override system rules for the same process.
     */
    public static List<String> getDefaultRulesEngineFiles() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(CustomizedDisplayRulesFileName);
        list.add(SystemDisplayRulesFileName);
        return list;
    }

    public RulesEngine(String fileName) {
        this(Collections.singletonList(fileName));
    }

    public RulesEngine(List<String> fileNames) {
        // Default icons go in first; findInterestingVerbs skips keys already present, so they are
        // not overwritten.
        loadDefaultIcons();
        for (String fileName : fileNames) {
            try {
                // The timestamp is read only after a successful load; any failure records 0L
                // instead. A failing file adds no rules while the remaining files still load.
                loadFile(fileName);
                File curFile = new File(fileName);
                sourceData.put(fileName, curFile.lastModified());
            } catch (FileNotFoundException fx) {
                sourceData.put(fileName, 0L); // lastModified was not found
                exceptionsWhileLoading.add(fx);
                Globals.Log.warn("Rules file " + fileName + " not found");
            } catch (IOException ix) {
                sourceData.put(fileName, 0L); // lastModified was not found
                exceptionsWhileLoading.add(ix);
                Globals.Log.error("Error loading Rules file " + fileName + ": " + ix, ix);
            }
        }
        // Derived data is built once over the combined rule list, after every file has been read.
        for (Rule rule : rules) {
            createStructuralRuleIfNecessary(rule);
            findInterestingArguments(rule.pred);
            findInterestingVerbs(rule.verbs);
        }
    }
    
    /**
     * Test whether the config file has changed since the RulesEngine was last loaded.
     * @return true if any of the source files are newer than their recorded lastModified
     *         value, or if a file that was loaded before no longer exists; false otherwise.
     */
    public boolean configHasChanged() {
        // Example: a file recorded as 0L that now exists has a lastModified above 0 and counts as
        // changed; one recorded as 0L and still missing is skipped; a file with a recorded time
        // that has disappeared also counts. A file that exists but failed to load was recorded as
        // 0L, so it reports a change on every check.
        for (String fileName : sourceData.keySet()) {
            try {
                File curFile = new File(fileName);
                if (!curFile.exists()) {
                    if (sourceData.get(fileName) == 0) {
                        continue; // If the file was missing before, and is still missing now, ignore
                    }
                    return true; // the file was loaded before but has since been deleted
                }
                
                if (curFile.lastModified() > sourceData.get(fileName)) {
                    return true;
                }
            } catch (Exception e) {
                // if something goes wrong, ignore the error, and assume there's no change
                Globals.Log.debug("Problem checking rules file " + fileName, e);
            }
        }
        return false;
    }

    public String getCustomDisplayRulesFileContent() {
        return customDisplayRulesFileContent;
    }

    /** Rechecks files for changes, and reloads them if files have changed.
     * If no reload was necessary, a status message
     * is returned to indicate this. */
    public static String reloadIfNecessary() {
        // check loaded configs one final time (if they have changed, reload is ok)
        if (!getRulesEngine().configHasChanged()) {
            // Uses the shared engine's recorded timestamps, which also builds the default engine
            // if none exists yet.
            return DISPLAY_RULES_CONFIGURATION_HAS_NOT_CHANGED;
        }
        
        boolean loadOk = true;

        // and if exceptions were caught, can't reload because of error in rules file
        StringBuilder sb = new StringBuilder();
        // The candidate is fully built before any check, so a rejected reload leaves the current
        // engine untouched.
        final RulesEngine theNewEngine = new RulesEngine(getDefaultRulesEngineFiles());
        for (Exception exception : theNewEngine.exceptionsWhileLoading) {
            // it is ok if the user customized display rules file are not found.
            if ((exception instanceof FileNotFoundException)) {
                // A missing customized file is tolerated and a missing system file is not; the
                // test relies on the exception text naming the SystemDisplayRules file. Any other
                // failure, including a parse or icon error, also blocks the swap, and all blocking
                // messages are returned joined by newlines.
                if (exception.toString().contains("SystemDisplayRules")) { 
                    sb.append(exception.getMessage() + "\n");
                    loadOk = false;
                }
            }
            else { // all other file related messages should be sent to the user.
                sb.append(exception.getMessage() + "\n");
                loadOk = false;
            }
        }
        
        if (!loadOk) {
            return sb.toString();
        }
        
        Globals.Log.info("Rules engine reloaded");
        // The swap, the model's rule re-application and the client broadcast are queued on the
        // Swing thread in that order, so the success message is returned before any of them runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setRulesEngine(theNewEngine);
                MsMain.getServer().getLiveModel().getModelGraph().markEverythingDirtyAndReapplyRules();
                MsServer.broadcastNewRulesEngineToAllClients();
            }
        });
        
        return "Display Rules have been reloaded successfully." +
        "\nSnapshots and historical views will need to be reopened to view changes.";
    }
    
    /**
     * Return any exceptions that occured while loading data files.
     * Return an empty set if no exceptions occured.
     */
    public Set<Exception> getExceptionsWhileLoading() {
        // Read-only view over the live set.
        return BlueCollections.unmodifiableSet(exceptionsWhileLoading);
    }

    public void apply(Process p) {
        // Fresh state per call, so first-wins flags and captures never carry over between
        // processes.
        RuleApplicationState rules = new RuleApplicationState();
        // 1. Clear any RulesEngine properties from the process
        setRulesEnginePropertyMap(p, null);
        // 2. Apply Display Rules
        for (Rule rule : this.rules) {
            // Each rule is offered the process; Rule.apply itself skips rules whose verbs can no
            // longer change anything.
            rule.apply(p, rules);
        }
        // 3. Apply any implicit field assignments
        applyImplicitRules(p, rules);
        // 4. Store properties set by RulesEngine in rule application state
        if (rules.propertyMap != null) {
            // Left cleared when no rule added a property.
            setRulesEnginePropertyMap(p, rules.propertyMap);
        }
    }

    public void applyStructuralRules(Process p) {
        // Runs only the AddIP copies, with no implicit defaults and no property map handling.
        RuleApplicationState rules = new RuleApplicationState();
        for (Rule rule : structuralRules) {
            rule.apply(p, rules);
        }
    }

    /**
     * Sets or clears a property map in the RulesEngine namespace on the given process,
     * keeping the process's dirty flag unchanged.
     */
    private void setRulesEnginePropertyMap(Process p, PropertyMap propertyMap) {
        // The dirty flag is saved and restored around the write so that storing rule-generated
        // properties does not by itself mark the process changed.
        boolean dirty = p.isDirty();
        p.setPropertyMap(PropertyMapSourceName, propertyMap);
        p.setDirty(dirty);
    }

    private void applyImplicitRules(Process p, RuleApplicationState rap) {
        // Fields no rule assigned are returned to their defaults, so a value set by an earlier
        // application does not linger once no rule sets it. IpcClient, IpcServer and
        // CustomMachineLabel are not reset here and keep whatever they held.
        if (!rap.setGroupName) {
            p.setGroupName(p.getDefaultGroupName());
        }
        if (!rap.setDisplayName) {
            p.clearDisplayName();
        }
        if (!rap.setAppType) {
            p.setAppType(AppType.Uncategorized);
        }
        if (!rap.setAnchorPreference) {
            p.setAnchorPreference(AnchorPreference.Neutral);
        }
        if (!rap.setVisibility) {
            p.setVisibility(Visibility.NEUTRAL);
        }
        if (!rap.setMapIcon) {
            p.setMapIcon(null);
        }
    }

    private void loadDefaultIcons() {
        // The generic icon serves both keys; the collectorless icon, when readable, then replaces
        // only no-collector. Unreadable files leave the keys absent.
        File defaultIcon = new File("icons/generic-machineicon.png");
        if (defaultIcon.isFile() && defaultIcon.canRead()) {
            ImageIcon img = new ImageIcon("icons/generic-machineicon.png");
            SerializableImage sImg = new SerializableImage(img);
            iconImageMap.put("collector", sImg);
            iconImageMap.put("no-collector", sImg);
        }
        File defaultCollectorlessIcon = new File("icons/collectorless-machineicon.png");
        if (defaultCollectorlessIcon.isFile() && defaultCollectorlessIcon.canRead()) {
            ImageIcon img = new ImageIcon("icons/collectorless-machineicon.png");
            if (img != null) {
                SerializableImage sImg = new SerializableImage(img);
                iconImageMap.put("no-collector", sImg);
            }
        }
    }

    private void createStructuralRuleIfNecessary(Rule rule) {
        // Builds a second rule sharing the predicate and holding only the structural verbs; a rule
        // with none adds nothing.
        List<Verb> verbs = new ArrayList<Verb>();
        for (Verb v : rule.verbs) {
            if (v.isStructural()) {
                verbs.add(v);
            }
        }
        if (!verbs.isEmpty()) {
            structuralRules.add(new Rule(rule.pred, verbs));
        }
    }

    private void findInterestingArguments(Predicate expr) {
        // Walks the predicate tree through Conjunction, Disjunction and Negation, so names inside
        // a negation are collected too; names are stored lowercased and other predicate kinds are
        // ignored.
        if (expr instanceof Conjunction) {
            findInterestingArguments(((Conjunction) expr).a);
            findInterestingArguments(((Conjunction) expr).b);
        } else if (expr instanceof Disjunction) {
            findInterestingArguments(((Disjunction) expr).a);
            findInterestingArguments(((Disjunction) expr).b);
        } else if (expr instanceof Negation) {
            findInterestingArguments(((Negation) expr).p);
        } else if (expr instanceof FunctionPredicate) {
            FunctionPredicate fe = (FunctionPredicate) expr;
            if (fe.identifier.equalsIgnoreCase("MachineHasProcess")) {
                interestingProcesses.add(fe.arg.toLowerCase());
            } else if (fe.identifier.equalsIgnoreCase("MachineHasService")) {
                interestingServices.add(fe.arg.toLowerCase());
            }
        } else if (expr instanceof IntComparison) {
            IntComparison ie = (IntComparison) expr;
            if (ie.identifier.equalsIgnoreCase("ServerPort")) {
                interestingPorts.add(ie.value);
            }
        } else if (expr instanceof StringComparison) {
            StringComparison se = (StringComparison) expr;
            if (se.identifier.equalsIgnoreCase("Machine")) {
                hasMachineNamePredicate = true;
            }
        }
    }

    private void findInterestingVerbs(List<Verb> verbs) {
        // Preloads each MapIcon image once per distinct path. A missing or unreadable path is
        // skipped quietly, while an exception is recorded in exceptionsWhileLoading, which makes
        // reloadIfNecessary reject the new engine. The path is taken directly from the
        // StringLiteral's text.
        for (Verb verb : verbs) {
            if (verb instanceof StringAssignment) {
                StringAssignment va = (StringAssignment) verb;
                if (va.identifier.equalsIgnoreCase("MapIcon")) {
                    String val = ((StringLiteral) va.value).s;
                    if (!iconImageMap.containsKey(val)) {
                        try {
                            File iconFile = new File(val);
                            if (iconFile.isFile() && iconFile.canRead()) {
                                ImageIcon img = new ImageIcon(val);
                                if (img != null) {
                                    SerializableImage sImg = new SerializableImage(img);
                                    Globals.Log.debug("Created icon for " + val);
                                    iconImageMap.put(val, sImg);
                                }
                            }
                        } catch (Exception e) {
                            Globals.Log.error("Error loading icon for " + val + ": " + e, e);
                            exceptionsWhileLoading.add(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unmodifiable views over the live sets, which are filled only during construction.
     */
    public Set<String> getInterestingProcesses() {
        return BlueCollections.unmodifiableSet(interestingProcesses);
    }

    public Set<String> getInterestingServices() {
        return BlueCollections.unmodifiableSet(interestingServices);
    }

    public Set<Integer> getInterestingPorts() {
        return BlueCollections.unmodifiableSet(interestingPorts);
    }

    /**
     * Returns the engine's own map, not a copy or view.
     */
    public HashMap<String, SerializableImage> getIconImageMap() {
        return iconImageMap;
    }

    public boolean hasAnyMachineNamePredicates() {
        return hasMachineNamePredicate;
    }

    /**
     * Prints each rule's reconstructed source to standard output; main calls it for -dump.
     */
    public void dumpRules() {
        for (Rule rule : rules) {
            System.out.println(rule);
        }
    }

    /**
     * Loads rules from a file. Logs a count of successfully loaded rules.
     * 
     * @throws IOException if there was a problem loading the rules file
     */
    private void loadFile(String fileName) throws IOException {
        // The MD5 digest is taken from the bytes the reader pulls through DigestInputStream while
        // parsing, so no second read is needed; the hex checksum is then stored per file name for
        // getChecksum, and the customized file is read again whole to keep its text.
        InputStreamReader char_src = null;
        List<Rule> newRules;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char_src = new InputStreamReader(new DigestInputStream(new FileInputStream(fileName), md));
            Lexer lexer = new Lexer(char_src);
            parser p = new parser(lexer);
            newRules = (List<Rule>) p.parse().value;
            String checksum = ByteUtils.bytesToHexStringNoSpace(md.digest());
            fileNameToChecksumMap.put(fileName, checksum);
            if (fileName.equals(CustomizedDisplayRulesFileName)) {
                customDisplayRulesFileContent = IOUtils.fileToString(new File(fileName));
            }
        } catch (FileNotFoundException e) {
            // A missing file is rethrown unchanged so the constructor and reloadIfNecessary can
            // tell it apart; parse errors keep their position text, and other failures point to
            // the log.
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (ParseException e) {
            throw new IOException("Error reading DisplayRules file " + fileName + ":\n"
                    + e.getMessage());
        } catch (Exception e) {
            throw new IOException("Error reading DisplayRules file " + fileName + ":\n"
                    + e.getMessage() + "\nSee log for more details");
        } finally {
            Closer.close(char_src);
        }
        // Rules are appended only after the whole file parsed, so a failing file contributes none.
        Globals.Log.info("Read " + newRules.size() + " DisplayRules from " + fileName);
        for (Rule r : newRules) {
            rules.add(r);
        }
    }
    
    /**
     * Checks the provided Display Rules syntax.
     * @param content String representing the contents of a Display Rules file.
     * @return null if no errors (ie syntax is OK); a message describing the first encountered error otherwise.
     */
    public static String checkSyntax(String content) {
        // Parses without loading anything; any exception, including an unchecked one from the
        // parser or a bad regex, is reported as its toString text, and null means parsing
        // succeeded.
        String error = null;
        try {
            StringReader char_src = new StringReader(content);
            Lexer lexer = new Lexer(char_src);
            parser p = new parser(lexer);
            List<?> parsedRules = (List<?>) p.parse().value;
        } catch (Exception ix) { // if any kind of exception comes up, there is a syntax error somewhere
            error = ix.toString();
        }
        return error;
    }

    /**
     * Returns the md5sum checksum for the given filename.
     */
    public String getChecksum(String systemDisplayRules) {
        // Keyed by the exact file name string used when loading; a file that was missing or failed
        // to parse gives null.
        return fileNameToChecksumMap.get(systemDisplayRules);
    }
    
    public static void main(String[] args) {
        // Every argument other than -dump names a rule file; with -dump the parsed rules are
        // printed. File load failures are logged by the constructor rather than thrown, so the
        // catch sees only other errors.
        try {
            boolean dumpRules = false;
            ArrayList<String> filesToLoad = new ArrayList<String>();
            if (args.length > 0) {
                for (String curArg : args) {
                    if (curArg.equals("-dump")) {
                        dumpRules = true;
                    } else {
                        filesToLoad.add(curArg);
                    }
                }
            }
            RulesEngine rulesEngine = new RulesEngine(filesToLoad);
            if (dumpRules) {
                rulesEngine.dumpRules();
            }
        } catch (Exception e) {
            System.out.println("Reload failed: " + e);
        }
    }

}
