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

	/**
	 * Add Alert on a machine, Test and Save, then the Validate Alert Configuration window closed
	 * instead of answered: the alert dialog stays open for editing and the server gets no new rule.
	 */
	@Test
	public void closedAlertValidationWindowSavesNoAlert() throws Exception {
		java.util.Properties ms = new java.util.Properties();
		ms.load(new java.io.StringReader(new String(Files.readAllBytes(Paths.get(tmp.getRoot().getPath(), "ms", "config", "FactFinderMS.properties")), "ISO-8859-1")));
		File consoleDir = tmp.newFolder();
		new File(consoleDir, "config").mkdirs();
		ChildJvm console = new ChildJvm(consoleDir, ChildJvm.JAVA17_FLAGS, AlertValidationClosedMain.class.getName(),
				"127.0.0.1", ms.getProperty("zenlavio.factfinder.ms.port"), "admin", "s3cret");
		console.waitFor(180000);
		Map<String, String> kv = ScreenHelper.keyValues(console.output());
		assertEquals(console.output(), "true", kv.get("closed.answered"));
		assertEquals(console.output(), "true", kv.get("closed.editing"));
		assertEquals(console.output(), "true", kv.get("closed.unsaved"));
	}

	/** The console JVM of closedAlertValidationWindowSavesNoAlert (args: host, rmi port, admin name, password). */
	public static class AlertValidationClosedMain {
		public static void main(String[] args) {
			try {
				com.zenlavio.ms.server.Globals.load();
				com.zenlavio.factfinder.ui.plaf.BlueFonts.init(true, false);
				com.zenlavio.ms.server.RmiGlobals.setSocketFactoryToProxy();
				ScreenHelper.logIn(args, 20000);
				int rules = com.zenlavio.factfinder.ui.console.ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().size();
				// a machine's context menu in the App Center > Add Alert for app01
				javax.swing.JPopupMenu menu = ScreenHelper.await(() -> ScreenHelper.edt(() -> {
					com.zenlavio.factfinder.ui.appcenter.AppCenter appCenter = (com.zenlavio.factfinder.ui.appcenter.AppCenter) FactFinderFrame.getFrameCollection().iterator().next().getTabs().get(0);
					for (com.zenlavio.factfinder.model.Machine m : appCenter.getFullSystemYFilesModelMapper().getVisibleMachines()) {
						if (m.getName().equals("app01")) return new com.zenlavio.factfinder.ui.menu.MachineListContextMenu(appCenter.getAppMap(), m);
					}
					return null;
				}), 60000);
				ScreenHelper.edt(() -> {
					ScreenHelper.find(menu, javax.swing.AbstractButton.class, b -> String.valueOf(b.getText()).startsWith("Add Alert for")).get(0).doClick();
					return null;
				});
				java.awt.Window d = ScreenHelper.waitWindow(w -> w instanceof com.zenlavio.factfinder.ui.alerts.MetricAlertDialog, 20000);
				boolean[] answered = { false };
				ScreenHelper.answer("Validate Alert Configuration", 20000, v -> {
					answered[0] = true;
					v.dispatchEvent(new java.awt.event.WindowEvent(v, java.awt.event.WindowEvent.WINDOW_CLOSING));
				});
				ScreenHelper.edt(() -> {
					ScreenHelper.find(d, javax.swing.JTextField.class, t -> t.getText().matches("\\d+")).get(0).setText("0");
					ScreenHelper.button(d, "Test and Save Alert").doClick();
					return null;
				});
				Thread.sleep(5000);
				com.zenlavio.ms.server.Globals.RealSystemOut.println("closed.answered=" + answered[0]);
				com.zenlavio.ms.server.Globals.RealSystemOut.println("closed.editing=" + ScreenHelper.edt(() -> d.isShowing()));
				com.zenlavio.ms.server.Globals.RealSystemOut.println("closed.unsaved="
						+ (com.zenlavio.factfinder.ui.console.ConsoleMain.getServerConnection().getAlertConfiguration().getAllRules().size() == rules));
			} catch (Throwable t) {
				t.printStackTrace(com.zenlavio.ms.server.Globals.RealSystemOut);
			}
			System.exit(0);
		}
	}
}
