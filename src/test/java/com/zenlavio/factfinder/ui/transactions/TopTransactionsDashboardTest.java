package com.zenlavio.factfinder.ui.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Top Transactions dashboard job: a Management Server started with a licence object and fed by
 * DemoTool (in its own JVM and working folder, see TopTransactionsTestMain); the dashboard's
 * computation lists the demo's transactions by the chosen metric, highest first, cut at N, and
 * leaves out blacklisted transactions.
 */
public class TopTransactionsDashboardTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String output;

	@BeforeClass
	public static void runDashboard() throws Exception {
		TestServer ms = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.enabled=false\n"
				+ "log4j.rootLogger=WARN, stdout\n"
				+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n");
		ChildJvm child = new ChildJvm(ms.dir, ms.flags(Arrays.asList("-Djava.awt.headless=true")),
				TopTransactionsTestMain.class.getName(), new File("demo/example-demo.xml").getAbsolutePath());
		boolean done = child.awaitLine("DONE", 120000);
		child.waitFor(20000);
		output = child.output();
		assertTrue("dashboard run did not finish:\n" + output, done);
	}

	@Test
	public void listsTheDemoTransactionsByEachMetricHighestFirst() {
		for (String metric : new String[] {"AverageResponseTime/10", "Load/10"}) {
			assertEquals(output, "5", value("TOTAL " + metric + " "));
			List<String[]> rows = rows(metric);
			// 3 served and 2 sent transactions compete for the same places
			assertEquals(output, 5, rows.size());
			for (int i = 1; i < rows.size(); i++) {
				assertTrue(metric + " not sorted:\n" + output,
						Double.parseDouble(rows.get(i - 1)[0]) >= Double.parseDouble(rows.get(i)[0]));
			}
			assertTrue(output, names(rows).contains("GET /shop/cart"));
		}
	}

	@Test
	public void topNCutsAndBlacklistLeavesTransactionsOut() {
		List<String[]> top2 = rows("AverageResponseTime/2");
		assertEquals(output, 2, top2.size());
		assertEquals(rows("AverageResponseTime/10").get(0)[1], top2.get(0)[1]);

		// the two "SELECT * FROM CART WHERE ID=?" rollups (sent and served) are neither listed nor counted
		List<String[]> filtered = rows("AverageResponseTime/10/blacklist");
		assertEquals(output, 3, filtered.size());
		assertEquals(output, "3", value("TOTAL AverageResponseTime/10/blacklist "));
		for (String name : names(filtered)) {
			assertTrue(name, !name.contains("CART WHERE"));
		}
	}

	private static String value(String prefix) {
		for (String line : output.split("\n")) {
			if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
		}
		return null;
	}

	/** Rows of one listing: [score, transaction name]. */
	private static List<String[]> rows(String label) {
		List<String[]> rows = new ArrayList<String[]>();
		String prefix = "ROW " + label + " ";
		for (String line : output.split("\n")) {
			if (line.startsWith(prefix)) {
				String rest = line.substring(prefix.length());
				int sp = rest.indexOf(' ');
				rows.add(new String[] {rest.substring(0, sp), rest.substring(sp + 1)});
			}
		}
		return rows;
	}

	private static List<String> names(List<String[]> rows) {
		List<String> names = new ArrayList<String>();
		for (String[] r : rows) names.add(r[1]);
		return names;
	}
}
