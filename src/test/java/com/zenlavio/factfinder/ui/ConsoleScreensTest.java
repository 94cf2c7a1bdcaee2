package com.zenlavio.factfinder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's screen jobs against a Management Server started with a licence object (own JVM)
 * and fed by DemoTool (own JVM): a console JVM logs in as the admin of the server's Users.xml and
 * works the App Center map, help, the administration panels and the report wizard
 * (ConsoleScreensTestMain). Needs a display (run under xvfb-run).
 */
public class ConsoleScreensTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static ChildJvm demo;
	private static final Map<String, String> seen = new HashMap<String, String>();
	private static String output;

	@BeforeClass
	public static void runConsole() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.enabled=false\n"
				// app-root discovery runs soon after start instead of after a minute
				+ "zenlavio.factfinder.appanalyzer.startupdelay=5000\n"
				+ "zenlavio.factfinder.appanalyzer.interval=10000\n"
				+ "zenlavio.support.udr=off\n"
				+ "zenlavio.support.updates=off\n"
				+ TestServer.LOG_TO_STDOUT);
		// the display rules an installation's config/ holds (they make the demo's servers apps)
		for (String rules : new String[] { "SystemDisplayRules.properties", "CustomizedDisplayRules.properties" }) {
			Files.copy(Paths.get("config", rules), new File(ms.config, rules).toPath());
		}
		ms.user("admin", "s3cret", true).user("bob", "bobpw", false);

		// the stand-in vCenter answers from a test inventory
		String inventory = new File(ConsoleScreensTest.class.getResource("/com/zenlavio/ms/vmmap/inventory.properties").toURI()).getPath();
		List<String> flags = new ArrayList<String>(ChildJvm.JAVA17_FLAGS);
		flags.add("-Dvim25.standin.inventory=" + inventory);
		server = ms.start(flags, 120000);
		demo = TestServer.demo(tmp.newFolder(), ChildJvm.JAVA17_FLAGS, ms.collectorPort);

		File consoleDir = tmp.newFolder("console");
		new File(consoleDir, "config").mkdirs();
		ChildJvm console = new ChildJvm(consoleDir, ChildJvm.JAVA17_FLAGS,
				ConsoleScreensTestMain.class.getName(), "127.0.0.1", String.valueOf(ms.rmiPort), "admin", "s3cret", "bob", "bobpw");
		console.waitFor(300000);
		output = console.output();
		seen.putAll(ScreenHelper.keyValues(output));
	}

	@AfterClass
	public static void stop() {
		if (demo != null) demo.stop();
		if (server != null) server.stop();
	}

	private static void expect(String key, String value) {
		assertEquals(key + " in:\n" + output, value, seen.get(key));
	}

	@Test
	public void consoleLogsInAsTheServersAdmin() {
		assertTrue(output, String.valueOf(seen.get("login")).startsWith("admin"));
	}

	@Test
	public void appCenterMapShowsTheDemoMachinesJoinedByLinks() {
		assertTrue(output, seen.get("map.nodes") != null && seen.get("map.nodes").matches(".*app01.*db01.*web01.*"));
		assertTrue(output, seen.get("map.links") != null && seen.get("map.links").contains("web01->app01"));
	}

	@Test
	public void helpButtonOpensHelpAtItsTopic() {
		expect("help.topic", "MSHealthDashboard");
		expect("help.displayed", "true");
	}

	/** Create User refuses an empty and an existing name; a new user is then what the server holds. */
	@Test
	public void userAccountsPanelChecksNamesAndChangesTheServersUsers() {
		expect("users.refused[]", "true");
		expect("users.refused[admin]", "true");
		expect("users.server", "true");
	}

	/** Modify refuses to make the only administrator a plain user. */
	@Test
	public void userAccountsPanelKeepsTheLastAdministrator() {
		expect("lastadmin.kept", "true");
	}

	@Test
	public void alertEmailPanelRefusesABadAddressAndSavesAGoodOne() {
		expect("email.refused", "true");
		expect("email.server", "true");
	}

	/** Activate sets a collector to full volume and Remove drops its entry, on the server. */
	@Test
	public void collectorManagementChangesTheServersCollectorLicences() {
		expect("collectors.fullVolume", "true");
		expect("collectors.removed", "true");
	}

	/** A rule with an unparseable address is refused; a good one is saved (its row no longer edited), then removed; Cancel ends editing. */
	@Test
	public void discoveryRulesAreCheckedAddedAndRemoved() {
		expect("discovery.saved", "true");
		expect("discovery.savedRow", "true");
		expect("discovery.cancelled", "true");
		expect("discovery.removed", "true");
	}

	/** A rule edited into a duplicate of another is refused and stays on the server. */
	@Test
	public void discoveryRuleEditedIntoADuplicateStaysOnTheServer() {
		expect("duplicate.kept", "true");
	}

	@Test
	public void autoTraceEditorRefusesAnOutOfRangeThresholdAndSavesAGoodOne() {
		expect("autotrace.refused", "true");
		expect("autotrace.server", "true");
	}

	/** Test & Save sends a mail to an SMTP listener on this machine; Save stores the mail server. */
	@Test
	public void mailServerTestSendsAMailAndSaveStoresTheServer() {
		expect("mailserver.sent", "true");
		expect("mailserver.server", "true");
	}

	@Test
	public void sharedAppDashboardIsCreatedRenamedAndDeleted() {
		expect("dashboards.created", "true");
		expect("dashboards.renamed", "true");
		expect("dashboards.deleted", "true");
	}

	/** A script that exits non-zero cannot be saved; one that exits 0 is saved. */
	@Test
	public void alertScriptIsTestedBeforeItIsSaved() {
		expect("scripts.refused", "true");
		expect("scripts.server", "true");
	}

	/** An edit is saved and reloaded; an edit begun before another console's change is refused. */
	@Test
	public void displayRulesEditIsSavedAndAStaleOneRefused() {
		expect("displayrules.server", "true");
		expect("displayrules.staleRefused", "true");
	}

	@Test
	public void healthProcessesAndLicensePanelsShowTheServersState() {
		String machines = seen.get("health.machines");
		assertTrue(machines + "\n" + output, machines != null && machines.matches("\\d+") && Integer.parseInt(machines) >= 3);
		expect("processes.console", "true");
		expect("license.licensee", "true");
	}

	/** Against the stand-in vCenter: a wrong password fails, the right one is saved. */
	@Test
	public void vmwarePanelTestsTheConnectionBeforeSaving() {
		expect("vmware.refused", "true");
		expect("vmware.server", "true");
	}

	/** A CPU alert added from a machine's context menu fires on the demo's metrics and pops up. */
	@Test
	public void machineAlertFiresAndPopsUpInRecentAlerts() {
		expect("alert.server", "true");
		expect("alert.popup", "true");
		expect("alert.recent", "true");
	}

	/**
	 * The same Add Alert, Test and Save with the Validate Alert Configuration window closed instead of
	 * answered: the alert dialog stays open for editing and the server gets no rule.
	 */
	@Test
	public void closedAlertValidationWindowSavesNoAlert() {
		expect("alert.closed.answered", "true");
		expect("alert.closed.editing", "true");
		expect("alert.closed.unsaved", "true");
	}

	/** The display rules make the demo's web server the root of an app with a traffic light. */
	@Test
	public void appDashboardShowsTheDemosAppWithATrafficLight() {
		String apps = seen.get("appdashboard.apps");
		assertTrue(apps + "\n" + output, apps != null && apps.matches("(\\w+:(GREEN|YELLOW|RED),)*httpd:(GREEN|YELLOW|RED)(,.*)?"));
	}

	/**
	 * Health Monitoring: a new dashboard gets a discovered app, and the app's status threshold is set through the
	 * dialog; the panel's table follows the server's changes without errors.
	 */
	@Test
	public void healthMonitoringDashboardGetsAnAppAndItsStatusThreshold() {
		expect("sla.rows", "true");
		expect("sla.edtErrors", "[]");
		expect("sla.server", "true");
		expect("sla.threshold", "true");
	}

	@Test
	public void tutorialCalloutShowsAndAboutShowsTheVersions() {
		expect("tutorial.callout", "true");
		expect("about.versions", "true");
	}

	/** Logged in as a user without admin rights, the panels' admin actions are disabled. */
	@Test
	public void nonAdminUserSeesTheAdminActionsDisabled() {
		expect("nonadmin.login", "true");
		expect("nonadmin.enabled", "[]");
	}

	@Test
	public void eachReportTypeWritesAPdf() {
		for (String type : new String[] { "TriageConclusion", "BenchmarkComparison", "Performance", "Inventory" }) {
			String r = seen.get("report." + type);
			assertTrue(type + ": " + r + "\n" + output, r != null && r.startsWith("%PDF-...%%EOF"));
		}
	}
}
