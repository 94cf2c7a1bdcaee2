/*
 * Starts a Server in-process under a trial licence built here and launches DemoTool as a separate
 * java process aimed at that server's port. It then polls the live model graph until five
 * transactions have response times. Next it runs the dashboard's top-N computation on the Swing
 * event thread for each metric, cut and blacklist the test checks. print writes the result lines
 * while rows only serves the readiness poll, and both build a fresh TransactionRollupAnalyzer each
 * time.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.appcenter.TransactionRollupAnalyzer;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.server.demo.DemoTool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Test support, run in its own JVM (working directory = a test folder with config/): a Server started
 * with a licence object built here, fed by DemoTool (args[0] = spec file), then the Top Transactions
 * dashboard's computation (as TopTransactionsDashboardTab.refreshUI does it) over the live model for
 * each metric the dashboard offers. Prints "TOTAL <metric> <n>" and "ROW <metric> <score> <transaction>"
 * lines, then "DONE".
 */
public class TopTransactionsTestMain {
	/**
	 * Passed both to getTopNFinder and to getScalar, so the ranking and the printed score use the
	 * same interval.
	 */
	private static final int TICK_SECONDS = 40;

	public static void main(String[] args) throws Exception {
		GlobalsConfig.markHeadless();
		// Valid for 24 hours from now; checkValid throws if the licence is refused, which stops
		// the run before any server starts.
		License license = new License(LicenseType.FactFinderTrial, "Top tx test", "toptx-test", null,
				System.currentTimeMillis() + 24L * 3600 * 1000, null, "");
		license.checkValid();
		// data is resolved against the working directory, which is the test folder.
		Server server = new Server(license, new File("data"));
		// The static server field of MsMain is set by reflection, so code that reaches the server
		// through MsMain finds this instance; set takes null as its target because the field is
		// static.
		Field f = MsMain.class.getDeclaredField("server");
		f.setAccessible(true);
		f.set(null, server);
		server.start();

		// Same java binary and classpath as this JVM; the demo's output goes to demo.out and
		// demo.err so it never mixes with the TOTAL, ROW and DONE lines the dashboard test scans.
		java.lang.Process demo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DemoTool.class.getName(),
				"-host", "127.0.0.1", "-port", String.valueOf(server.getServerPort()), args[0])
				.redirectOutput(new File("demo.out")).redirectError(new File("demo.err")).start();
		try {
			// The graph is live: it fills while the demo's events arrive.
			final ModelGraph graph = server.getLiveModel().getModelGraph();
			// the demo's five transactions (3 served, 2 sent) with response times in the model
			long end = System.currentTimeMillis() + 90000;
			// N is 100 so the poll is not cut below five; after 90 seconds the loop gives up and
			// prints whatever is there, which lets the test's assertions fail instead of this
			// process hanging.
			while (System.currentTimeMillis() < end && rows(graph, MetricDisplayInformation.MetricType.AverageResponseTime, 100, null).size() < 5) {
				Thread.sleep(1000);
			}
			for (MetricDisplayInformation.MetricType type : new MetricDisplayInformation.MetricType[] {
					MetricDisplayInformation.MetricType.AverageResponseTime, MetricDisplayInformation.MetricType.Load }) {
				print(graph, type, 10, null);
			}
			// N of 2 is the cut the test compares against the first row of the N=10 listing.
			print(graph, MetricDisplayInformation.MetricType.AverageResponseTime, 2, null);
			// The test expects both rollups whose names contain "CART WHERE" to be dropped from
			// the rows and from the total.
			print(graph, MetricDisplayInformation.MetricType.AverageResponseTime, 10, Collections.singleton("CART WHERE"));
			Globals.RealSystemOut.println("DONE");
		} finally {
			// In finally, so the demo process is destroyed even when printing throws.
			demo.destroy();
		}
		// Ends the JVM while the started Server, which is never stopped here, may still have
		// threads running.
		System.exit(0);
	}

	/**
	 * Label example: Load with n 10 and no blacklist gives "Load/10"; AverageResponseTime with n
	 * 10 and a blacklist gives "AverageResponseTime/10/blacklist". invokeAndWait blocks main until
	 * every line of this listing is printed.
	 */
	private static void print(final ModelGraph graph, final MetricDisplayInformation.MetricType type, final int n, final Set<String> blacklist) throws Exception {
		final String label = type + "/" + n + (blacklist == null ? "" : "/blacklist");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TransactionRollupAnalyzer analyzer = new TransactionRollupAnalyzer();
				analyzer.addBlacklist(blacklist);
				List<RequestRollupMetric> top = analyzer.getTopNFinder(n, graph, all(), all(), type, null, TICK_SECONDS).getResult();
				Globals.RealSystemOut.println("TOTAL " + label + " " + analyzer.getTotalTransactionCount());
				for (RequestRollupMetric row : top) {
					MetricField score = row.getMetricField(type);
					Number value = ((AverageResponseTimeMetric) score.metric).getScalar(score.mdi, TICK_SECONDS);
					// The test splits what follows the label at the first space, so the score must
					// hold no space while the transaction name may.
					Globals.RealSystemOut.println("ROW " + label + " " + value + " " + row.getMetricsFinder().getName_PatternAndType());
				}
			}
		});
	}

	private static List<RequestRollupMetric> rows(final ModelGraph graph, final MetricDisplayInformation.MetricType type, final int n, final Set<String> blacklist) throws Exception {
		// A one-element array lets the anonymous Runnable hand the list back, since captured
		// locals must be final.
		final List<RequestRollupMetric>[] result = new List[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TransactionRollupAnalyzer analyzer = new TransactionRollupAnalyzer();
				analyzer.addBlacklist(blacklist);
				result[0] = analyzer.getTopNFinder(n, graph, all(), all(), type, null, TICK_SECONDS).getResult();
			}
		});
		return result[0];
	}

	/**
	 * A new mutable set on each call, so nothing the analyzer does to one set carries over to the
	 * next call.
	 */
	private static Set<String> all() {
		return new HashSet<String>(Collections.singleton("All"));
	}
}
