package com.zenlavio.ms.server.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.Server;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The demo job: a management server started behind the licence check, DemoTool (a child process,
 * as a user runs it) feeding it the example spec; the live model then holds the demo's machines,
 * processes, links and VMware host, and Enter toggles the problem mode.
 */
public class DemoToolServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void demoMachinesProcessesAndLinksReachTheLiveModel() throws Exception {
		License license = new License(LicenseType.FactFinderTrial, "DemoTool test", "demo-test", null,
				System.currentTimeMillis() + 24L * 3600 * 1000, null, "");
		license.checkValid();
		Server server = new Server(license, tmp.newFolder("data"));
		// MsMain.createServer keeps its server where the server's parts look it up
		// (MsMain.getServer()); it does so after scanning ./*.license, whose place the test's
		// checked License takes here.
		java.lang.reflect.Field held = MsMain.class.getDeclaredField("server");
		held.setAccessible(true);
		held.set(null, server);
		server.start();

		File out = tmp.newFile("demo.out");
		java.lang.Process demo = DemoSpecSchemaTest.startDemoTool(DemoSpecSchemaTest.EXAMPLE,
				server.getServerPort(), out, tmp.newFile("demo.err"));
		try {
			ModelGraph graph = server.getLiveModel().getModelGraph();
			Map<String, Machine> machines = new TreeMap<>();
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				machines = onEdt(graph);
				if (machines.keySet().containsAll(Set.of("web01", "app01", "db01")) && graph.getHostSystemMap().containsKey("esx01")
						&& !machines.get("web01").getOutCompositeLinks().isEmpty()) {
					break;
				}
				Thread.sleep(500);
			}
			assertTrue(machines.keySet().toString(), machines.keySet().containsAll(Set.of("web01", "app01", "db01")));
			assertEquals(Set.of("httpd"), processNames(machines.get("web01")));
			assertEquals(Set.of("java"), processNames(machines.get("app01")));
			assertEquals(Set.of("oracle"), processNames(machines.get("db01")));

			boolean webToApp = false;
			for (CompositeLink link : machines.get("web01").getOutCompositeLinks()) {
				webToApp |= link.getServerMachine() == machines.get("app01");
			}
			assertTrue("web01 -> app01 link", webToApp);

			// The VMware tree goes out before the collectors connect; its VMs join their machines
			// when the tree is sent again (every 4th tick, a minute later).
			assertNotNull("VMware host from the demo's VMware tree", graph.getHostSystemMap().get("esx01"));

			OutputStream enter = demo.getOutputStream();
			enter.write('\n');
			enter.flush();
			end = System.currentTimeMillis() + 10000;
			while (!read(out).contains("running in problem mode") && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(read(out), read(out).contains("DemoTool is running in good mode"));
			assertTrue(read(out), read(out).contains("DemoTool is running in problem mode"));
		} finally {
			demo.destroy();
			demo.waitFor(10, TimeUnit.SECONDS);
			server.halt();
		}
	}

	private static Map<String, Machine> onEdt(final ModelGraph graph) throws Exception {
		final Map<String, Machine> byName = new TreeMap<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Machine m : graph.getAllMachines()) {
				byName.put(m.getName(), m);
			}
		});
		return byName;
	}

	private static Set<String> processNames(Machine m) throws Exception {
		final Set<String> names = new TreeSet<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Process p : m.getAllProcesses()) {
				// A placeholder stands for the far end of a link the server has not matched yet.
				if (!p.isPlaceholderProcess()) {
					names.add(p.getExecutableName());
				}
			}
		});
		return names;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
