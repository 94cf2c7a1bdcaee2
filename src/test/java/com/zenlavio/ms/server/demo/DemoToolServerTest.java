package com.zenlavio.ms.server.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;
import com.zenlavio.ms.server.ServerTest;
import com.zenlavio.ms.vmmap.VMMapEncryption;
import com.zenlavio.util.IOUtils;

import java.io.File;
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
 * The demo job: a management server started behind the licence check (ServerTestMain, own JVM and
 * working folder, free ports), DemoTool (a child process, as a user runs it) feeding it the example
 * spec; the live model then holds the demo's machines, processes and links, and Enter toggles the
 * problem mode. The server's config/VMwareConfiguration.xml points at the stand-in vCenter
 * (stubs com.vmware.vim25.StandInVCenter), whose inventory puts web01 and app01 on esx01: the
 * server's VMware integration gives those machines their VM host and VM metrics, and
 * verifyVMwareConfiguration answers an admin over RMI.
 */
public class DemoToolServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String VCENTER = "https://127.0.0.1/sdk";
	private static ChildJvm server;
	private static ChildJvm demo;
	private static int rmiPort;

	@BeforeClass
	public static void startServerAndDemo() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), ServerTest.LOG);
		rmiPort = ms.rmiPort;
		ms.user("admin", "s3cret", true);
		IOUtils.serializeToFile(new VMwareConfiguration(VCENTER, "vcadmin", VMMapEncryption.getCipherText("s3cret")),
				new File(ms.config, "VMwareConfiguration.xml"));
		String inventory = new File(DemoToolServerTest.class.getResource("vcenter-inventory.properties").toURI()).getPath();

		List<String> jvmArgs = new ArrayList<String>(ChildJvm.JAVA17_FLAGS);
		jvmArgs.add("-Dvim25.standin.inventory=" + inventory);
		server = ms.start(jvmArgs, 120000);
		demo = TestServer.demo(tmp.newFolder("demo"), ChildJvm.JAVA17_FLAGS, ms.collectorPort);

		// VMMap reports only VMs of machines already in the model, so its start-up delay is cut
		// short once the demo's machines are there.
		awaitModel("web01 processes=[httpd]", "app01 processes=[java]", "db01 processes=[oracle]");
		server.send("vmware now");
	}

	@AfterClass
	public static void stop() {
		if (demo != null) demo.stop();
		if (server != null) server.stop();
	}

	/** Asks the server for its model until each machine line starts with one of the texts; returns machine lines by name. */
	private static Map<String, String> awaitModel(String... texts) throws Exception {
		Map<String, String> machines = new HashMap<String, String>();
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			server.send("model");
			List<String> lines = server.linesUntil("model end", 10000);
			assertNotNull(server.output(), lines);
			machines.clear();
			for (String line : lines) {
				if (line.startsWith("model machine=")) {
					String m = line.substring("model machine=".length());
					machines.put(m.substring(0, m.indexOf(' ')), m);
				}
			}
			boolean all = true;
			for (String text : texts) {
				String m = machines.get(text.substring(0, text.indexOf(' ')));
				all &= m != null && m.startsWith(text);
			}
			if (all) return machines;
			Thread.sleep(500);
		}
		throw new AssertionError("model " + machines + "\n" + demo.output() + server.output());
	}

	@Test
	public void demoMachinesProcessesAndLinksReachTheLiveModelAndEnterTogglesProblemMode() throws Exception {
		awaitModel("web01 processes=[httpd] links=[app01]", "app01 processes=[java] links=[db01]", "db01 processes=[oracle]");
		assertTrue(demo.output(), demo.output().contains("DemoTool is running in good mode"));
		demo.send("");
		assertTrue(demo.output(), demo.awaitLine("DemoTool is running in problem mode", 10000));
	}

	@Test
	public void vCenterInventoryAndVmMetricsReachTheDemoMachines() throws Exception {
		// DC1 and the CPU figures come from the stand-in's inventory (the demo's own VMware tree
		// names DemoDC, and its VM CPU stays within 10-30 % or 85-99 %)
		Map<String, String> model = awaitModel("web01 processes=[httpd] links=[app01] vmhost=esx01 datacenter=DC1 vmcpu=77",
				"app01 processes=[java] links=[db01] vmhost=esx01 datacenter=DC1");
		assertTrue(model.get("db01"), model.get("db01").contains("vmhost=null"));
	}

	@Test
	public void verifyVMwareConfigurationAcceptsTheVCentersLoginAndGivesTheReasonForAWrongOne() throws Exception {
		ChildJvm c = new ChildJvm(tmp.newFolder(), ChildJvm.JAVA17_FLAGS, "com.zenlavio.ms.rmi.RmiClientTestMain",
				"localhost", String.valueOf(rmiPort), "admin", "s3cret", VCENTER, "vcadmin:s3cret", "vcadmin:wrong", "root:s3cret");
		assertEquals(c.output(), 0, c.waitFor(60000));
		String out = c.output();
		assertTrue(out, out.contains("vmware vcadmin:s3cret=ok"));
		assertTrue(out, out.contains("vmware vcadmin:wrong=The username or password is invalid."));
		assertTrue(out, out.contains("vmware root:s3cret=The username or password is invalid."));
	}
}
