package com.zenlavio.ms.server;

import static org.junit.Assert.fail;

import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.ms.server.demo.DemoTool;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: the working folder of a Management Server run by ServerTestMain in a ChildJvm:
 * config/FactFinderMS.properties on free collector and RMI ports, config/Users.xml and the bundled
 * RMI key store handed to the server JVM as its SSL key store; and DemoTool feeding it.
 */
public class TestServer {
	/** log4j lines that send the server's INFO log to its stdout. */
	public static final String LOG_TO_STDOUT = "log4j.rootLogger=INFO, stdout\n"
			+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n";

	public final File dir;
	public final File config;
	public final File keyStore;
	public final int collectorPort;
	public final int rmiPort;
	private final UsersConfiguration users = new UsersConfiguration();
	private ChildJvm jvm;

	/** Writes config/FactFinderMS.properties (ports, no default key store, no licence gleaning, then the lines given) and the key store. */
	public TestServer(File dir, String properties) throws Exception {
		this.dir = dir;
		config = new File(dir, "config");
		config.mkdirs();
		collectorPort = ChildJvm.freePort();
		rmiPort = ChildJvm.freePort();
		String props = "zenlavio.factfinder.server.port=" + collectorPort + "\n"
				+ "zenlavio.factfinder.ms.port=" + rmiPort + "\n"
				+ "zenlavio.factfinder.rmi.useDefaultKeyStore=false\n"
				+ "zenlavio.factfinder.ms.licensegleaner.intervalseconds=0\n" + properties;
		Files.write(new File(config, "FactFinderMS.properties").toPath(), props.getBytes(StandardCharsets.ISO_8859_1));
		keyStore = new File(dir, "rmikeystore.jks");
		IOUtils.copyToFileFromStream(TestServer.class.getResourceAsStream("/com/zenlavio/ms/server/resource/rmikeystore.jks"), keyStore);
	}

	/** Adds a user to config/Users.xml. */
	public TestServer user(String name, String password, boolean admin) throws Exception {
		users.addUser(name, password, admin);
		IOUtils.serializeToFile(users, new File(config, "Users.xml"));
		return this;
	}

	/** The JVM flags given, then the ones naming the key store. */
	public List<String> flags(List<String> flags) {
		List<String> all = new ArrayList<String>(flags);
		all.addAll(Arrays.asList("-Djavax.net.ssl.keyStore=" + keyStore.getAbsolutePath(), "-Djavax.net.ssl.keyStorePassword=changeit"));
		return all;
	}

	/** Starts ServerTestMain in the folder and fails unless it prints SERVER STARTED within the time. */
	public ChildJvm start(List<String> flags, long timeoutMs) throws Exception {
		jvm = new ChildJvm(dir, flags(flags), ServerTestMain.class.getName());
		if (!jvm.awaitLine("SERVER STARTED", timeoutMs)) {
			jvm.stop();
			fail("server did not start:\n" + jvm.output());
		}
		return jvm;
	}

	public void stop() {
		if (jvm != null) jvm.stop();
	}

	/** DemoTool playing demo/example-demo.xml to a collector port, in its own JVM and folder. */
	public static ChildJvm demo(File workDir, List<String> flags, int collectorPort) throws Exception {
		return new ChildJvm(workDir, flags, DemoTool.class.getName(),
				"-host", "127.0.0.1", "-port", String.valueOf(collectorPort), new File("demo/example-demo.xml").getAbsolutePath());
	}
}
