/*
 * Starts a management server in a child JVM from a prepared working folder, then starts a demo
 * that feeds the server's collector port. The folder holds properties with free ports, a users
 * file, one SLA dashboard and a webapps folder with a static app. Tests call the web port with
 * different Accept headers and check the status code, the headers every answer carries, and body
 * fragments in JSON, XML or HTML. Tests that depend on demo data poll for a bounded time. Both
 * processes are shared by all tests and stopped after the class.
 */
package com.zenlavio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.ServerTest;
import com.zenlavio.ms.server.TestServer;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST API and hot-deployed web apps of a management server started behind the licence check
 * (in its own JVM and working folder, web port free), fed by DemoTool, over HTTP on 127.0.0.1.
 */
public class WebServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Passed to the server's main as an argument and expected back verbatim from /api/map.
	 */
	private static final String MAP_JSON = "{\"nodes\":[\"web01\",\"app01\"]}";
	private static ChildJvm server;
	private static ChildJvm demo;
	/**
	 * Set once in setup; every request URL is built from it.
	 */
	private static int webPort;
	private static UUID dashboardId;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = tmp.newFolder("ms");
		File config = new File(dir, "config");
		config.mkdirs();
		int collectorPort = ChildJvm.freePort();
		// Each port comes from freePort. The collector port is also handed to the demo so its data
		// reaches this server.
		webPort = ChildJvm.freePort();
		String props = "zenlavio.factfinder.server.port=" + collectorPort + "\n"
				+ "zenlavio.factfinder.ms.port=" + ChildJvm.freePort() + "\n"
				+ "zenlavio.factfinder.rmi.useSsl=false\n"
				+ "zenlavio.factfinder.webserver.port=" + webPort + "\n"
				+ ServerTest.LOG;
		// Written as ISO-8859-1, the encoding java.util.Properties uses when loading from a
		// stream.
		Files.write(new File(config, "FactFinderMS.properties").toPath(), props.getBytes(StandardCharsets.ISO_8859_1));

		UsersConfiguration users = new UsersConfiguration();
		users.addUser("admin", "s3cret", true);
		IOUtils.serializeToFile(users, new File(config, "Users.xml"));

		SlaDashboardsConfiguration dashboards = new SlaDashboardsConfiguration();
		SlaDashboard dashboard = new SlaDashboard("Web shop");
		dashboard.getAllEntries().add(new SlaDashboardEntry(ApplicationPolicyBuilder.makeSearchItemPolicy(
				WildcardPolicy.createMachine(), WildcardPolicy.createProcess(), "Shop")));
		dashboards.getDashboards().add(dashboard);
		// The ID is captured before serialisation so tests can look for it in responses.
		dashboardId = dashboard.getId();
		IOUtils.serializeToFile(dashboards, new File(config, "HealthMonitoringDashboardsConfiguration.xml"));

		// the installation's webapps folder: the shipped defaults descriptor and one static web app
		File shop = new File(dir, "webapps/shop");
		shop.mkdirs();
		// The source path is relative, so the test must run with the project root as the current
		// directory.
		Files.copy(new File("webapps/webdefault.xml").toPath(), new File(dir, "webapps/webdefault.xml").toPath());
		Files.write(new File(shop, "index.html").toPath(), "<p>shop app</p>".getBytes(StandardCharsets.UTF_8));

		// The server's main receives the admin login, the map title and the map JSON as its
		// arguments.
		server = new ChildJvm(dir, Collections.<String>emptyList(), WebServerTestMain.class.getName(),
				"admin", "s3cret", "Web Shop map", MAP_JSON);
		// Waits up to 120 seconds for the line. On failure, the message includes the server's
		// output.
		assertTrue("server did not start:\n" + server.output(), server.awaitLine("SERVER STARTED", 120000));
		demo = TestServer.demo(tmp.newFolder("demo"), Collections.<String>emptyList(), collectorPort);
	}

	@AfterClass
	public static void stop() {
		// The null checks cover a setup that failed before both processes were started.
		if (demo != null) demo.stop();
		if (server != null) server.stop();
	}

	/**
	 * Keeps the connection so response headers can still be read after the body is consumed.
	 */
	static final class Answer {
		int code;
		String body;
		HttpURLConnection con;

		String header(String name) {
			return con.getHeaderField(name);
		}
	}

	private static Answer get(String path, String accept, String... header) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + path).openConnection();
		con.setRequestProperty("Accept", accept);
		// One extra header is set only when exactly two strings are given; any other count is
		// ignored.
		if (header.length == 2) con.setRequestProperty(header[0], header[1]);
		Answer a = new Answer();
		a.con = con;
		a.code = con.getResponseCode();
		// For 4xx and 5xx, HttpURLConnection.getInputStream throws, so the error stream is read
		// instead. Because that stream can be null, the body falls back to an empty string.
		InputStream in = a.code < 400 ? con.getInputStream() : con.getErrorStream();
		a.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return a;
	}

	/**
	 * Beyond status 200, every successful answer must carry both product headers and must not
	 * contain the template-failure text.
	 */
	private static Answer ok(String path, String accept) throws Exception {
		Answer a = get(path, accept);
		assertEquals(path + " " + accept + ": " + a.body, 200, a.code);
		assertEquals("FactFinder", a.header("X-Powered-By"));
		assertEquals("0.3", a.header("X-Version"));
		assertTrue(a.body, !a.body.contains("Error reading HTML template"));
		return a;
	}

	@Test
	public void ffSchemaAsJsonOrHtmlByAccept() throws Exception {
		Answer json = ok("/api/ff", "application/json");
		assertEquals("application/json; charset=UTF-8", json.header("Content-Type"));
		assertTrue(json.body, json.body.contains("\"/ff/machine\"") && json.body.contains("\"/ff/map\""));
		Answer html = ok("/api/ff", "text/html");
		assertTrue(html.body, html.body.contains("<h1>FactFinder API</h1>") && html.body.contains("font-family"));
		// a version the client asks for is echoed
		assertEquals("0.2", get("/api/ff", "application/json", "X-Version", "0.2").header("X-Version"));
	}

	@Test
	public void slaDashboardListAndDetail() throws Exception {
		Answer list = ok("/api/ff/dashboards/sla", "application/json");
		assertTrue(list.body, list.body.contains(dashboardId.toString()) && list.body.contains("Web shop"));
		Answer detail = ok("/api/ff/dashboards/sla/" + dashboardId, "application/json");
		assertTrue(detail.body, detail.body.contains("Web shop") && detail.body.contains(dashboardId.toString()));
		assertTrue(detail.body, detail.body.contains("\"primaryLabel\": \"Shop: any machine\"") && detail.body.contains("\"artSummary\""));
		Answer unknown = get("/api/ff/dashboards/sla/" + UUID.randomUUID(), "application/json");
		// An unknown dashboard still gets the product header on its 404.
		assertEquals(unknown.body, 404, unknown.code);
		assertEquals("FactFinder", unknown.header("X-Powered-By"));
	}

	@Test
	public void demoMachinesAsJsonXmlAndHtml() throws Exception {
		Answer json = ok("/api/machine", "application/json");
		long end = System.currentTimeMillis() + 60000;
		// Re-asks every 500 ms for up to 60 seconds until db01 appears. On timeout the loop ends
		// and the assertions below report what was missing.
		while (!json.body.contains("\"db01\"") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			json = ok("/api/machine", "application/json");
		}
		for (String m : Arrays.asList("web01", "app01", "db01")) {
			assertTrue(json.body, json.body.contains("\"name\": \"" + m + "\""));
		}
		// each machine's OS as its collector reports it
		assertTrue(json.body, json.body.contains("\"os\": \"Linux 5.10 [64-bit]\""));
		String xml = ok("/api/machine", "text/xml").body;
		assertTrue(xml, xml.contains("<name>app01</name>") && xml.contains("<os>Linux 5.10 [64-bit]</os>"));
		String html = ok("/api/machine", "text/html").body;
		assertTrue(html, html.contains("<td>web01</td>"));
		// the HTML variant hands out JSON on ?mediatype=json
		String asked = ok("/api/machine?mediatype=json", "text/html").body;
		// This JSON is compact ("name":"db01"), unlike the spaced form returned for the JSON
		// Accept header.
		assertTrue(asked, asked.startsWith("[") && asked.contains("\"name\":\"db01\""));
	}

	@Test
	public void transactionsAsXmlAndHtml() throws Exception {
		// the demo's request metrics reach the transaction rollups after some seconds
		String xml = ok("/api/tx", "text/xml").body;
		long end = System.currentTimeMillis() + 90000;
		// Polls once a second for up to 90 seconds. The assertion after the loop fails with the
		// last body if the pattern never appears.
		while (!xml.contains("<pattern>GET /shop/cart</pattern>") && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			xml = ok("/api/tx", "text/xml").body;
		}
		assertTrue(xml, xml.contains("<pattern>GET /shop/cart</pattern>") && xml.contains("<protocol>HTTP served</protocol>"));
		String html = ok("/api/tx", "text/html").body;
		// The HTML row puts the protocol cell before the pattern cell.
		assertTrue(html, html.contains("<td>HTTP served</td><td>GET /shop/cart</td>"));
	}

	@Test
	public void mapPushedThroughRServer() throws Exception {
		// The map JSON must come back byte for byte as it was passed at startup.
		assertEquals(MAP_JSON, ok("/api/map", "application/json").body);
		String html = ok("/api/map", "text/html").body;
		assertTrue(html, html.contains("Web Shop map") && html.contains("web01"));
		assertEquals(MAP_JSON, ok("/api/map?mediatype=json", "text/html").body);
	}

	@Test
	public void helloPage() throws Exception {
		assertTrue(ok("/api/hello", "text/html").body.contains("Hello, Blue World!"));
	}

	@Test
	public void failingAndUnknownResources() throws Exception {
		// A resource that fails gives 500, and an unknown path gives 404 carrying the product
		// header.
		assertEquals(500, get("/api/hello/fail", "text/html").code);
		Answer none = get("/api/nothing", "text/html");
		assertEquals(404, none.code);
		assertEquals("FactFinder", none.header("X-Powered-By"));
	}

	@Test
	public void hotDeployedWebApp() throws Exception {
		// Served from the webapps/shop folder written during setup; index.html answers for the
		// folder path.
		Answer shop = get("/shop/", "text/html");
		assertEquals(shop.body, 200, shop.code);
		assertTrue(shop.body, shop.body.contains("shop app"));
	}
}
