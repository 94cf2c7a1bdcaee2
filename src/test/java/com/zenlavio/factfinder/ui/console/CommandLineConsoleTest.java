package com.zenlavio.factfinder.ui.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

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
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ChildJvm server;
	private static int rmiPort;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), TestServer.LOG_TO_STDOUT).user("admin", "s3cret", true);
		rmiPort = ms.rmiPort;
		server = ms.start(Collections.<String>emptyList(), 120000);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	private static ChildJvm console(String password, String... command) throws Exception {
		String[] args = new String[6 + command.length];
		args[0] = "-host";
		args[1] = "127.0.0.1";
		args[2] = "-port";
		args[3] = String.valueOf(rmiPort);
		args[4] = "-AUsername=admin";
		args[5] = "-APassword=" + password;
		System.arraycopy(command, 0, args, 6, command.length);
		ChildJvm c = new ChildJvm(tmp.newFolder(), Collections.singletonList("-Djava.awt.headless=true"),
				CommandLineConsole.class.getName(), args);
		c.waitFor(120000);
		return c;
	}

	@Test
	public void stopAllTraces() throws Exception {
		ChildJvm c = console("s3cret", "stop", "all", "traces");
		assertTrue(c.output(), c.output().contains("Stopped all traces."));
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
		assertEquals(c.output(), 1, c.waitFor(1000));
	}
}
