package com.zenlavio.ms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.ThresholdOperatorNames;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.IOUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a Server (built with a licence object, as MsMain does after its licence check) in its own
 * JVM and working folder, with SSL RMI on a free port, and logs in over RMI from another JVM as a
 * local user of config/Users.xml. A rule of config/AlertConfiguration.xml fires its script action on the
 * live model fed by DemoTool.
 */
public class ServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static int collectorPort;
	private static int rmiPort;
	private static File alertFile;
	private static File atLeastAlertFile;
	private static final String OpenJavaLang = "--add-opens=java.base/java.lang=ALL-UNNAMED";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), LOG).user("admin", "s3cret", true);
		File dir = ms.dir;
		File config = ms.config;
		collectorPort = ms.collectorPort;
		rmiPort = ms.rmiPort;

		// a rule on every machine's CPU, with a Script action that writes the alert it is given
		Map<String, AlertAction> actions = new HashMap<String, AlertAction>();
		actions.put("SaveAlert", new AlertAction(AlertAction.Script, false, false,
				new AlertConfiguration.ScriptConfiguration("sh -c \"cat >> alert.txt\"", false)));
		Set<MetricAlertRule> rules = new HashSet<MetricAlertRule>();
		rules.add(VotingMetricAlertRule.createNewRule(true, Collections.singleton("SaveAlert"),
				new MachineMetricFieldsFinder(WildcardPolicy.createMachine()), MetricDisplayInformation.MetricType.Cpu, false,
				ThresholdOperatorNames.ThresholdOperator.Greater, 5, 1, 1, 0, false));
		// the same rule with "greater than or equal to", whose action writes its own file
		actions.put("SaveAtLeastAlert", new AlertAction(AlertAction.Script, false, false,
				new AlertConfiguration.ScriptConfiguration("sh -c \"cat >> alert-atleast.txt\"", false)));
		rules.add(VotingMetricAlertRule.createNewRule(true, Collections.singleton("SaveAtLeastAlert"),
				new MachineMetricFieldsFinder(WildcardPolicy.createMachine()), MetricDisplayInformation.MetricType.Cpu, false,
				ThresholdOperatorNames.ThresholdOperator.GreaterThanOrEqual, 5, 1, 1, 0, false));
		IOUtils.serializeToFile(new AlertConfiguration(rules, new AlertConfiguration.EmailConfiguration(), actions, true),
				new File(config, "AlertConfiguration.xml"));
		alertFile = new File(dir, "alert.txt");
		atLeastAlertFile = new File(dir, "alert-atleast.txt");

		// collector events are decoded by classes generated at run time (javassist), which needs java.lang open
		server = ms.start(Arrays.asList(OpenJavaLang), 120000);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	/** The log4j lines of the server's FactFinderMS.properties: INFO to stdout. */
	public static final String LOG = "log4j.rootLogger=INFO, stdout\n"
			+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.stdout.layout.ConversionPattern=%-5p %m%n\n"
			+ "log4j.appender.logfile=org.apache.log4j.FileAppender\n"
			+ "log4j.appender.logfile.File=logs/FactFinderMS.log\n"
			+ "log4j.appender.logfile.layout=org.apache.log4j.PatternLayout\n";

	public static void copyResource(String name, File to) throws Exception {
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
	public void alertRuleOnLiveModelRunsItsScript() throws Exception {
		// DemoTool plays a collector whose machine runs at 20-30 % CPU; one run feeds both rules, and
		// the "at least" rule's 5 % is crossed as well
		File demoDir = tmp.newFolder();
		File demoXml = new File(demoDir, "one-machine-demo.xml");
		copyResource("/com/zenlavio/ms/server/one-machine-demo.xml", demoXml);
		ChildJvm demo = new ChildJvm(demoDir, Arrays.asList(OpenJavaLang), "com.zenlavio.ms.server.demo.DemoTool",
				"-host", "127.0.0.1", "-port", String.valueOf(collectorPort), demoXml.getName());
		try {
			assertAlertScriptRan(alertFile, demo);
			assertAlertScriptRan(atLeastAlertFile, demo);
		} finally {
			demo.stop();
		}
	}

	/** A collector that trusts the server but presents no certificate of its own is refused at the SSL handshake. */
	@Test
	public void collectorWithoutCertificateIsRefused() throws Exception {
		KeyStore serverCerts = KeyStore.getInstance("pkcs12");
		try (InputStream in = ServerTest.class.getResourceAsStream("/com/zenlavio/ms/server/resource/zenlavio-factfinder.p12")) {
			serverCerts.load(in, ZenlaVioSslContext.getPassword());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(serverCerts);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		try (Socket plain = new Socket("127.0.0.1", collectorPort)) {
			plain.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(plain.getInputStream());
			in.readFully(new byte[AgentUtils.Banner.length + 16]);
			OutputStream out = plain.getOutputStream();
			out.write(AgentUtils.Banner);
			out.write(ByteUtils.UUIDtoBytes(UUID.randomUUID()));
			out.write(AgentUtils.ProtocolVersion6AsBytes);
			out.flush();
			in.readFully(new byte[4]);
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, "127.0.0.1", collectorPort, true);
			try {
				ssl.startHandshake();
				ssl.getInputStream().read();
				fail("a collector without a certificate was accepted");
			} catch (SSLException refused) {
			}
		}
	}

	private static void assertAlertScriptRan(File scriptOutput, ChildJvm demo) throws Exception {
		String alert = "";
		long end = System.currentTimeMillis() + 120000;
		while (!alert.contains("SourceName=testbox") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			if (scriptOutput.isFile()) alert = new String(Files.readAllBytes(scriptOutput.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(alert + "\n" + demo.output(), alert.contains("Type=AlertThresholdExceeded"));
		assertTrue(alert, alert.contains("SourceName=testbox"));
		assertTrue(alert, alert.contains("Metric=Cpu"));
	}

	/** A wildcard discovery rule pings each host of its subnet once a round and its broadcast address once, from the broadcast pinger. */
	@Test
	public void wildcardDiscoveryRulePingsHostsAndBroadcastOnce() throws Exception {
		DatagramSocket broadcast = new DatagramSocket(0, InetAddress.getByName("127.0.0.255"));
		DatagramSocket lastHost = new DatagramSocket(broadcast.getLocalPort(), InetAddress.getByName("127.0.0.254"));
		try {
			ChildJvm add = new ChildJvm(tmp.newFolder(), Collections.singletonList("-Djava.awt.headless=true"),
					"com.zenlavio.factfinder.ui.console.CommandLineConsole", "-host", "127.0.0.1", "-port", String.valueOf(rmiPort),
					"-AUsername=admin", "-APassword=s3cret", "add", "discovery", "rule", "127.0.0.*", "with", "port",
					String.valueOf(broadcast.getLocalPort()));
			assertEquals(add.output(), 0, add.waitFor(120000));
			assertEquals(server.output(), 1, pings(broadcast, 30000));
			assertEquals(server.output(), 1, pings(lastHost, 1000));
		} finally {
			broadcast.close();
			lastHost.close();
		}
	}

	/** Pings the socket receives: the first within the time, then those that follow it within two seconds. */
	private static int pings(DatagramSocket socket, int firstTimeoutMs) throws Exception {
		int count = 0;
		socket.setSoTimeout(firstTimeoutMs);
		try {
			while (true) {
				socket.receive(new DatagramPacket(new byte[1024], 1024));
				count++;
				socket.setSoTimeout(2000);
			}
		} catch (SocketTimeoutException e) {
			return count;
		}
	}

	/**
	 * Logging in again (initClientFactory, as each console login does) while the reverse reader is in its
	 * reconnect path after an error ends instead of hanging. The stand-in master asks for a port no one
	 * listens on and answers the reader's next reverse socket with a wrong banner, so the reader keeps
	 * taking that path.
	 */
	@Test
	public void loginAgainWhileTheReverseReaderReconnectsEnds() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "config").mkdirs();
		Files.write(new File(dir, "config/FactFinderMS.properties").toPath(), ("zenlavio.factfinder.rmi.useSsl=false\n"
				+ LOG.replace("rootLogger=INFO, stdout", "rootLogger=INFO, logfile")).getBytes(StandardCharsets.ISO_8859_1));
		ChildJvm c = new ChildJvm(dir, Collections.<String>emptyList(), ReconnectingLoginMain.class.getName());
		assertEquals(c.output(), 0, c.waitFor(60000));
		assertTrue(c.output(), c.output().contains("logged in again 100 times"));
	}

	/** Test support for the case above: the stand-in master and the logins, in one JVM. */
	public static class ReconnectingLoginMain {
		private static volatile boolean wrongBanner;
		private static final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());

		public static void main(String[] args) throws Exception {
			final ServerSocket master = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							Socket s = master.accept();
							open.add(s);
							DataInputStream in = new DataInputStream(s.getInputStream());
							in.readFully(new byte[TunnelingSocketFactoryCommon.clientBanner.length + 1]);
							in.readFully(new byte[in.readUnsignedByte()]);
							if (wrongBanner) {
								wrongBanner = false;
								s.getOutputStream().write(new byte[TunnelingSocketFactoryCommon.serverBanner.length]);
							} else {
								s.getOutputStream().write(TunnelingSocketFactoryCommon.serverBanner);
								wrongBanner = true;
								s.getOutputStream().write(new byte[] { 5, 0 });
							}
						} catch (IOException e) {
							// a reverse socket the client closed before registering
						}
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
			TunnelingSocketFactoryProxy.initClientFactory("127.0.0.1", master.getLocalPort());
			for (int i = 0; i < 100; i++) {
				Thread.sleep(i % 5);
				try {
					TunnelingSocketFactoryProxy.initClientFactory("127.0.0.1", master.getLocalPort());
				} catch (IOException e) {
					// this login's reverse socket got the wrong banner
				}
			}
			Globals.RealSystemOut.println("logged in again 100 times");
			System.exit(0);
		}
	}
}
