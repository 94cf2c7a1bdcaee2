/*
 * Starts one Management Server child JVM for the whole class, with an admin user and a
 * Discovery.xml whose single place points at a loopback UDP socket held by the test. Each console
 * command then runs in a fresh headless child JVM, and the test checks its output and exit code.
 * The console helpers put the host, port, user and password arguments ahead of the command words,
 * and each helper waits for the child to end. The LDAP test starts its own directory and servers
 * from the repository's jaas.config example and stops them in finally blocks. The discovery test
 * shares the class server and its collector socket.
 */
package com.zenlavio.factfinder.ui.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line console holds its session in ConsoleMain (RMI lookup, checksum check, current
 * client, server connection, subscription) without any window. A Management Server started with a
 * licence object runs in its own JVM; each command runs in another, as a user of its Users.xml.
 */
public class CommandLineConsoleTest {
	/**
	 * As a ClassRule, the folder exists before startServer runs and is deleted after the last
	 * test, so the server and console folders live as long as the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static int rmiPort;
	/** Stands for a collector at the one discovery rule the server starts with. */
	private static DatagramSocket collector;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), TestServer.LOG_TO_STDOUT).user("admin", "s3cret", true);
		// Kept static so that every two-argument console call reaches this server.
		rmiPort = ms.rmiPort;
		// Port 0 lets the system pick a free port, which is then written into the discovery place
		// below.
		collector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Written into the server's config folder before start, so the server begins with this one
		// enabled place.
		Files.write(new File(ms.config, "Discovery.xml").toPath(), ("<object-stream><com.zenlavio.ms.server.discovery.DiscoveryConfiguration>"
				+ "<discoveryPlaces><com.zenlavio.ms.server.discovery.DiscoveryConfiguration_-PlaceDescriptor><addresses>127.0.0.1</addresses>"
				+ "<port>" + collector.getLocalPort() + "</port><enabled>true</enabled></com.zenlavio.ms.server.discovery.DiscoveryConfiguration_-PlaceDescriptor>"
				+ "</discoveryPlaces><defaultDiscoveryPort>7561</defaultDiscoveryPort><timerInterval>1000</timerInterval>"
				+ "<automaticDiscoveryEnabled>true</automaticDiscoveryEnabled></com.zenlavio.ms.server.discovery.DiscoveryConfiguration>"
				+ "</object-stream>").getBytes(StandardCharsets.UTF_8));
		server = ms.start(Collections.<String>emptyList(), 120000);
	}

	@AfterClass
	public static void stopServer() {
		// The null checks keep a failed startup from being hidden behind a NullPointerException
		// here.
		if (server != null) server.stop();
		if (collector != null) collector.close();
	}

	/**
	 * Shortcut for the admin user on the class server.
	 */
	private static ChildJvm console(String password, String... command) throws Exception {
		return console(rmiPort, "admin", password, command);
	}

	private static ChildJvm console(int port, String user, String password, String... command) throws Exception {
		// Six fixed slots come before the command; "stop all traces" gives nine arguments, with
		// the words at indexes 6 to 8.
		String[] args = new String[6 + command.length];
		args[0] = "-host";
		args[1] = "127.0.0.1";
		args[2] = "-port";
		args[3] = String.valueOf(port);
		args[4] = "-AUsername=" + user;
		args[5] = "-APassword=" + password;
		System.arraycopy(command, 0, args, 6, command.length);
		// Each console gets its own new folder and runs headless, so no window is opened.
		ChildJvm c = new ChildJvm(tmp.newFolder(), Collections.singletonList("-Djava.awt.headless=true"),
				CommandLineConsole.class.getName(), args);
		// Waits for the child to end, so its output is complete when callers read it.
		c.waitFor(120000);
		return c;
	}

	@Test
	public void stopAllTraces() throws Exception {
		ChildJvm c = console("s3cret", "stop", "all", "traces");
		assertTrue(c.output(), c.output().contains("Stopped all traces."));
		// The process has already ended, so this short wait only returns its exit code, which must
		// be 0.
		assertEquals(c.output(), 0, c.waitFor(1000));
	}

	/** Takes the live model through the subscription ConsoleMain holds, then saves on the MS. */
	@Test
	public void takeSnapshotNow() throws Exception {
		ChildJvm c = console("s3cret", "take", "snapshot", "now");
		assertTrue(c.output(), c.output().contains("Took snapshot of"));
		assertEquals(c.output(), 0, c.waitFor(1000));
	}

	@Test
	public void wrongPasswordEndsWithoutCommand() throws Exception {
		ChildJvm c = console("wrong", "stop", "all", "traces");
		assertTrue(c.output(), !c.output().contains("Stopped all traces."));
		// A failed login must end the console with exit code 1 and without running the command.
		assertEquals(c.output(), 1, c.waitFor(1000));
	}

	/**
	 * An MS whose config/jaas.config holds the FFLdapLoginModule example of the repository's one,
	 * pointed at an in-memory directory: a member of cn=admins is admin, of cn=users a user, of
	 * neither refused. The same module without its admin filter makes no one admin.
	 */
	@Test
	public void ldapLoginByGroup() throws Exception {
		InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		dirConfig.setSchema(null); // memberOf given directly, as OpenLDAP's memberof overlay shows it
		// Port 0 lets the directory take a free loopback port, which is read back below with
		// getListenPort.
		dirConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer dir = new InMemoryDirectoryServer(dirConfig);
		dir.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		dir.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// Each user is a member of exactly one group; carol's guests group matches neither the
		// admin nor the user group.
		for (String[] u : new String[][] { { "alice", "admins" }, { "bob", "users" }, { "carol", "guests" } }) {
			dir.add("dn: uid=" + u[0] + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + u[0], "cn: " + u[0],
					"sn: " + u[0], "userPassword: pw-" + u[0], "memberOf: cn=" + u[1] + ",ou=groups,dc=example,dc=com");
		}
		dir.startListening();
		// A relative path resolves against the working directory, so the test must run from the
		// project root.
		String example = new String(Files.readAllBytes(new File("config/jaas.config").toPath()), StandardCharsets.UTF_8);
		int start = example.indexOf("com.zenlavio.ms.auth.FFLdapLoginModule");
		// Cuts from the module's class name through the first semicolon after it, removes a space
		// and asterisk that follow each line break, and points the URL at the in-memory directory.
		String module = example.substring(start, example.indexOf(";", start) + 1).replace("\n *", "\n")
				.replace("localhost:389", "127.0.0.1:" + dir.getListenPort());
		TestServer ms = new TestServer(tmp.newFolder("ldap"), TestServer.LOG_TO_STDOUT);
		// Wraps the module in a FactFinder entry, the only entry the written file holds.
		Files.write(new File(ms.config, "jaas.config").toPath(), ("FactFinder {\n" + module + "\n};\n").getBytes(StandardCharsets.UTF_8));
		// Opens the JDK's com.sun.security.auth.module package to classpath code in the server
		// JVM.
		ChildJvm ldapServer = ms.start(Collections.singletonList("--add-opens=jdk.security.auth/com.sun.security.auth.module=ALL-UNNAMED"), 120000);
		try {
			ChildJvm c = console(ms.rmiPort, "alice", "pw-alice", "reload", "display", "rules");
			assertTrue(c.output(), c.output().contains("Display Rules configuration"));
			c = console(ms.rmiPort, "bob", "pw-bob", "reload", "display", "rules");
			assertTrue(c.output(), c.output().contains("That command requires admin privilege."));
			c = console(ms.rmiPort, "carol", "pw-carol", "reload", "display", "rules");
			assertTrue(c.output(), c.output().contains("User carol authenticated, but is not a FactFinder user or admin."));
			// A wrong password for an admin ends with exit code 1, the same as a failed login on
			// the class server.
			c = console(ms.rmiPort, "alice", "wrong", "reload", "display", "rules");
			assertEquals(c.output(), 1, c.waitFor(1000));
			TestServer noAdmin = new TestServer(tmp.newFolder("ldap-no-admin-filter"), TestServer.LOG_TO_STDOUT);
			// The regex removes every line that sets zenlavio.adminFilter, together with the line
			// break and indentation before it, and leaves the rest of the module unchanged.
			Files.write(new File(noAdmin.config, "jaas.config").toPath(), ("FactFinder {\n"
					+ module.replaceAll("\n\\s*zenlavio\\.adminFilter=[^\n]*", "") + "\n};\n").getBytes(StandardCharsets.UTF_8));
			ChildJvm noAdminServer = noAdmin.start(Collections.singletonList("--add-opens=jdk.security.auth/com.sun.security.auth.module=ALL-UNNAMED"), 120000);
			try {
				c = console(noAdmin.rmiPort, "bob", "pw-bob", "reload", "display", "rules");
				assertTrue(c.output(), c.output().contains("That command requires admin privilege."));
			} finally {
				noAdminServer.stop();
			}
		} finally {
			ldapServer.stop();
			// Shuts down the directory after the server that used it has stopped.
			dir.shutDown(true);
		}
	}

	/** Whether a discovery ping reaches the socket within the time. */
	private static boolean pinged(DatagramSocket socket, int timeoutMs) throws Exception {
		// One packet of up to 1024 bytes counts as a ping, whatever it holds; a timeout means no
		// ping.
		socket.setSoTimeout(timeoutMs);
		try {
			socket.receive(new DatagramPacket(new byte[1024], 1024));
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	/** The server goes on pinging every enabled place after a rule is added and after one is removed. */
	@Test
	public void discoveryPingsGoOnAfterRuleChanges() throws Exception {
		// A second loopback socket is the target of the rule that this test adds and then removes.
		DatagramSocket added = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			String port = String.valueOf(added.getLocalPort());
			ChildJvm add = console("s3cret", "add", "discovery", "rule", "127.0.0.1", "with", "port", port);
			assertTrue(add.output(), add.output().contains("Added discovery rule"));
			assertTrue("no ping at the added rule\n" + server.output(), pinged(added, 10000));
			ChildJvm remove = console("s3cret", "remove", "discovery", "rule", "127.0.0.1", "with", "port", port);
			assertTrue(remove.output(), remove.output().contains("Removed discovery rule"));
			// pings sent before the reload are dropped
			Thread.sleep(3000);
			// Drains the pings already queued, with a short timeout, until the socket stays quiet,
			// so that only a ping sent after the reload can pass the next check.
			while (pinged(collector, 100)) {
			}
			// Proves that removing one rule did not stop pings to the place the server started
			// with.
			assertTrue("no ping at the first rule after a removal\n" + server.output(), pinged(collector, 10000));
		} finally {
			added.close();
		}
	}
}
