package com.zenlavio.factfinder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trace, full-details, chart, Correlatron and snapshot screens of a console logged in to a
 * Management Server started with a licence object (own JVM) and fed by DemoTool (own JVM): the
 * console JVM (TraceAndSnapshotScreensTestMain) opens each from its place in the console. Needs a
 * display (run under xvfb-run).
 */
public class TraceAndSnapshotScreensTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static ChildJvm demo;
	private static final Map<String, String> seen = new HashMap<String, String>();
	private static String output;

	@BeforeClass
	public static void runConsole() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.enabled=false\n"
				+ "zenlavio.support.udr=off\n"
				+ "zenlavio.support.updates=off\n"
				+ TestServer.LOG_TO_STDOUT).user("admin", "s3cret", true);
		server = ms.start(ChildJvm.JAVA17_FLAGS, 120000);
		demo = TestServer.demo(tmp.newFolder(), ChildJvm.JAVA17_FLAGS, ms.collectorPort);

		File consoleDir = tmp.newFolder("console");
		new File(consoleDir, "config").mkdirs();
		ChildJvm console = new ChildJvm(consoleDir, ChildJvm.JAVA17_FLAGS,
				TraceAndSnapshotScreensTestMain.class.getName(), "127.0.0.1", String.valueOf(ms.rmiPort), "admin", "s3cret");
		console.waitFor(360000);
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

	private static void expectContains(String key, String... parts) {
		String v = String.valueOf(seen.get(key));
		for (String part : parts) {
			assertTrue(key + " lacks " + part + " in:\n" + output, v.contains(part));
		}
	}

	/**
	 * Tools > Gather Traces on app01 starts a trace that the Trace Manager lists; DemoTool then sends
	 * full trace logs, so the stopped trace has data that the viewer (SpoolTraceReader -gui) shows
	 * and the Trace Manager's Export writes.
	 */
	@Test
	public void gatheredTraceIsListedViewedAndExported() {
		expect("tools.noselection", "View Machine Full Details:false,Gather Traces on Machine...:false");
		expect("trace.started", "true");
		expect("trace.listed", "true");
		expect("trace.finished", "app01 true");
		// the full trace logs leave the collector's connection sound
		assertFalse(server.output(), server.output().contains("Error communicating with Collector"));
		assertTrue(output, String.valueOf(seen.get("trace.viewer.rows")).matches("[1-9][0-9]*"));
		assertTrue(output, String.valueOf(seen.get("trace.export")).startsWith("Trace file from app01"));
	}

	@Test
	public void fullDetailsOfMachineLinkAndClientCloudShowTheirTabs() {
		expectContains("details.machine.tabs", "Service Levels", "Server Stack", "Processes", "Front-Ends", "Back-Ends",
				"Configuration", "HTTP Served", "SQL Sent");
		expectContains("details.web.tabs", "Storage");
		expectContains("details.process.tabs", "Java");
		expectContains("details.link.tabs", "Link Details");
		expectContains("details.cloud.tabs", "Summary", "Clients");
	}

	/** A chart opens its line chart with the demo's points; Correlatron ranks the metrics against the chosen one. */
	@Test
	public void chartAndCorrelatronShowDemoData() {
		assertTrue(output, String.valueOf(seen.get("charts.line")).matches(".*Full Details \\[ART Front-end:[1-9][0-9]*, .*"));
		expect("correlatron.choices", "2");
		assertTrue(output, String.valueOf(seen.get("correlatron.rows")).matches("[1-9][0-9]+"));
	}

	/**
	 * Save Snapshot, Manage Snapshots lists it, Export writes a .fff, View and File > Open Snapshot
	 * show its machines; opening the same file again keeps the existing snapshot and adds "_2".
	 */
	@Test
	public void snapshotIsSavedListedExportedViewedAndImported() {
		assertTrue(output, String.valueOf(seen.get("snapshot.saved")).startsWith("app01-"));
		expect("snapshot.listed", "1");
		expect("snapshot.failed", "false");
		expect("snapshot.export", "true");
		expect("snapshot.view", "[app01, db01, web01]");
		expect("snapshot.imported", "demo-run");
		expect("snapshot.imported.view", "[app01, db01, web01]");
		expect("snapshot.imported.again", "demo-run_2");
	}

	/** The Comparison wizard's snapshot list keeps its rows when its File Size heading is clicked. */
	@Test
	public void comparisonWizardSnapshotListTakesAClickOnFileSize() {
		assertTrue(output, String.valueOf(seen.get("snapshot.sort.rows")).matches("[1-9][0-9]*"));
		expect("snapshot.sort.filesize", seen.get("snapshot.sort.rows"));
	}
}
