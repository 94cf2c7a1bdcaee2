/*
 * Checks the desktop console end to end from two processes. The JUnit side starts a server, a demo
 * data feeder and a second JVM that runs this class's main, then parses that JVM's "key=value"
 * output lines into a map. Each @Test only reads keys from that map. The console side logs in and
 * runs a fixed sequence of UI jobs, each driving Swing windows and printing what it observed. The
 * jobs share one frame and App Center and build on each other: an application shaped in one job is
 * reused by later ones, so their order matters.
 */
package com.zenlavio.factfinder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.dashboards.DashboardsManagementTable;
import com.zenlavio.factfinder.ui.admin.dashboards.ManageDashboardsValueObject;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedAppDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.ShowDashboardsManagementPanelWithSelectionAction;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerPopupMode;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveGenerator;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.correlatron.Correlatron;
import com.zenlavio.factfinder.ui.dashboards.ISharedDashboardHolder;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.render.ProcessGroupPanel;
import com.zenlavio.factfinder.ui.map.timenavigation.ShowTimeSelectionDialogAction;
import com.zenlavio.factfinder.ui.menu.AppListContextMenu;
import com.zenlavio.factfinder.ui.menu.MachineListContextMenu;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.report.wizard.WizardFrame;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.txgroups.TxGroup;

import static com.zenlavio.factfinder.ui.ScreenHelper.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The App Center, the map and explorer jobs and the report PDF, worked in a console JVM (this class's
 * main) logged in to a Management Server (own JVM, licence object built by ServerTestMain) fed by
 * DemoTool (own JVM). The console prints one "name=value" line per observation. Needs a display
 * (run under xvfb-run).
 */
public class MapAndExplorerScreensTest {
	/**
	 * Gives each run fresh folders for the server, the demo and the console's working directory;
	 * JUnit deletes them after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Handles for the server and demo processes, so that stop() can end them even when a later
	 * step of the setup fails.
	 */
	private static ChildJvm server;
	private static ChildJvm demo;
	/**
	 * Observation key to value, filled once by runConsole from the console's output and read by
	 * every test through get().
	 */
	private static final Map<String, String> seen = new HashMap<String, String>();
	/**
	 * The console's whole output, kept so that a missing key's assertion message shows everything
	 * the console printed, errors included.
	 */
	private static String output;
	/**
	 * Working directory of the console JVM; the report job writes report.pdf here by a relative
	 * path.
	 */
	private static File consoleDir;

	@BeforeClass
	public static void runConsole() throws Exception {
		// A free port for the server's web API, passed both to the server settings and to the
		// console as its fifth argument, which api() uses.
		int webPort = ChildJvm.freePort();
		// The analyzer settings make the server discover applications 15 s after start and again
		// every 15 s, which bounds how long jobs that wait on the app list must wait.
		TestServer ms = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.port=" + webPort + "\n"
				+ "zenlavio.support.udr=off\n"
				+ "zenlavio.support.updates=off\n"
				// the app list's discovered applications: first discovery soon after the demo's data
				+ "zenlavio.factfinder.appanalyzer.startupdelay=15000\n"
				+ "zenlavio.factfinder.appanalyzer.interval=15000\n").user("admin", "s3cret", true);
		// Waits up to 120 s for the server to come up before anything connects to it.
		server = ms.start(Collections.<String>emptyList(), 120000);
		server.send("web");
		// The demo process sends its data to the server's collector port, giving the three
		// machines app01, db01 and web01 that the assertions expect.
		demo = TestServer.demo(tmp.newFolder(), Collections.<String>emptyList(), ms.collectorPort);

