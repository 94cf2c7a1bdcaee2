package com.zenlavio.ms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a Server (built with a licence object, as MsMain does after its licence check) in its own
 * JVM and working folder, with SSL RMI on a free port, and logs in over RMI from another JVM as a
 * local user of config/Users.xml. The script action of config/AlertConfiguration.xml runs when the
 * alert manager starts.
 */
public class ServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static int collectorPort;
	private static int rmiPort;
	private static File alertFile;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = tmp.newFolder("ms");
		File config = new File(dir, "config");
		config.mkdirs();
		collectorPort = ChildJvm.freePort();
		rmiPort = ChildJvm.freePort();
		writeMsProperties(config, collectorPort, rmiPort);

		UsersConfiguration users = new UsersConfiguration();
		users.addUser("admin", "s3cret", true);
		IOUtils.serializeToFile(users, new File(config, "Users.xml"));

		// a Script action that is also told of all-clear events; the AlertManager sends one at startup
		Map<String, AlertAction> actions = new HashMap<String, AlertAction>();
		actions.put("SaveAlert", new AlertAction(AlertAction.Script, false, true,
				new AlertConfiguration.ScriptConfiguration("sh -c \"cat > alert.txt\"", false)));
		IOUtils.serializeToFile(new AlertConfiguration(new HashSet<MetricAlertRule>(), new AlertConfiguration.EmailConfiguration(),
				actions, true), new File(config, "AlertConfiguration.xml"));
		alertFile = new File(dir, "alert.txt");

		// the RMI server key: the bundled keystore, handed to the server JVM as its SSL key store
		File keyStore = new File(dir, "rmikeystore.jks");
		copyResource("/com/zenlavio/ms/server/resource/rmikeystore.jks", keyStore);

		server = new ChildJvm(dir, Arrays.asList("-Djavax.net.ssl.keyStore=" + keyStore.getAbsolutePath(),
				"-Djavax.net.ssl.keyStorePassword=changeit"), ServerTestMain.class.getName());
		assertTrue("server did not start:\n" + server.output(), server.awaitLine("SERVER STARTED", 120000));
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	static void writeMsProperties(File config, int collectorPort, int rmiPort) throws Exception {
		String props = "zenlavio.factfinder.server.port=" + collectorPort + "\n"
				+ "zenlavio.factfinder.ms.port=" + rmiPort + "\n"
				+ "zenlavio.factfinder.rmi.useDefaultKeyStore=false\n"
				+ "zenlavio.factfinder.ms.licensegleaner.intervalseconds=0\n"
				+ "log4j.rootLogger=INFO, stdout\n"
				+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.stdout.layout.ConversionPattern=%-5p %m%n\n"
				+ "log4j.appender.logfile=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.logfile.File=logs/FactFinderMS.log\n"
				+ "log4j.appender.logfile.layout=org.apache.log4j.PatternLayout\n";
		OutputStream os = new FileOutputStream(new File(config, "FactFinderMS.properties"));
		os.write(props.getBytes("ISO-8859-1"));
		os.close();
	}

	static void copyResource(String name, File to) throws Exception {
		InputStream in = ServerTest.class.getResourceAsStream(name);
		IOUtils.copyToFileFromStream(in, to);
	}

	private static ChildJvm client(String user, String password) throws Exception {
		File dir = tmp.newFolder();
		ChildJvm c = new ChildJvm(dir, Collections.<String>emptyList(), "com.zenlavio.ms.rmi.RmiClientTestMain",
				"localhost", String.valueOf(rmiPort), user, password);
		assertEquals(c.output(), 0, c.waitFor(120000));
		return c;
	}

	@Test
	public void collectorPortAcceptsConnections() throws Exception {
		Socket s = new Socket("127.0.0.1", collectorPort);
		s.close();
	}

	@Test
	public void localUserLogsInAndServerAnswers() throws Exception {
		String out = client("admin", "s3cret").output();
		assertTrue(out, out.contains("login=ok"));
		assertTrue(out, out.contains("user=admin admin=true"));
		assertTrue(out, out.contains("licensee=Test Licensee"));
		assertTrue(out, out.contains("rmiport=" + rmiPort));
		assertTrue(out, out.contains("livemodel=true"));
		assertTrue(out, out.contains("storagequota=10241 was 10240"));
		// a change made from a configuration that is no longer current is refused
		assertTrue(out, out.contains("stale=refused"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String out = client("admin", "wrong").output();
		assertTrue(out, out.contains("login=refused"));
	}

	@Test
	public void alertScriptActionIsRunWithTheAlert() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!(alertFile.isFile() && alertFile.length() > 0) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		Thread.sleep(500);
		String alert = new String(Files.readAllBytes(alertFile.toPath()), StandardCharsets.UTF_8);
		// the all-clear the alert manager sends when it starts, written to the script's stdin
		assertTrue(alert, alert.contains("Type=AlertThresholdAllClear"));
	}
}
