package com.zenlavio.factfinder.model.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.SourceListener;
import com.zenlavio.ms.storage.NewStorageReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Application discovery as the server's live model runs it (LiveModel's analyzer task) and as the
 * console applies its result: a model built by SourceListener from the demo recording (demo.ndat,
 * written by the server while DemoTool fed it), typed by the shipped display rules, searched by
 * AppRootAnalyzer/SccFinder, grouped into policies, turned into applications by the AppModel.
 */
public class AppDiscoveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void headless() {
        GlobalsConfig.markHeadless();
        // The test plays the server's analyzer without a running server: ServerAppModel asserts
        // (when assertions are on, as under surefire) that MsMain holds one.
        AppDiscoveryTest.class.getClassLoader().setClassAssertionStatus(
                "com.zenlavio.factfinder.model.application.ServerAppModel", false);
    }

    /** Replays demo.ndat into a new model the way the server's SourceListener builds it, under the given rules files. */
    public static ModelGraph replayDemo(List<String> rulesFiles) throws Exception {
        RulesEngine engine = new RulesEngine(rulesFiles);
        RulesEngine.setRulesEngine(engine);
        ModelGraph model = new ModelGraph();
        NewStorageReader reader = new NewStorageReader("demo.ndat",
                NewStorageReader.class.getResourceAsStream("/com/zenlavio/ms/storage/demo.ndat"), false);
        try {
            SourceListener listener = new SourceListener(model);
            reader.replayStartingGraph(listener);
            reader.addListener(listener);
            reader.setReplayFader(new Fader(model));
            reader.replayAll();
        } finally {
            reader.close();
        }
        return model;
    }

    public static ModelGraph replayDemoWithShippedRules() throws Exception {
        return replayDemo(RulesEngine.getDefaultRulesEngineFiles());
    }

    /** Shipped rules preceded by a customized rules file, as config/CustomizedDisplayRules.properties is. */
    private ModelGraph replayDemoWithCustomRule(String rule) throws Exception {
        File custom = tmp.newFile();
        Files.write(custom.toPath(), rule.getBytes(StandardCharsets.UTF_8));
        return replayDemo(Arrays.asList(custom.getPath(), RulesEngine.SystemDisplayRulesFileName));
    }

    private static Process process(ModelGraph model, String machine, String exe) {
        for (Machine m : model.getAllMachines()) {
            if (m.getName().equals(machine)) {
                for (Process p : m.getAllProcesses()) {
                    if (exe.equals(p.getExecutableName())) return p;
                }
            }
        }
        throw new AssertionError(exe + " on " + machine + " not in model");
    }

    private static Set<String> names(Collection<?> elements) {
        Set<String> names = new TreeSet<String>();
        for (Object e : elements) names.add(e instanceof Machine ? ((Machine) e).getName() : ((Process) e).getName());
        return names;
    }

    private static Set<String> rootNames(ModelGraph model) {
        return names(new AppRootAnalyzer(model).findRoots());
    }

    /**
     * The server's analyzer task and the console's app list: the shipped rules make the demo's web,
     * app and db servers Transactional; the front-most of them, httpd, is the one root; its app
     * spans all three tiers and the links between them, with httpd as the entry point.
     */
    @Test
    public void demoModelGivesOneAppRootedAtTheWebServerSpanningAllTiers() throws Exception {
        ModelGraph model = replayDemoWithShippedRules();
        Process httpd = process(model, "web01", "httpd");
        Process java = process(model, "app01", "java");
        Process oracle = process(model, "db01", "oracle");
        assertEquals(AppType.Transactional, httpd.getAppType());
        assertEquals(AppType.Transactional, java.getAppType());
        assertEquals(AppType.Transactional, oracle.getAppType());

        Set<ApplicationPolicy> policies = AppDiscoveryUtils.discoverPolicies(model);
        assertEquals(Collections.singleton("httpd"), rootNames(model));
        assertEquals(1, policies.size());

        // as LiveModel's task hands them to the app model
        model.getAppModel().updateDiscoveredAppPolicies(policies);
        assertEquals(1, model.getAppModel().getDiscoveredAppCount());
        Application app = model.getAppModel().getActiveApplications().iterator().next();
        assertEquals("httpd", app.getPrimaryLabel());
        AppContents contents = app.getAppContents();
        assertEquals(Collections.singleton("httpd"), names(contents.getRoots()));
        assertTrue(contents.isEntryPoint(httpd));
        assertFalse(contents.isEntryPoint(java));
        assertTrue(names(contents.getAllMachinesInApp()).containsAll(Arrays.asList("web01", "app01", "db01")));
        assertTrue(contents.contains(java) && contents.contains(oracle));
        Set<String> links = new TreeSet<String>();
        for (CompositeLink l : contents.getAllLinksInApp()) {
            links.add(l.getClient().getName() + "->" + l.getServerMachine().getName());
        }
        assertTrue(links.toString(), links.contains("httpd->app01") && links.contains("java->db01"));
    }

    /**
     * What the console does with the server's result: the policy set comes over RMI (Java
     * serialization) and the console's own model, built from the same events, finds the same app.
     * A second update with an equal set must not replace the console's applications.
     */
    @Test
    public void discoveredPoliciesSentToTheConsoleFindTheSameAppInItsOwnModel() throws Exception {
        ModelGraph serverModel = replayDemoWithShippedRules();
        Set<ApplicationPolicy> policies = AppDiscoveryUtils.discoverPolicies(serverModel);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashSet<ApplicationPolicy>(policies));
        }
        @SuppressWarnings("unchecked")
        Set<ApplicationPolicy> received = (Set<ApplicationPolicy>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(policies, received);

        ModelGraph consoleModel = replayDemoWithShippedRules();
        consoleModel.getAppModel().updateDiscoveredAppPolicies(received);
        List<Application> apps = new ArrayList<Application>(consoleModel.getAppModel().getActiveApplications());
        assertEquals(1, apps.size());
        assertTrue(apps.get(0).getAppContents().getRoots().contains(process(consoleModel, "web01", "httpd")));
        assertTrue(consoleModel.getAppModel().isDiscovered(apps.get(0).getAppPolicy()));

        consoleModel.getAppModel().updateDiscoveredAppPolicies(new HashSet<ApplicationPolicy>(policies));
        assertTrue(consoleModel.getAppModel().getActiveApplications().contains(apps.get(0)));
    }

    /**
     * The root search's hand-on rules: a root candidate typed Client is no root, its servers are
     * tried instead (httpd as a client: java becomes the root); a NonTransactional process is not
     * traversed, so the tier behind it has no clients left and is a root of its own (httpd as an
     * operating system service: java becomes the root).
     */
    @Test
    public void clientAndNonTransactionalTypesMoveTheRoot() throws Exception {
        ModelGraph clientWeb = replayDemoWithCustomRule("ProcessName = \"httpd\" : AppType = Client;\n");
        assertEquals(AppType.Client, process(clientWeb, "web01", "httpd").getAppType());
        assertEquals(Collections.singleton("java"), rootNames(clientWeb));

        ModelGraph serviceWeb = replayDemoWithCustomRule("ProcessName = \"httpd\" : AppType = NonTransactional;\n");
        assertTrue(process(serviceWeb, "web01", "httpd").isNonTransactional());
        assertEquals(Collections.singleton("java"), rootNames(serviceWeb));
    }

    @Test
    public void withoutDisplayRulesNothingIsTransactionalAndNoAppIsFound() throws Exception {
        ModelGraph model = replayDemo(Collections.singletonList(tmp.getRoot() + "/missing.properties"));
        assertEquals(AppType.Uncategorized, process(model, "web01", "httpd").getAppType());
        assertTrue(AppDiscoveryUtils.discoverPolicies(model).isEmpty());
    }
}