		consoleDir = tmp.newFolder("console");
		// The console's working directory needs a config folder with a server properties file, as
		// it would have when run from the repository root.
		new File(consoleDir, "config").mkdirs();
		// the console runs where the MS's config/ is, as from the repository root (README)
		java.nio.file.Files.write(new File(consoleDir, "config/FactFinderMS.properties").toPath(), "# the MS's settings\n".getBytes());
		// Module flags that open and export java.base and java.desktop packages to unnamed
		// modules, for the console code's access to JDK internals.
		List<String> jvm = new ArrayList<String>(Arrays.asList("--add-opens=java.base/java.lang=ALL-UNNAMED",
				"--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.desktop/java.awt=ALL-UNNAMED",
				"--add-exports=java.desktop/sun.swing=ALL-UNNAMED", "--add-exports=java.desktop/sun.swing.table=ALL-UNNAMED",
				"--add-exports=java.desktop/sun.awt=ALL-UNNAMED"));
		// Forwards the screenshot folder to the console, so shot() and the report copy land there
		// only when it is set.
		if (System.getProperty("screens.shots") != null) jvm.add("-Dscreens.shots=" + System.getProperty("screens.shots"));
		// Arguments in the order the console side reads them: host, RMI port, user, password, web
		// port (args[4]).
		ChildJvm console = new ChildJvm(consoleDir, jvm, MapAndExplorerScreensTest.class.getName(),
				"127.0.0.1", String.valueOf(ms.rmiPort), "admin", "s3cret", String.valueOf(webPort));
		// Blocks until the console exits or 300 s pass; main always ends the console with
		// System.exit(0) after printing DONE.
		console.waitFor(300000);
		output = console.output();
		if (System.getProperty("screens.shots") != null) System.out.println(output);
		// Every test reads these values, so a console job that failed shows up as missing keys
		// plus a "<job>.error" line in the output.
		seen.putAll(ScreenHelper.keyValues(output));
	}

	@AfterClass
	public static void stop() {
		// Null checks cover a setup that failed before the demo or server was started.
		if (demo != null) demo.stop();
		if (server != null) server.stop();
	}

	/**
	 * The demo's full map as map() prints it: sorted machine names, a semicolon, then sorted
	 * client->server links.
	 */
	private static final String DEMO_MAP = "app01,db01,web01;app01->db01,web01->app01";

	/**
	 * Fails the calling test with the console's full output when the key was never printed, for
	 * example because its job threw.
	 */
	private static String get(String key) {
		String v = seen.get(key);
		assertTrue(key + " missing in:\n" + output, v != null);
		return v;
	}

	@Test
	public void appCenterPanesShowTheDemoMapAlertsAndTopFive() {
		// Machine list texts joined by "|", printed by appCenterPanes.
		String machines = get("center.machines");
		assertTrue(machines, machines.contains("app01") && machines.contains("web01") && machines.contains("db01"));
		assertEquals("SystemSummaryContentPane", get("center.system.pane"));
		assertEquals(DEMO_MAP, get("center.system.map"));
		String system = get("center.system.texts");
		// Expects the top-five CPU table to list app01 as a row "|app01|" followed by a number and
		// " %", and the alerts section to come after it.
		assertTrue(system, system.matches(".*Top 5 Machines by CPU.*\\|app01\\|[0-9.]+ %.*Events and Alerts.*"));
		assertTrue(system, system.contains("Top 5 Apps by ART"));
		assertEquals("MachineSummaryContentPane", get("center.machine.pane"));
		assertTrue(get("center.machine.map"), get("center.machine.map").startsWith("app01"));
		assertTrue(get("center.machine.texts"), get("center.machine.texts").contains("Events and Alerts"));
		assertEquals("AppSummaryContentPane", get("center.app.pane"));
		// center.app.map comes from appSummary, which runs after the shaping in explorers, so the
		// App Center's DemoShop map must equal the final shaped map.
		assertEquals("the shaped DemoShop", get("shaping.final.map"), get("center.app.map"));
		assertTrue(get("center.app.texts"), get("center.app.texts").matches("DemoShop\\|Machines: app01\\|.*Events and Alerts.*"));
	}

	@Test
	public void timeRangeDialogMovesToAPastRangeAndBackToLive() {
		// Printed by timeNavigation as await results: "true" means the model graph left live mode,
		// or returned to it, within 30 s.
		assertEquals("true", get("time.past"));
		assertEquals(DEMO_MAP, get("time.past.map"));
		assertEquals("true", get("time.live"));
	}

	@Test
	public void contextMenusOpenMachineAppAndTransactionExplorersInTabs() {
		assertEquals("MachineExplorer:app01", get("explorer.machine"));
		assertEquals(DEMO_MAP, get("explorer.machine.map"));
		assertEquals("AppExplorer:DemoShop", get("explorer.app"));
		// The transaction explorer's title is the first Top Transactions row's request, which the
		// demo serves under /shop/.
		assertTrue(get("explorer.tx"), get("explorer.tx").startsWith("TransactionExplorer:GET /shop/"));
		assertEquals(DEMO_MAP, get("explorer.tx.map"));
	}

	/** Machine state per machine: + expanded, S self links shown, h non-collector back-ends hidden. */
	@Test
	public void mapMenuChangesDetailSelfLinksAndBackEnds() {
		// state() writes per machine "+"/"-" for expanded, "S"/"s" for self links shown and
		// "h"/"b" for back-ends hidden; only app01 starts expanded.
		assertTrue(get("explorer.before"), get("explorer.before").startsWith("app01+sb db01-sb web01-sb"));
		// Keys are the menu labels with spaces removed, e.g. "Show More Detail" becomes
		// "explorer.after[ShowMoreDetail]"; each action is checked against the state after the one
		// before it.
		assertTrue(get("explorer.after[ShowMoreDetail]").startsWith("app01+sb db01+sb web01+sb"));
		assertTrue(get("explorer.after[ShowLessDetail]").startsWith("app01+sb db01-sb web01-sb"));
		assertTrue(get("explorer.after[ShowAllSelfLinks]").startsWith("app01+Sb db01-Sb web01-Sb"));
		assertTrue(get("explorer.after[HideAllSelfLinks]").startsWith("app01+sb db01-sb web01-sb"));
		assertTrue(get("explorer.after[HideAllnon-Collectorbackends]").startsWith("app01+sh db01-sh web01-sh"));
		assertTrue(get("explorer.after[ShowAllnon-Collectorbackends]").startsWith("app01+sb db01-sb web01-sb"));
	}

	/** DemoShop from app01's group; web01's group excluded; db01's port excluded and included; db01's Oracle process excluded. */
	@Test
	public void appShapingCreatesAnAppAndIncludesAndExcludesProcesses() {
		assertEquals("AppExplorer:DemoShop", get("shaping.explorer"));
		assertTrue(get("shaping.applist"), get("shaping.applist").contains("DemoShop"));
		assertEquals(DEMO_MAP, get("shaping.map"));
		// After web01's group is excluded the map loses web01 and its link web01->app01.
		assertEquals("app01,db01;app01->db01", get("shaping.map.exclude"));
		// [E] and [I] are the first letters of "Exclude from App" and "Include in App", the
		// dialogs the port step answers; 1521 is matched as the text db01's port item shows.
		assertTrue(get("shaping.port.item[E]"), get("shaping.port.item[E]").matches("Exclude \".*:1521 on db01\" from application"));
		assertTrue(get("shaping.port.contained[E]"), get("shaping.port.contained[E]").startsWith("false"));
		assertTrue(get("shaping.port.item[I]"), get("shaping.port.item[I]").matches("Include \".*:1521 on db01\" in current application"));
		// "true" is the port being back in the app's contents, followed by the map after including
		// it.
		assertEquals("true app01,db01;app01->db01", get("shaping.port.contained[I]"));
		// With the Oracle process excluded, db01 drops out of the map and so does the app01->db01
		// link, leaving "app01;".
		assertEquals("false app01;", get("shaping.process.after"));
	}

	/** The MS's /api/map before the console shows an App Explorer: an error message the client can parse as JSON. */
	@Test
	public void restMapBeforeAnyAppExplorerIsAJsonError() {
		// Printed by the first job, before any App Explorer tab exists.
		assertEquals("{\"error\":\"App Explorer must be active\"}", get("rest.map.none"));
	}

	/** The MS's /api/map while the console shows DemoShop's App Explorer: the map its paints export, pushed by the console. */
	@Test
	public void restMapHoldsTheShownAppExplorersMap() {
		String json = get("rest.map.json");
		// Checks only the JSON's outer shape: an object with a nodes array, then an edges array;
		// (?s) lets ".*" span line breaks.
		assertTrue(json, json.matches("(?s)\\{\\s*\"nodes\":\\[.*\\],\\s*\"edges\":\\[.*\\]\\s*\\}"));
		for (String m : new String[] { "app01", "db01", "web01" }) assertTrue(json, json.contains("\"name\":\"" + m + "\""));
		assertTrue(get("rest.map.html"), get("rest.map.html").contains("<h1>Map: DemoShop</h1>"));
	}

	/** Tools > View Machine Full Details with app01 selected in the App Center's map (no app selected); Correlatron from a chart there. */
	@Test
	public void toolsMenuOpensAMachinesFullDetailsFromTheAppCenter() {
		// The title's middle is a time range, so only its fixed start and end are matched.
		assertTrue(get("tools.details"), get("tools.details").matches("Machine app01 - to .* - Full Details"));
		// Any positive count of Correlatron table rows; the console itself waits for more than
		// one.
		assertTrue(get("tools.correlatron.rows"), get("tools.correlatron.rows").matches("[1-9][0-9]*"));
	}

	@Test
	public void searchFindsAMachineAndADoubleClickOpensItsFullDetails() {
		// One or more "db01" entries and nothing else, whatever number of showing lists carries
		// the result.
		assertTrue(get("search.results"), get("search.results").matches("db01(\\|db01)*"));
		assertEquals("[db01]", get("search.selected"));
		assertTrue(get("details.title"), get("details.title").matches("Machine db01 - to .* - Full Details"));
	}

	@Test
	public void reportPdfHoldsTheDemoMachinesAndTheWholeMapPage() throws Exception {
		// report.pdf holds the absolute path the console wrote the report to.
		PdfReader reader = new PdfReader(get("report.pdf"));
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		StringBuilder all = new StringBuilder();
		int mapPage = 0;
		// Pages are numbered from 1; mapPage keeps the first page containing "Link Overlay" and
		// stays 0 if none does.
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			String text = extractor.getTextFromPage(p);
			if (mapPage == 0 && text.contains("Link Overlay")) mapPage = p;
			all.append(text).append('\n');
		}
		reader.close();
		assertTrue(all.toString(), all.toString().contains("FactFinder Performance Report"));
		// Page 1 is the cover, so the whole-map page must be page 2.
		assertEquals("the whole-map page follows the cover", 2, mapPage);
		for (String m : new String[] { "app01", "db01", "web01" }) assertTrue(m + " in\n" + all, all.toString().contains(m));
	}

	@Test
	public void reportWizardNeedsAMachineAndShowsARangeWithNoDataUnmatched() {
		// Printed as Boolean states of the wizard's "Next >" button: disabled at first, still
		// disabled after None, enabled after All.
		assertEquals("false", get("wizard.next.initial"));
		assertEquals("false", get("wizard.next.none"));
		assertEquals("true", get("wizard.next.all"));
		assertEquals("true", get("wizard.history.page"));
		String page = get("wizard.nodata.texts");
		// The comparison page must show the historical and live choices and list every demo
		// machine, followed by the "List all known machines" option, in that order.
		assertTrue(page, page.matches(".*Review Matches.*Historical/Rewind.*Live.*\\|app01\\|db01\\|web01\\|List all known machines.*"));
	}

	/** The Top Transactions row added through its dialog: watched in the user's profile on the server, drawn in My Tx Dashboard. */
	@Test
	public void addToMyTxDashboardWatchesTheTransactionOnTheServerAndShowsIt() {
		String tx = get("mytx.added");
		// The server's watched transactions, as a list, must hold exactly the one row added.
		assertEquals("[" + tx + "]", get("mytx.server"));
		// mytx.rows holds the My Tx Dashboard row names joined by "|".
		assertTrue(get("mytx.rows"), Arrays.asList(get("mytx.rows").split("\\|")).contains(tx));
		String painted = get("mytx.painted");
		// A numeric count of non-background pixels in the first row's name cell; more than 20
		// means text was drawn. An exception during painting prints its text instead and fails the
		// match.
		assertTrue("text pixels in the row: " + painted, painted.matches("[0-9]+") && Integer.parseInt(painted) > 20);
	}

	/** Add to Tx Group: a new group "DemoGroup" for one row, then a second row added to it, as the server holds them. */
	@Test
	public void addToTxGroupCreatesThenExtendsTheGroupOnTheServer() {
		assertTrue(get("group.confirm.create"), get("group.confirm.create").contains("Create Tx Group \"DemoGroup\" and add this transaction?"));
		assertTrue(get("group.confirm.add"), get("group.confirm.add").contains("Add this transaction to Tx Group \"DemoGroup\"?"));
		// group.added is the sorted pair of row names, and group.server lists every group as
		// name:sorted finders, so exactly one group, DemoGroup, may exist when it is printed.
		assertEquals("DemoGroup:" + get("group.added"), get("group.server"));
	}

	/** A live Tx group that no transaction matches yet takes no alerts: its App Center summary offers no Add Alerts. */
	@Test
	public void appSummaryOfATxGroupMatchingNothingYetOffersNoAddAlerts() {
		String summary = get("planned.summary");
		// Printed by plannedTxGroup once the summary starts with the group's name; it must not
		// offer Add Alerts.
		assertTrue(summary, summary.startsWith("Planned|") && !summary.contains("Add Alerts..."));
	}

	/** App Shaping > Create New Application for app01's group "Other Applications" (everywhere): App Center lists it and counts it. */
	@Test
	public void appCenterListsAnApplicationCreatedWhileLoggedIn() {
		assertEquals("[Other Applications]", get("newapp.added"));
		// One application more than before, e.g. 3 before gives 4 and the expected value "4 (4)":
		// the list's row count, then the count shown beside its title.
		int rows = Integer.parseInt(get("newapp.before")) + 1;
		assertEquals(rows + " (" + rows + ")", get("newapp.after"));
	}

	/** The explorer of the app shaped earlier (DemoShop) draws its load curve (load v. ART) from the server's data. */
	@Test
	public void appExplorerShowsALoadCurveWithPoints() {
		assertEquals("AppExplorer:DemoShop", get("curve.explorer"));
		// Sum of item counts over every series of every load curve chart in the explorer.
		assertTrue(get("curve.points"), Integer.parseInt(get("curve.points")) > 0);
	}

	/**
	 * Shared App Dashboards after the user drags its Name column ahead of the check boxes: a selected row gives its
	 * dashboard, and the App Dashboard's "..." still selects its dashboard's row.
	 */
	@Test
	public void dashboardsTableSelectionFollowsItsRowsWithTheColumnsReordered() {
		// After dragHeader moves view column 1 to 0, the header reads Name then Selected.
		assertEquals("Name,Selected", get("columns.order"));
		assertEquals("[Shop]", get("columns.selection"));
		// "rows selected:name" after the "..." button reselects its dashboard's row.
		assertEquals("1:Shop", get("columns.reselected"));
	}

	/** Shared App Dashboards after the user hides its check box column through the header's column chooser: reopened, its rows reload and its dashboard is selected. */
	@Test
	public void dashboardsTableReloadsWithTheCheckBoxColumnHidden() {
		// Column count, first column name, then the selection: only the Name column is left and
		// Shop is selected.
		assertEquals("1:Name:[Shop]", get("columns.hidden"));
	}

	// =================================================================== console side

	public static void main(String[] args) {
		// Any failure still ends in DONE and exit code 0, so the JUnit side's waitFor returns and
		// the tests report what is missing.
		try {
			screens(args);
		} catch (Throwable t) {
			// Printed on the real standard output so the stack trace appears in the output the
			// JUnit side reads.
			t.printStackTrace(Globals.RealSystemOut);
		}
		Globals.RealSystemOut.println("DONE");
		System.exit(0);
	}

	/**
	 * Shared by every console job: the App Center tab, the main frame and the web port for api();
	 * set once in screens before any job runs.
	 */
	private static AppCenter appCenter;
	private static FactFinderFrame frame;
	private static String webPort;

	private static void screens(String[] args) throws Exception {
		Globals.load();
		BlueFonts.init(true, false);
		RmiGlobals.setSocketFactoryToProxy();
		// Read before logIn so api() can reach the server's web port.
		webPort = args[4];
		logIn(args, 20000);
		// The first frame in the collection is the main window once the login has opened it.
		frame = edt(() -> FactFinderFrame.getFrameCollection().iterator().next());
		// The App Center is the frame's first tab.
		appCenter = edt(() -> (AppCenter) frame.getTabs().get(0));
		// Waits up to 60 s until the demo's data has built at least the app01->db01 link on the
		// full system map.
		await(() -> edt(() -> map(appCenter.getFullSystemYFilesModelMapper())).contains("app01->db01"), 60000);
		out("full.map", edt(() -> map(appCenter.getFullSystemYFilesModelMapper())));
		edt(() -> {
			// Closes any window other than the main frame that shows a "Welcome!" label, so that
			// it doesn't cover the screens the jobs click and capture.
			for (Window w : Window.getWindows()) if (w != frame && !find(w, JLabel.class, l -> "Welcome!".equals(l.getText())).isEmpty()) w.dispose();
			return null;
		});

		// Jobs run in this order on purpose: center runs before any App Explorer exists, explorers
		// creates DemoShop for appsummary and curve, mytx uses rows 0, group rows 1 and 2, and
		// group prints the server's groups before planned adds another.
		run("center", MapAndExplorerScreensTest::appCenterPanes);
		run("tools", MapAndExplorerScreensTest::toolsFullDetails);
		run("time", MapAndExplorerScreensTest::timeNavigation);
		run("explorer", MapAndExplorerScreensTest::explorers);
		run("appsummary", MapAndExplorerScreensTest::appSummary);
		run("search", MapAndExplorerScreensTest::searchAndDoubleClick);
		run("tx", MapAndExplorerScreensTest::transactionExplorer);
		run("report", MapAndExplorerScreensTest::reportPdf);
		run("wizard", MapAndExplorerScreensTest::wizardChecks);
		run("mytx", MapAndExplorerScreensTest::addToMyTxDashboard);
		run("group", MapAndExplorerScreensTest::addToTxGroup);
		run("planned", MapAndExplorerScreensTest::plannedTxGroup);
		run("curve", MapAndExplorerScreensTest::loadCurve);
		run("newapp", MapAndExplorerScreensTest::newApp);
		run("columns", MapAndExplorerScreensTest::dashboardColumns);
	}

	/** Machine names and client->server links of the machines a mapper shows. */
	static String map(YFilesModelMapper mapper) {
		TreeSet<String> names = new TreeSet<String>();
		for (Machine m : mapper.getVisibleMachines()) names.add(m.getName());
		TreeSet<String> links = new TreeSet<String>();
		for (BoxToBoxEdge edge : mapper.getAllBoxToBoxEdges()) {
			if (mapper.getEdge(edge) != null && edge.getClientMachine() != null && edge.getServerMachine() != null) {
				links.add(edge.getClientMachine().getName() + "->" + edge.getServerMachine().getName());
			}
		}
		return String.join(",", names) + ";" + String.join(",", links);
	}

	/** Machine list and All Systems: each summary pane's map, alerts and top five. */
	private static void appCenterPanes() throws Exception {
		// The App Center has no App Explorer yet, so the server answers /api/map with its error
		// body.
		out("rest.map.none", api("application/json"));
		out("center.machines", edt(() -> String.join("|", texts(appCenter.getNavigationPane().getMachineList()))));
		// Each switch of summary is one event-thread task; pane() then waits for the pane to load
		// before reading it.
		edt(() -> { appCenter.showSystemSummary(); return null; });
		pane("system");
		Machine app01 = machine(appCenter.getModelGraph(), "app01");
		edt(() -> { appCenter.showMachineSummary(app01); return null; });
		pane("machine");
		// Leaves the App Center on All Systems for the jobs that follow.
		edt(() -> { appCenter.showSystemSummary(); return null; });
	}

	private static void pane(String name) throws Exception {
		// Three seconds for the summary pane and its map to load their data before they are read
		// and captured.
		Thread.sleep(3000);
		out("center." + name + ".pane", edt(() -> appCenter.getAppCenterContentPane().getClass().getSimpleName()));
		out("center." + name + ".map", edt(() -> map(appCenter.getAppMap().getYFilesModelMapper())));
		// Summary and events texts are joined by "|" in the depth-first order texts() collects
		// them, which the tests' regular expressions rely on.
		out("center." + name + ".texts", edt(() -> String.join("|", texts(appCenter.getAppCenterContentPane().getSummaryAndEvents()))));
		shot("center-" + name);
	}

	/**
	 * Reads every table under the app list and keeps the first-column cells that are Application
	 * objects, in row order; other cell values are skipped. Callers run it on the event thread.
	 */
	private static List<Application> apps() {
		List<Application> apps = new ArrayList<Application>();
		for (JTable t : find(appCenter.getNavigationPane().getAppList(), JTable.class, x -> true)) {
			for (int r = 0; r < t.getRowCount(); r++) {
				Object v = t.getValueAt(r, 0);
				if (v instanceof Application) apps.add((Application) v);
			}
		}
		return apps;
	}

	/**
	 * Linear search by name; returns null when the graph has no such machine.
	 */
	static Machine machine(ModelGraph graph, String name) {
		for (Machine m : graph.getAllMachines()) if (name.equals(m.getName())) return m;
		return null;
	}

	static ProcessGroup group(Machine m) {
		// Takes whichever group the machine's collection yields first; groupPanel relies on the
		// map drawing a panel for that same group.
		return m.getGroups().iterator().next();
	}

	/** The frame's Tools menu on the App Center's All Systems map with app01 selected: View Machine Full Details, then Launch Correlatron there. */
	private static void toolsFullDetails() throws Exception {
		edt(() -> {
			// The menu action works from the map's selection, so app01 is selected first and no
			// application is.
			appCenter.getAppMap().getYFilesModelMapper().setSelected(machine(appCenter.getModelGraph(), "app01"), true);
			javax.swing.JMenu tools = (javax.swing.JMenu) button(frame.getJMenuBar(), "Tools");
			// The menu is marked selected, as when a user opens it, while its item is clicked,
			// then deselected again.
			tools.setSelected(true);
			button(tools, "View Machine Full Details").doClick();
			tools.setSelected(false);
			return null;
		});
		// Matched by the title's fixed ending because its middle holds a time range.
		Window details = waitWindow(w -> w instanceof JFrame && String.valueOf(((JFrame) w).getTitle()).endsWith("Full Details"));
		out("tools.details", edt(() -> ((JFrame) details).getTitle()));
		// Server Stack: a varying chart's right-click > Launch Correlatron, then the rows its window lists
		await(() -> edt(() -> {
			for (javax.swing.JTabbedPane t : find(details, javax.swing.JTabbedPane.class, x -> x.indexOfTab("Server Stack") >= 0)) t.setSelectedIndex(t.indexOfTab("Server Stack"));
			return !find(details, BlueChartPanel.class, x -> x.isShowing()).isEmpty();
		}), 30000);
		edt(() -> {
			// Picks the first showing chart whose first dataset has variance as Correlatron judges
			// it; a flat series is passed over.
			BlueChartPanel c = find(details, BlueChartPanel.class, x -> x.isShowing() && Correlatron.hasVariance(x.getChartBuilder().getDatasetBuilders(true).get(0).getMetricData())).get(0);
			// A right-click sent straight to the chart opens its context menu; then any showing
			// "Launch Correlatron" item in any window is clicked.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows()) for (JMenuItem m : find(w, JMenuItem.class, x -> x.isShowing() && "Launch Correlatron".equals(x.getText()))) m.doClick();
			return null;
		});
		Window corr = waitWindow(w -> w instanceof Correlatron.CorrelatronFrame);
		// Returning null keeps the wait going; the result is the first count of table rows above 1
		// within 30 s.
		out("tools.correlatron.rows", ScreenHelper.await(() -> edt(() -> {
			int rows = 0;
			for (JTable t : find(corr, JTable.class, x -> true)) rows += t.getRowCount();
			return rows > 1 ? rows : null;
		}), 30000));
		// Both windows are closed so that later window searches by title or type don't find them
		// again.
		edt(() -> { corr.dispose(); details.dispose(); return null; });
	}

	/** The panel the map draws for the machine's first group, found as a right-click on the node finds it. */
	static ProcessGroupPanel groupPanel(ABlueAppMap map, String name) {
		Machine m = machine(map.getModelGraph(), name);
		YFilesModelMapper mapper = map.getYFilesModelMapper();
		// Builds the component the node renderer draws for the machine, the same one a right-click
		// on the node is handled by, then looks for the panel of the machine's first group inside
		// it.
		JComponent node = mapper.getNodeRenderer(mapper.getNode(m), map.getView()).getNodeCellRendererComponent(mapper.getModelNodeRealizer(m), false);
		return find(node, ProcessGroupPanel.class, p -> p.getProcessOrGroup() == group(m)).get(0);
	}

	/** Time Range... on the App Center: a past range, then Show Live. */
	private static void timeNavigation() throws Exception {
		edt(() -> { ShowTimeSelectionDialogAction.buildButtonAction(appCenter).actionPerformed(null); return null; });
		Window d = waitWindow("Change Time Range");
		shot("time-dialog");
		edt(() -> { button(d, "Show Range").doClick(); return null; });
		// Prints true once the App Center's model graph stops being live, i.e. the past range has
		// been applied.
		out("time.past", await(() -> edt(() -> !appCenter.getModelGraph().isLive()), 30000));
		// Gives the map two seconds to rebuild from the past range before it is read.
		Thread.sleep(2000);
		out("time.past.map", edt(() -> map(appCenter.getFullSystemYFilesModelMapper())));
		out("time.past.tip", edt(() -> appCenter.getTabToolTip()));
		shot("time-past");
		// The dialog is opened anew for Show Live, since the first one was closed by Show Range.
		edt(() -> { ShowTimeSelectionDialogAction.buildButtonAction(appCenter).actionPerformed(null); return null; });
		Window d2 = waitWindow("Change Time Range");
		edt(() -> { button(d2, "Show Live").doClick(); return null; });
		out("time.live", await(() -> edt(() -> appCenter.getModelGraph().isLive()), 30000));
	}

	/** Explorer tabs from context menus; map detail, self links, back-ends; app shaping. */
	private static void explorers() throws Exception {
		Machine app01 = machine(appCenter.getModelGraph(), "app01");
		// openTab clicks the machine list menu's "Open Machine View" item and returns the new
		// explorer tab once it is current.
		ABlueExplorer machineEx = openTab(() -> item(new MachineListContextMenu(appCenter.getAppMap(), app01), "Open Machine View").doClick());
		out("explorer.machine", edt(() -> machineEx.getClass().getSimpleName() + ":" + machineEx.getTitle()));
		out("explorer.machine.map", edt(() -> map(machineEx.getAppMap().getYFilesModelMapper())));
		shot("explorer-machine");
		// The mapper is read once; the menu actions below change its state in place, so state()
		// can be read from it after each one.
		YFilesModelMapper mapper = machineEx.getAppMap().getYFilesModelMapper();
		out("explorer.menu", edt(() -> String.join("|", labels(new AppExplorerPopupMode(machineEx.getAppMap()).getPaperPopup(0, 0)))));
		out("explorer.before", edt(() -> state(mapper)));
		for (String action : new String[] { "Show More Detail", "Show Less Detail", "Show All Self Links", "Hide All Self Links",
				"Hide All non-Collector backends", "Show All non-Collector backends" }) {
			// A fresh popup is built for each action so its items match the current state; then
			// 1.5 s are left for the map to relayout before reading it.
			edt(() -> { item(new AppExplorerPopupMode(machineEx.getAppMap()).getPaperPopup(0, 0), action).doClick(); return null; });
			Thread.sleep(1500);
			out("explorer.after[" + action.replace(" ", "") + "]", edt(() -> state(mapper)));
		}

		// App Shaping > Create New Application for app01's group, named DemoShop, from the menu of the group's panel on the map
		JPopupMenu groupMenu = edt(() -> groupPanel(machineEx.getAppMap(), "app01").getContextMenu(machineEx.getAppMap()));
		out("shaping.menu", edt(() -> String.join("|", labels(groupMenu))));
		ABlueExplorer appEx = openTab(() -> {
			item(groupMenu, "Create New Application for group").doClick();
			// The answer is registered before the click so the naming dialog the click opens is
			// filled: the combo box's editor text and its selection are both set to DemoShop, then
			// the dialog is confirmed.
			answer("Name new application", w -> {
				((JTextField) find(w, javax.swing.JComboBox.class, c -> true).get(0).getEditor().getEditorComponent()).setText("DemoShop");
				find(w, javax.swing.JComboBox.class, c -> true).get(0).setSelectedItem("DemoShop");
				button(w, "Name Application").doClick();
			});
		});
		out("shaping.explorer", edt(() -> appEx.getClass().getSimpleName() + ":" + appEx.getTitle()));
		// The app list reloads on its own schedule, so up to 30 s are allowed for DemoShop to
		// appear.
		await(() -> edt(() -> apps().toString().contains("DemoShop")), 30000);
		out("shaping.applist", edt(() -> apps()));
		out("shaping.map", edt(() -> map(appEx.getAppMap().getYFilesModelMapper())));
		shot("shaping-app");
		// the console pushes the shown explorer's map after a live update (every 15 s)
		out("rest.map.json", ScreenHelper.await(() -> { String b = api("application/json"); return b.contains("\"web01\"") ? b : null; }, 45000) + "");
		out("rest.map.html", api("text/html"));
		Machine web01 = machine(appEx.getModelGraph(), "web01");
		JPopupMenu menu = edt(() -> new AppExplorerPopupMode(appEx.getAppMap()).getProcessGroupPopup(group(web01), null, false));
		// Registered before the click, so the confirmation dialog is answered when it appears.
		answer("Exclude from App", w -> button(w, "Exclude from App").doClick());
		edt(() -> { item(menu, "Exclude").doClick(); return null; });
		// Waits until web01 has left the shaped app's map.
		await(() -> !edt(() -> map(appEx.getAppMap().getYFilesModelMapper())).contains("web01"), 30000);
		out("shaping.map.exclude", edt(() -> map(appEx.getAppMap().getYFilesModelMapper())));
		// Exclude and include again db01's server port, then exclude db01's Oracle process through its App Shaping dialog
		java.util.function.Supplier<YFilesModelMapper> mm = () -> appEx.getAppMap().getYFilesModelMapper();
		Machine db01 = edt(() -> machine(mm.get().getModelGraph(), "db01"));
		// db01's first placeholder server process, the listening port that the shaping steps
		// exclude and include.
		com.zenlavio.factfinder.model.Process port = edt(() -> {
			for (com.zenlavio.factfinder.model.Process pr : db01.getAllProcesses()) if (pr instanceof com.zenlavio.factfinder.model.PlaceholderServerProcess) return pr;
			return null;
		});
		// db01's first process whose name starts with "Oracle".
		com.zenlavio.factfinder.model.Process oracle = edt(() -> {
			for (com.zenlavio.factfinder.model.Process pr : db01.getAllProcesses()) if (pr.getName().startsWith("Oracle")) return pr;
			return null;
		});
		// Each step is the menu item prefix and the dialog to answer; want is true only for the
		// include step, e.g. the exclude step waits until the port leaves the app's contents.
		for (String[] step : new String[][] { { "Exclude \"", "Exclude from App" }, { "Include", "Include in App" } }) {
			// The process popup is rebuilt each time because its item text depends on whether the
			// port is in the app at that moment.
			JMenuItem i = edt(() -> item(new AppExplorerPopupMode(appEx.getAppMap()).getProcessPopup(port, null, false), step[0]));
			out("shaping.port.item[" + step[1].charAt(0) + "]", edt(() -> i.getText()));
			answer(step[1], w -> button(w, step[1]).doClick());
			edt(() -> { i.doClick(); return null; });
			boolean want = step[0].startsWith("Include");
			await(() -> edt(() -> mm.get().getAppContents().contains(port) == want), 30000);
			out("shaping.port.contained[" + step[1].charAt(0) + "]", edt(() -> mm.get().getAppContents().contains(port) + " " + map(mm.get())));
		}
		JPopupMenu processMenu = edt(() -> new AppExplorerPopupMode(appEx.getAppMap()).getProcessPopup(oracle, null, false));
		answer("Exclude " + oracle.getName(), w -> button(w, "Exclude").doClick());
		edt(() -> { item(processMenu, "Exclude process").doClick(); return null; });
		await(() -> edt(() -> !mm.get().getAppContents().contains(oracle)), 30000);
		out("shaping.process.after", edt(() -> mm.get().getAppContents().contains(oracle) + " " + map(mm.get())));
		// The map left after all shaping; the tests compare the App Center's DemoShop map with it.
		out("shaping.final.map", edt(() -> map(mm.get())));
	}

	/** The app list's DemoShop in the App Center: its summary pane and its menu's explorer item. */
	private static void appSummary() throws Exception {
		edt(() -> { frame.setSelectedTab(appCenter); return null; });
		// Takes the first application the list shows, expected to be DemoShop created by
		// explorers.
		Application app = edt(() -> apps().get(0));
		edt(() -> { appCenter.showAppSummary(app); return null; });
		pane("app");
		out("center.apps", edt(() -> String.join("|", texts(appCenter.getNavigationPane().getAppList()))));
		// "Open " with its trailing space matches the app menu's open item by prefix.
		ABlueExplorer appEx = openTab(() -> item(new AppListContextMenu(appCenter, app), "Open ").doClick());
		out("explorer.app", edt(() -> appEx.getClass().getSimpleName() + ":" + appEx.getTitle()));
	}

	/** Edit > Find on the App Center for "db0"; a double-click on db01 in an explorer's map. */
	private static void searchAndDoubleClick() throws Exception {
		// Selects the App Center first because the search filter works on the current tab.
		edt(() -> { frame.setSelectedTab(appCenter); frame.getSearchBox().setSearchFilter("db0"); frame.getSearchBox().filter(); return null; });
		Thread.sleep(1000);
		out("search.results", edt(() -> {
			List<String> r = new ArrayList<String>();
			// Collects entries of every showing list in any window, since the result list's window
			// isn't known beforehand.
			for (Window w : Window.getWindows()) for (JList<?> l : find(w, JList.class, x -> x.isShowing())) r.addAll(texts(l));
			return String.join("|", r);
		}));
		shot("search");
		// With exactly one result the search box opens it, which selects db01 on the full system
		// map.
		edt(() -> { frame.getSearchBox().doubleClickIfOnlyOneResult(); return null; });
		out("search.selected", edt(() -> {
			YFilesModelMapper full = appCenter.getFullSystemYFilesModelMapper();
			TreeSet<String> sel = new TreeSet<String>();
			for (Machine m : full.getVisibleMachines()) if (full.isSelected(m)) sel.add(m.getName());
			return sel;
		}));

		ABlueExplorer ex = edt(() -> {
			// The first explorer tab in the frame, which is the machine view that explorers
			// opened.
			for (FactFinderTab t : frame.getTabs()) if (t instanceof ABlueExplorer) return (ABlueExplorer) t;
			return null;
		});
		edt(() -> { frame.setSelectedTab(ex); return null; });
		// Lets the selected explorer lay out its map so its view coordinates are valid.
		Thread.sleep(1500);
		edt(() -> {
			ABlueAppMap m = ex.getAppMap();
			Machine db01 = machine(m.getModelGraph(), "db01");
			A.I.$A r = m.getYFilesModelMapper().getModelNodeRealizer(db01);
			A.I.S view = m.getView();
			// The node's center in model coordinates is converted to view pixels so the
			// double-click lands on db01's node.
			int x = view.toViewCoordX(r.getCenterX()), y = view.toViewCoordY(r.getCenterY());
			// clickCount 2 makes this a double-click, which opens the machine's full details
			// window.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		Window details = waitWindow(w -> w instanceof JFrame && String.valueOf(((JFrame) w).getTitle()).endsWith("Full Details"));
		out("details.title", edt(() -> ((JFrame) details).getTitle()));
		shot("details");
		edt(() -> { details.dispose(); return null; });
	}

	/** Top Transactions: the row menu's Open Transaction Explorer. */
	private static void transactionExplorer() throws Exception {
		FactFinderTab txTab = edt(() -> {
			for (FactFinderTab t : frame.getTabs()) if (t.getClass().getSimpleName().equals("TopTransactionsDashboardTab")) return t;
			return null;
		});
		edt(() -> { frame.setSelectedTab(txTab); return null; });
		// The first showing table in the Top Transactions tab.
		JTable table = edt(() -> find(txTab, JTable.class, t -> t.isShowing()).get(0));
		await(() -> edt(() -> table.getRowCount() > 0), 30000);
		out("tx.rows", edt(() -> table.getRowCount()));
		ABlueExplorer txEx = openTab(() -> {
			// Runs in openTab's queued task on the event thread: a right-click on row 0 opens the
			// row menu, then the first showing "Open Transaction Explorer" item in each window is
			// clicked.
			java.awt.Rectangle cell = table.getCellRect(0, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK,
					cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows()) {
				List<JMenuItem> i = find(w, JMenuItem.class, x -> x.isShowing() && "Open Transaction Explorer".equals(x.getText()));
				if (!i.isEmpty()) i.get(0).doClick();
			}
		});
		out("explorer.tx", edt(() -> txEx.getClass().getSimpleName() + ":" + txEx.getTitle()));
		out("explorer.tx.map", edt(() -> map(txEx.getAppMap().getYFilesModelMapper())));
		shot("explorer-tx");
	}

	/**
	 * Finds a tab by class simple name; returns null when the frame has no such tab.
	 */
	private static FactFinderTab tab(String simpleName) {
		for (FactFinderTab t : frame.getTabs()) if (t.getClass().getSimpleName().equals(simpleName)) return t;
		return null;
	}

	private static JTable table(FactFinderTab t) {
		return find(t, JTable.class, x -> x.isShowing()).get(0);
	}

	private static String rowName(JTable table, int r) {
		// Model column 0 is converted to its view index, so the row's name is still read when the
		// user has reordered columns; cells that are labels give their text.
		Object v = table.getValueAt(r, table.convertColumnIndexToView(0));
		return v instanceof JLabel ? ((JLabel) v).getText() : String.valueOf(v);
	}

	/** The Top Transactions tab, selected, once it lists some rows. */
	private static FactFinderTab topTransactions() throws Exception {
		FactFinderTab txTab = edt(() -> tab("TopTransactionsDashboardTab"));
		edt(() -> { frame.setSelectedTab(txTab); return null; });
		// Waits until at least three rows exist, because the jobs use rows 0, 1 and 2.
		await(() -> edt(() -> table(txTab).getRowCount() > 2), 60000);
		return txTab;
	}

	/** Right-click on row r of the tab's table, then the menu item starting with prefix; the row's name. */
	private static String rowMenu(FactFinderTab txTab, int r, String prefix) throws Exception {
		String name = edt(() -> {
			JTable t = table(txTab);
			// The right-click lands 5 pixels inside the cell of row r and view column 0, and the
			// row's name is read in the same event-thread task so a reload can't change the row in
			// between.
			Rectangle cell = t.getCellRect(r, 0, true);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK,
					cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
			return rowName(t, r);
		});
		// Half a second for the popup to show before its item is searched among showing windows.
		Thread.sleep(500);
		edt(() -> { menuItem(prefix); return null; });
		return name;
	}

	/** On the event thread: clicks the showing menu item starting with prefix, then closes the menu. */
	private static void menuItem(String prefix) {
		for (Window w : Window.getWindows()) {
			List<JMenuItem> i = find(w, JMenuItem.class, x -> x.isShowing() && x.getText() != null && x.getText().startsWith(prefix));
			if (!i.isEmpty()) {
				i.get(0).doClick();
				// Closes any menu still open so it doesn't catch the next clicks.
				javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				return;
			}
		}
		throw new IllegalStateException("no item " + prefix);
	}

	/** Top Transactions row menu: Add to My Tx Dashboard, Test and Save, Save. */
	private static void addToMyTxDashboard() throws Exception {
		FactFinderTab txTab = topTransactions();
		// Row 0 is added; its name is printed so the test can compare it with the server's list.
		String tx = rowMenu(txTab, 0, "Add to My Tx Dashboard");
		out("mytx.added", tx);
		Window d = waitWindow("Add To My Tx Dashboard");
		// Answered before Test and Save is clicked, so the validation dialog that follows is
		// saved.
		answer("Validate Configuration", w -> button(w, "Save").doClick());
		edt(() -> { button(d, "Test and Save").doClick(); return null; });
		// Waits up to 30 s for the server's profile to record any watched transaction.
		await(() -> !ConsoleMain.getServerConnection().getProfileConfiguration().getWatchedTransactions().isEmpty(), 30000);
		List<String> watched = new ArrayList<String>();
		for (com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder f : ConsoleMain.getServerConnection().getProfileConfiguration().getWatchedTransactions()) {
			watched.add(f.getName_RequestPatternOrRegex());
		}
		out("mytx.server", watched);
		FactFinderTab my = edt(() -> tab("MyTransactionsDashboardTab"));
		edt(() -> { frame.setSelectedTab(my); return null; });
		// The dashboard's table may not exist yet, so the wait checks that a showing table exists
		// before asking for its rows.
		await(() -> edt(() -> !find(my, JTable.class, x -> x.isShowing()).isEmpty() && table(my).getRowCount() > 0), 40000);
		out("mytx.rows", edt(() -> {
			List<String> r = new ArrayList<String>();
			for (int i = 0; i < table(my).getRowCount(); i++) r.add(rowName(table(my), i));
			return String.join("|", r);
		}));
		// the first row's name cell as drawn: pixels unlike the cell's background
		out("mytx.painted", edt(() -> {
			JTable t = table(my);
			// The table is painted into an image of its own size rather than captured from the
			// screen, so the result doesn't depend on what overlays the window.
			BufferedImage img = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			try {
				t.paint(g);
			} catch (Throwable e) {
				return e.toString();
			} finally {
				g.dispose();
			}
			Rectangle cell = t.getCellRect(0, t.convertColumnIndexToView(0), false);
			// The background colour is sampled near the cell's top right corner, 2 pixels in from
			// the right edge and 1 down, where the name's text is not expected.
			int background = img.getRGB(cell.x + cell.width - 2, cell.y + 1), n = 0;
			for (int x = cell.x; x < cell.x + cell.width; x++) for (int y = cell.y; y < cell.y + cell.height; y++) if (img.getRGB(x, y) != background) n++;
			return n;
		}));
		shot("mytx");
	}

	/** Top Transactions row menu: Add to Tx Group "DemoGroup" for rows 1 (creating it) and 2 (adding to it). */
	private static void addToTxGroup() throws Exception {
		FactFinderTab txTab = topTransactions();
		List<String> added = new ArrayList<String>();
		for (String step : new String[] { "create", "add" }) {
			// added.size() + 1 picks row 1 for the create step and row 2 for the add step, leaving
			// row 0 to the My Tx job.
			added.add(rowMenu(txTab, added.size() + 1, "Add to Tx Group"));
			Window d = waitWindow("Add Transaction To Tx Group");
			edt(() -> {
				((JTextField) find(d, javax.swing.JComboBox.class, x -> true).get(0).getEditor().getEditorComponent()).setText("DemoGroup");
				return null;
			});
			// The confirmation's texts are printed under group.confirm.create or group.confirm.add
			// before it is accepted.
			answer("Add to Tx Group", w -> { out("group.confirm." + step, String.join("|", texts(w))); button(w, "Add").doClick(); });
			edt(() -> { button(d, "Test & Add").doClick(); return null; });
			// Waits until some group on the server holds as many finders as rows added so far,
			// e.g. 2 after the add step.
			int want = added.size();
			await(() -> {
				for (TxGroup g : ConsoleMain.getServerConnection().getTxGroupsConfiguration().getAllGroups()) {
					if (g.getNumFinders() == want) return true;
				}
				return false;
			}, 30000);
			edt(() -> { frame.setSelectedTab(txTab); return null; });
		}
		// Sorted so the printed list has the same order as each group's sorted finders below.
		Collections.sort(added);
		out("group.added", added);
		List<String> groups = new ArrayList<String>();
		for (TxGroup g : ConsoleMain.getServerConnection().getTxGroupsConfiguration().getAllGroups()) {
			List<String> finders = new ArrayList<String>();
			for (com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder f : g.getFinders()) finders.add(f.getName_RequestPatternOrRegex());
			Collections.sort(finders);
			groups.add(g.getName() + ":" + finders);
		}
		out("group.server", String.join(",", groups));
	}

	/**
	 * Add to Tx Group "Planned" with a wildcard no transaction matches yet, its row clicked in the App Center; Time
	 * Range > Show Range, then Show Live: the rebuilt App Center shows its summary as the last selection.
	 */
	private static void plannedTxGroup() throws Exception {
		rowMenu(topTransactions(), 0, "Add to Tx Group");
		Window d = waitWindow("Add Transaction To Tx Group");
		edt(() -> {
			find(d, javax.swing.JRadioButton.class, b -> b.getText().startsWith("Wildcard")).get(0).doClick();
			find(d, javax.swing.JTextArea.class, x -> true).get(0).setText("/planned/*");
			((JTextField) find(d, javax.swing.JComboBox.class, x -> true).get(0).getEditor().getEditorComponent()).setText("Planned");
			return null;
		});
		answer("Add to Tx Group", w -> button(w, "Add").doClick());
		edt(() -> { button(d, "Test & Add").doClick(); frame.setSelectedTab(appCenter); return null; });
		// a click on the group's row once the list, rebuilt when the group reaches it, shows it
		await(() -> edt(() -> {
			JTable list = find(appCenter.getNavigationPane().getAppList(), JTable.class, x -> true).get(0);
			for (int r = 0; r < list.getRowCount(); r++) {
				if (((Application) list.getValueAt(r, 0)).getName().equals("Planned")) {
					list.setRowSelectionInterval(r, r);
					return true;
				}
			}
			return false;
		}), 30000);
		// A past range, then Show Live, each waited on until the model graph's live state matches,
		// which rebuilds the App Center with Planned still the last selection.
		for (String b : new String[] { "Show Range", "Show Live" }) {
			edt(() -> { ShowTimeSelectionDialogAction.buildButtonAction(appCenter).actionPerformed(null); return null; });
			Window t = waitWindow("Change Time Range");
			edt(() -> { button(t, b).doClick(); return null; });
			await(() -> edt(() -> appCenter.getModelGraph().isLive() == b.equals("Show Live")), 30000);
		}
		out("planned.summary", ScreenHelper.await(() -> edt(() -> {
			String t = String.join("|", texts(appCenter.getAppCenterContentPane().getSummaryAndEvents()));
			// Waits until the summary belongs to Planned and shows its live form: Run Triage
			// Report offered and View Live Data absent.
			return t.startsWith("Planned|") && t.contains("Run Triage Report...") && !t.contains("View Live Data") ? t : null;
		}), 20000));
	}

	/** frame.showAppExplorer for the app list's DemoShop, and the points of its load curve. */
	private static void loadCurve() throws Exception {
		edt(() -> { frame.setSelectedTab(appCenter); return null; });
		// Up to 120 s for DemoShop to appear in the app list; null from the callable keeps the
		// wait going.
		Application app = ScreenHelper.await(() -> edt(() -> {
			for (Application a : apps()) if (a.getName().equals("DemoShop")) return a;
			return null;
		}), 120000);
		ABlueExplorer ex = openTab(() -> frame.showAppExplorer(app));
		out("curve.explorer", edt(() -> ex.getClass().getSimpleName() + ":" + ex.getTitle()));
		// Points are counted over all series of every load curve panel; zero counts as not yet, so
		// the wait continues until points exist or 60 s pass.
		Integer points = ScreenHelper.await(() -> edt(() -> {
			int n = 0;
			for (LoadCurveGenerator.LoadCurveChartPanel p : find(ex, LoadCurveGenerator.LoadCurveChartPanel.class, x -> true)) {
				org.jfree.data.xy.XYDataset ds = p.getChart().getXYPlot().getDataset();
				for (int s = 0; ds != null && s < ds.getSeriesCount(); s++) n += ds.getItemCount(s);
			}
			return n > 0 ? n : null;
		}), 60000);
		// A wait that ran out is printed as 0.
		out("curve.points", points == null ? 0 : points);
		shot("curve");
	}

	/** From app01's group in its Machine View: App Shaping's Create New Application (everywhere), named as offered; then App Center's list. */
	private static void newApp() throws Exception {
		edt(() -> { frame.setSelectedTab(appCenter); return null; });
		List<String> before = edt(() -> appNames());
		// The list's size before, which the test uses to expect exactly one application more
		// afterwards.
		out("newapp.before", before.size());
		Machine app01 = machine(appCenter.getModelGraph(), "app01");
		ABlueExplorer ex = openTab(() -> item(new MachineListContextMenu(appCenter.getAppMap(), app01), "Open Machine View").doClick());
		JPopupMenu menu = edt(() -> groupPanel(ex.getAppMap(), "app01").getContextMenu(ex.getAppMap()));
		// Registered before the click so the naming dialog is accepted with the name it offers.
		answer("Name new application", w -> button(w, "Name Application").doClick());
		// The App Shaping item whose text ends with "(everywhere)".
		openTab(() -> find(menu, JMenuItem.class, x -> x.getText() != null && x.getText().endsWith("(everywhere)")).get(0).doClick());
		edt(() -> { frame.setSelectedTab(appCenter); return null; });
		// one live update (15 s)
		await(() -> edt(() -> apps().size() > before.size() && appCount().equals("(" + apps().size() + ")")), 20000);
		// The names now listed minus those listed before, i.e. the application just created.
		out("newapp.added", edt(() -> { List<String> added = appNames(); added.removeAll(before); return added; }));
		out("newapp.after", edt(() -> apps().size() + " " + appCount()));
	}

	/**
	 * Shared App Dashboards > New "Shop", picked in the App Dashboard's list; a drag of the panel's Name header ahead of
	 * the check boxes; then the App Dashboard's "..." for Shop.
	 */
	private static void dashboardColumns() throws Exception {
		SharedAppDashboardsManagementPanel panel = edt(() -> {
			// Opens the Shared App Dashboards panel in the admin frame and fetches it back by its
			// action key.
			AdminFrame.getInstance().showPanel(SharedAppDashboardsManagementPanel.ACTION, null);
			return (SharedAppDashboardsManagementPanel) AdminFrame.getInstance().getPanel(SharedAppDashboardsManagementPanel.ACTION.getKey());
		});
		DashboardsManagementTable table = panel.getDashboardsTable();
		// Registered first, so the dialog that New opens gets the name Shop and is confirmed.
		answer("Create New Shared Dashboard", d -> {
			find(d, JTextField.class, t -> true).get(0).setText("Shop");
			button(d, "OK").doClick();
		});
		// Queued rather than run inside edt, so this thread goes on to wait for the table's row
		// while the dialog is answered.
		SwingUtilities.invokeLater(() -> button(panel, "New").doClick());
		await(() -> edt(() -> table.getRowCount() == 1), 20000);
		FactFinderTab dash = edt(() -> tab("AppDashboardTab"));
		javax.swing.JComboBox<?> dashboards = edt(() -> find(dash, javax.swing.JComboBox.class, c -> true).get(0));
		// Selects Shop in the App Dashboard's combo box once it has been listed, retrying until
		// the dashboard holder reports Shop as selected.
		await(() -> edt(() -> {
			for (int i = 0; i < dashboards.getItemCount(); i++) {
				Object item = dashboards.getItemAt(i);
				if (item instanceof Dashboard && "Shop".equals(((Dashboard<?>) item).getName())) dashboards.setSelectedIndex(i);
			}
			return "Shop".equals(((ISharedDashboardHolder<?>) dash).getSelectedDashboard().getName());
		}), 20000);
		edt(() -> { frame.setSelectedTab(dash); dragHeader(table, 1, 0); return null; });
		out("columns.order", edt(() -> table.getColumnName(0) + "," + table.getColumnName(1)));
		// each check one event-thread task, so that no live update reloads the rows in between
		out("columns.selection", edt(() -> {
			table.setRowSelectionInterval(0, 0);
			List<String> names = new ArrayList<String>();
			for (Object o : table.getSelection()) names.add(o instanceof ManageDashboardsValueObject ? ((ManageDashboardsValueObject) o).name : String.valueOf(o));
			return names;
		}));
		// The App Dashboard's "..." button, found by its action type.
		AbstractButton edit = edt(() -> find(dash, AbstractButton.class, b -> b.getAction() instanceof ShowDashboardsManagementPanelWithSelectionAction).get(0));
		out("columns.reselected", edt(() -> {
			table.clearSelection();
			edit.doClick();
			int row = table.getSelectedRow();
			// Model column 1 is converted to its view index, so the dashboard is read from the
			// right column after the drag.
			return table.getSelectedRowCount() + ":" + (row < 0 ? "" : ((ManageDashboardsValueObject) table.getValueAt(row, table.convertColumnIndexToView(1))).name);
		}));
		// the header's right-click menu hides the check box column; the "..." then reopens the panel, which reloads its rows
		out("columns.hidden", edt(() -> {
			javax.swing.table.JTableHeader h = table.getTableHeader();
			// A right-button press on the header opens its column chooser; unticking "Selected"
			// hides the check box column.
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
			menuItem("Selected");
			// The admin frame is hidden so the "..." click has to reopen the panel, which reloads
			// its rows.
			AdminFrame.getInstance().setVisible(false);
			edit.doClick();
			return table.getColumnCount() + ":" + table.getColumnName(0) + ":" + table.getSelection();
		}));
		edt(() -> { AdminFrame.getInstance().setVisible(false); return null; });
	}

	/** Presses the mouse on the header of view column from, drags it onto view column to and releases it. */
	static void dragHeader(JTable table, int from, int to) {
		javax.swing.table.JTableHeader h = table.getTableHeader();
		Rectangle a = h.getHeaderRect(from), b = h.getHeaderRect(to);
		// The drag starts at the source header's center and moves 4 pixels per event toward the
		// target's center. Example: centers at 150 and 50 give step -4, drag events at 146 down to
		// 50, and release at 50.
		int x = a.x + a.width / 2, y = a.y + a.height / 2, end = b.x + b.width / 2, step = end < x ? -4 : 4;
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		// Stops once fewer than 4 pixels remain, so the release happens within 4 pixels of the
		// target center.
		for (; Math.abs(end - x) >= 4; x += step) {
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x + step, y, 0, false, MouseEvent.NOBUTTON));
		}
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Names of the applications the list shows, in row order; callers run it on the event thread.
	 */
	private static List<String> appNames() {
		List<String> names = new ArrayList<String>();
		for (Application a : apps()) names.add(a.getName());
		return names;
	}

	/** The count beside the Applications list's title. */
	private static String appCount() {
		// Reads every text in the navigation pane and returns the one right after the
		// "Applications" title, which is the count beside it.
		List<String> t = texts(appCenter.getNavigationPane());
		return t.get(t.indexOf("Applications") + 1);
	}

	static String state(YFilesModelMapper mapper) {
		StringBuilder b = new StringBuilder();
		// Sorted by name so the output order is stable, e.g. "app01+sb db01-sb web01-sb nodes=...
		// links=...".
		java.util.TreeMap<String, Machine> byName = new java.util.TreeMap<String, Machine>();
		for (Machine mc : mapper.getVisibleMachines()) byName.put(mc.getName(), mc);
		for (Machine mc : byName.values()) {
			b.append(mc.getName()).append(mapper.isMachineExpanded(mc) ? "+" : "-")
					.append(mapper.areSelfLinksShownByUser(mc) ? "S" : "s")
					.append(mapper.areBackEndLinksHidden(mc) ? "h" : "b").append(' ');
		}
		// Appends the number of model nodes the mapper has drawn and its count of links with
		// visible edges.
		return b + "nodes=" + mapper.getModelNodeToYfilesNodeMap().size() + " links=" + mapper.getLinksWithVisibleEdgeCount();
	}

	private static ABlueExplorer openTab(Runnable click) throws Exception {
		// The tab count before the click; a new tab is recognised by a larger count with an
		// explorer tab current.
		int before = edt(() -> frame.getTabs().size());
		// Queued rather than waited on, so a dialog the click opens doesn't block this thread;
		// answer() handles such dialogs.
		SwingUtilities.invokeLater(click);
		await(() -> edt(() -> frame.getTabs().size() > before && frame.getCurrentTab() instanceof ABlueExplorer), 30000);
		// Two seconds for the new explorer's map to build before it is read.
		Thread.sleep(2000);
		return edt(() -> (ABlueExplorer) frame.getCurrentTab());
	}

	/** The Performance report of the App Center for all machines, written to report.pdf. */
	private static void reportPdf() throws Exception {
		// The report is written to report.pdf in the console's working directory; its absolute
		// path is what the test opens.
		File pdf = new File("report.pdf").getAbsoluteFile();
		WizardFrame wizard = edt(() -> {
			WizardFrame w = ReportWizardFactory.createReportWizard(ReportType.Performance, appCenter, null, null);
			// smokeReport writes the Performance report to the given file, run on the event
			// thread.
			w.smokeReport(pdf);
			return w;
		});
		await(() -> {
			// Closes a "Report Could Not Be Opened" window on each poll so it doesn't stay on top
			// of later screens.
			edt(() -> { Window w = findWindow("Report Could Not Be Opened"); if (w != null) w.dispose(); return null; });
			// The file counts as complete once it is over 1000 bytes and its last 8 bytes contain
			// the PDF end marker "%%EOF".
			return pdf.length() > 1000 && tail(pdf).contains("%%EOF");
		}, 90000);
		edt(() -> { wizard.dispose(); return null; });
		out("report.pdf", pdf.getPath());
		if (System.getProperty("screens.shots") != null) java.nio.file.Files.copy(pdf.toPath(), new File(System.getProperty("screens.shots"), "report.pdf").toPath());
	}

	/** The MS's /api/map as the Accept header asks for it. */
	private static String api(String accept) throws Exception {
		java.net.URLConnection con = new java.net.URL("http://127.0.0.1:" + webPort + "/api/map").openConnection();
		con.setRequestProperty("Accept", accept);
		// The body is read whole and decoded as UTF-8.
		return new String(con.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String tail(File f) throws Exception {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		// The last 8 bytes, or all of them when the file is shorter; e.g. a 5000-byte file is read
		// from offset 4992. ISO-8859-1 maps each byte to one character.
		return new String(b, Math.max(0, b.length - 8), Math.min(8, b.length), "ISO-8859-1");
	}

	/** Select None on the machine page; a comparison against a range with no data. */
	private static void wizardChecks() throws Exception {
		WizardFrame wizard = edt(() -> {
			WizardFrame w = ReportWizardFactory.createReportWizard(ReportType.Performance, appCenter, null, null);
			w.packAndShow(frame);
			return w;
		});
		// One second for the wizard's first page to be laid out before its button is read.
		Thread.sleep(1000);
		out("wizard.next.initial", edt(() -> button(wizard, "Next >").isEnabled()));
		edt(() -> {
			JLabel none = find(wizard, JLabel.class, l -> "None".equals(l.getText())).get(0);
			// None and All are labels, so a mouse click event is sent to them instead of doClick.
			none.dispatchEvent(new MouseEvent(none, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		out("wizard.next.none", edt(() -> button(wizard, "Next >").isEnabled()));
		edt(() -> {
			JLabel all = find(wizard, JLabel.class, l -> "All".equals(l.getText())).get(0);
			all.dispatchEvent(new MouseEvent(all, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		out("wizard.next.all", edt(() -> button(wizard, "Next >").isEnabled()));
		edt(() -> { wizard.dispose(); return null; });

		// Comparison > Select another Time, with a range a day before the demo's data
		WizardFrame cmp = edt(() -> {
			WizardFrame w = ReportWizardFactory.createReportWizard(ReportType.BenchmarkComparison, appCenter, null, null);
			w.packAndShow(frame);
			return w;
		});
		edt(() -> { button(cmp, "Select another Time").doClick(); return null; });
		Thread.sleep(500);
		out("wizard.history.page", edt(() -> String.join("|", texts(cmp.getContentPane())).contains("Select another Time")));
		// 24 * 3600 * 1000L is one day in milliseconds; the range chosen is the 600000 ms, ten
		// minutes, ending at that moment, before the demo existed.
		long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
		edt(() -> {
			com.zenlavio.factfinder.ui.report.wizard.MachinePairFinderPage.select(cmp, new com.zenlavio.factfinder.ui.report.wizard.ModelGraphSource.HistoricalDataSource(
					new com.zenlavio.factfinder.model.time.HistoricalTime(dayAgo - 600000, dayAgo)));
			return null;
		});
		// Eight seconds for the wizard to search the historical range and show its machine
		// matches.
		Thread.sleep(8000);
		out("wizard.nodata.texts", edt(() -> String.join("|", texts(cmp.getContentPane()))));
		shot("wizard-nodata");
		Window cw = cmp;
		// The wizard is a separate window, so it is captured by its own bounds as well as through
		// shot().
		if (System.getProperty("screens.shots") != null) {
			Rectangle r = edt(() -> cw.getBounds());
			ImageIO.write(new Robot().createScreenCapture(r), "png", new File(System.getProperty("screens.shots"), "wizard-nodata-frame.png"));
		}
		edt(() -> { cmp.dispose(); return null; });
		shot("wizard-none");
	}

	// ------------------------------------------------------------------ support

	interface Job {
		/**
		 * Lets a job throw checked exceptions; run() catches them.
		 */
		void run() throws Exception;
	}

	/**
	 * Catches any Throwable so one failing job prints its trace and a "<name>.error" line while
	 * the remaining jobs still run.
	 */
	private static void run(String name, Job job) {
		try {
			job.run();
		} catch (Throwable t) {
			t.printStackTrace(Globals.RealSystemOut);
			out(name + ".error", t);
		}
	}

	static void out(String key, Object value) {
		// Newlines are turned into spaces so every value stays on a single line, which the
		// key=value parser needs.
		Globals.RealSystemOut.println(key + "=" + String.valueOf(value).replace('\n', ' '));
	}

	/**
	 * Boolean waits up to ms milliseconds; jobs needing the waited value itself call
	 * ScreenHelper.await directly.
	 */
	static boolean await(Callable<Boolean> c, long ms) throws Exception {
		return awaitTrue(c, ms);
	}

	static Window waitWindow(Predicate<Window> p) throws Exception {
		// Both waitWindow forms and answer use a fixed 20 s limit.
		return ScreenHelper.waitWindow(p, 20000);
	}

	static Window waitWindow(String title) throws Exception {
		return ScreenHelper.waitWindow(title, 20000);
	}

	static void answer(String title, java.util.function.Consumer<Window> action) {
		ScreenHelper.answer(title, 20000, action);
	}

	/** Components and menu items (into submenus) of the type the predicate accepts. */
	static <T> List<T> find(Component c, Class<T> type, Predicate<T> p) {
		// The true argument makes the search descend into submenus as well as components.
		return ScreenHelper.find(c, type, p, true);
	}

	static AbstractButton button(Component c, String text) {
		return ScreenHelper.button(c, text, true);
	}

	/** The first menu item (submenus included) whose text starts with the prefix. */
	static JMenuItem item(JPopupMenu menu, String prefix) {
		// Throws when no item matches, listing the menu's labels in the message so the failed
		// job's output shows what was offered.
		List<JMenuItem> b = find(menu, JMenuItem.class, x -> x.getText() != null && x.getText().startsWith(prefix));
		if (b.isEmpty()) throw new IllegalStateException("no item " + prefix + " in " + labels(menu));
		return b.get(0);
	}

	static List<String> labels(JPopupMenu menu) {
		List<String> l = new ArrayList<String>();
		// Labels of every item in the menu, submenu items included; items without text give null
		// entries.
		for (JMenuItem i : find(menu, JMenuItem.class, x -> true)) l.add(i.getText());
		return l;
	}

	/** Texts a user reads in a component tree: labels, buttons, table cells and list entries. */
	static List<String> texts(Component c) {
		List<String> t = new ArrayList<String>();
		// An invisible component hides its whole subtree, so nothing under a hidden panel is
		// reported.
		if (!c.isVisible()) return t;
		if (c instanceof JLabel && ((JLabel) c).getText() != null && !((JLabel) c).getText().isEmpty()) t.add(((JLabel) c).getText());
		if (c instanceof AbstractButton && ((AbstractButton) c).getText() != null && !((AbstractButton) c).getText().isEmpty()) t.add(((AbstractButton) c).getText());
		if (c instanceof JTable) {
			JTable table = (JTable) c;
			// Every table cell is included as String.valueOf of its value, row by row, in view
			// column order.
			for (int r = 0; r < table.getRowCount(); r++) for (int k = 0; k < table.getColumnCount(); k++) t.add(String.valueOf(table.getValueAt(r, k)));
		}
		if (c instanceof JList) {
			JList<?> list = (JList<?>) c;
			for (int r = 0; r < list.getModel().getSize(); r++) t.add(String.valueOf(list.getModel().getElementAt(r)));
		}
		// Children come after the component's own texts, depth first, which gives the "|" joined
		// order the tests match.
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) t.addAll(texts(child));
		return t;
	}

	/** A PNG of the console frame in the folder named by -Dscreens.shots, if set. */
	static void shot(String name) {
		String dir = System.getProperty("screens.shots");
		// Does nothing when no screenshot folder is set.
		if (dir == null) return;
		try {
			Rectangle r = edt(() -> frame.getBounds());
			ImageIO.write(new Robot().createScreenCapture(r), "png", new File(dir, name + ".png"));
		} catch (Exception e) {
			// A failed capture is printed but never fails the job that asked for it.
			e.printStackTrace(Globals.RealSystemOut);
		}
	}
}
