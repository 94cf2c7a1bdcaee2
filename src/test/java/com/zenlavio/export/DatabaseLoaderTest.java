/*
 * Both tests start by deleting the export tables' rows, so the counts see only what this run
 * writes. The first runs a management server, a demo feeder and DatabaseLoader as child JVMs; it
 * waits for the loader's log lines, checks the exported rows, then kills the loader's emitter
 * connection and polls for a second walk. The second inserts live rows by hand through live(),
 * runs SqlUpdater twice and checks the historical and live tables. count() reads one number from a
 * query, and write() saves text files.
 */
package com.zenlavio.export;

import com.zenlavio.ms.server.ChildJvm;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The continuous export: DatabaseLoader (own JVM) logs in to a Management Server started with a
 * licence object (own JVM) and fed by DemoTool (own JVM), and writes each minute's metrics into
 * PostgreSQL; and the schema's functions SqlUpdater runs after each walk. Database as in
 * OfflineExporterTest; skipped only when it cannot connect.
 */
public class DatabaseLoaderTest {
    /**
     * Fresh folders for the server, demo and loader working files, removed by JUnit after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Given to every child JVM: the add-opens flags allow reflection into java.lang, java.util and
     * java.net from unnamed modules, and headless mode lets AWT run without a display.
     */
    private static final List<String> JvmFlags = Arrays.asList("--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.net=ALL-UNNAMED",
            "-Djava.awt.headless=true");

    /**
     * Creates missing parent folders first; ISO-8859-1 is also the charset the config is read back
     * with, so a read, replace and write keeps all other bytes as they were.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Callers pass only count(*) or aggregate queries, which return exactly one row, so the single
     * next() lands on it.
     */
    private static int count(Statement s, String sql) throws Exception {
        try (ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * The first walk ends a minute after the first whole minute the loader sees. The database then drops the
     * loader's connection: the next walk's batch fails at its commit, and the loader reconnects and still exports
     * it, so the first two walks stored are a minute apart. Takes 2.5-3.5 minutes.
     */
    @Test(timeout = 360000)
    public void exportsTheLiveDemoModelEachMinute() throws Exception {
        Connection db = OfflineExporterTest.connectAndLoadSchema();
        ChildJvm server = null, demo = null, loader = null;
        try (Statement s = db.createStatement()) {
            s.execute("DELETE FROM field_tbl");
            s.execute("DELETE FROM metric_tbl");
            s.execute("DELETE FROM export_metadata_tbl");

            // The user exporter/s3cret created here is the login the loader's configuration gives
            // below.
            TestServer ms = new TestServer(tmp.newFolder("ms"), "zenlavio.factfinder.webserver.enabled=false\n"
                    + "zenlavio.support.udr=off\nzenlavio.support.updates=off\n").user("exporter", "s3cret", true);
            // Read before the start so it can go into the loader's msPort element.
            int rmiPort = ms.rmiPort;
            server = ms.start(JvmFlags, 120000);
            // The demo sends its metrics to the server's collector port, which gives the loader
            // data to walk.
            demo = TestServer.demo(tmp.newFolder("demo"), Collections.<String>emptyList(), ms.collectorPort);

            File work = tmp.newFolder("loader");
            // db01's metrics are filtered out of the export.
            OfflineExporterTest.writeExportConfiguration(work, "    <msHostOrIp>127.0.0.1</msHostOrIp>\n"
                    + "    <msPort>" + rmiPort + "</msPort>\n"
                    + "    <msAuthentication>\n"
                    + "      <property name=\"Username\" value=\"exporter\"/>\n"
                    + "      <property name=\"Password\" value=\"s3cret\"/>\n"
                    + "    </msAuthentication>\n"
                    + "    <exportFilters>\n      <com.zenlavio.export.ExportFilter>\n"
                    + "        <columnName>Machine</columnName><pattern>db01</pattern><matchingType>Exact</matchingType>\n"
                    + "      </com.zenlavio.export.ExportFilter>\n    </exportFilters>\n");
            // names the loader's connections, so that only they are dropped
            File config = new File(work, "config/ExportConfiguration.xml");
            // A URL that already has a query string gets "&ApplicationName=DatabaseLoaderTest",
            // one without gets "?ApplicationName=DatabaseLoaderTest"; the name lets the query
            // below single out these connections.
            String url = OfflineExporterTest.Url + (OfflineExporterTest.Url.contains("?") ? "&" : "?") + "ApplicationName=DatabaseLoaderTest";
            // Replaces the URL in the form OfflineExporterTest.xml gives it, the form it has in
            // the written file, with the named URL.
            write(config, new String(Files.readAllBytes(config.toPath()), StandardCharsets.ISO_8859_1)
                    .replace(OfflineExporterTest.xml(OfflineExporterTest.Url), OfflineExporterTest.xml(url)));
            // A console appender sends the loader's log to standard output, where the awaited
            // lines are looked for.
            write(new File(work, "config/FactFinderDBLoader.properties"), "log4j.rootLogger=INFO, stdout\n"
                    + "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
                    + "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n");
            loader = new ChildJvm(work, JvmFlags, DatabaseLoader.class.getName());
            // Each failed wait prints the loader's whole output; 180 seconds covers the wait for a
            // whole minute plus the minute the walk spans.
            assertTrue("no walk exported:\n" + loader.output(), loader.awaitLine("END of walk sentinel", 180000));
            assertTrue("updater failed:\n" + loader.output(), loader.awaitLine("Finished SqlUpdater", 20000));

            // Exactly one walk so far, at 60-second granularity, before the connection is dropped.
            assertEquals(1, count(s, "SELECT count(*) FROM export_metadata_tbl WHERE granularity = 60"));
            // The join keeps fields of metrics whose end time matches a stored walk, so exactly
            // one Cpu field with data for web01 was written in that walk.
            assertEquals(loader.output(), 1, count(s, "SELECT count(*) FROM metric_tbl m JOIN field_tbl f ON f.metric_id = m.metric_id"
                    + " JOIN export_metadata_tbl w ON w.end_time = m.end_time WHERE m.machine = 'web01'"
                    + " AND m.metric_category = 'OsResource' AND f.field_name = 'Cpu' AND f.field_count > 0"));
            assertTrue(count(s, "SELECT count(*) FROM metric_tbl WHERE machine = 'app01'") > 0);
            // The Exact filter on Machine keeps db01 out entirely, while app01 still gets through.
            assertEquals(0, count(s, "SELECT count(*) FROM metric_tbl WHERE machine = 'db01'"));

            // the emitter's connection, not the updater's
            s.executeQuery("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE application_name = 'DatabaseLoaderTest'"
                    + " AND query NOT LIKE '%live_data%'").close();
            // Polls once a second for up to 150 seconds; the loop ends quietly on timeout and the
            // assertion below reports the outcome.
            long deadline = System.currentTimeMillis() + 150000;
            while (count(s, "SELECT count(*) FROM export_metadata_tbl") < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            // Compares the two earliest walks; if the batch whose commit failed had been lost,
            // they would be 120 seconds apart instead of 60.
            assertEquals(loader.output(), 60, count(s, "SELECT EXTRACT(EPOCH FROM max(end_time) - min(end_time))::int FROM"
                    + " (SELECT end_time FROM export_metadata_tbl ORDER BY end_time LIMIT 2) w"));
        } finally {
            // Stops each child only if it was started, in reverse order of starting, and closes
            // the database even when an assertion failed.
            if (loader != null) loader.stop();
            if (demo != null) demo.stop();
            if (server != null) server.stop();
            db.close();
        }
    }

    /**
     * Inserts one web01 OsResource metric and a Cpu field with count 4, sum cpu*4 and max cpu, so
     * cpu 30 gives 4, 120 and 30.
     */
    private static void live(Connection db, long id, String endTime, double cpu) throws Exception {
        try (PreparedStatement m = db.prepareStatement("INSERT INTO metric_tbl (metric_id, end_time, metric_type, metric_category, machine)"
                + " VALUES (?, ?, 'Machine', 'OsResource', ?)");
             PreparedStatement f = db.prepareStatement("INSERT INTO field_tbl VALUES (?, 'Cpu', 4, ?, ?)")) {
            m.setLong(1, id);
            m.setTimestamp(2, Timestamp.valueOf(endTime));
            m.setString(3, "web01");
            m.executeUpdate();
            f.setLong(1, id);
            f.setDouble(2, cpu * 4);
            f.setDouble(3, cpu);
            f.executeUpdate();
        }
    }

    /**
     * update() leaves the work to the executor in SqlUpdater's private field named thread; the
     * helper then submits an empty task and blocks until it has run.
     */
    private static void runUpdater(SqlUpdater updater) throws Exception {
        updater.update();
        // Read by reflection, so renaming that field breaks this helper at run time.
        Field thread = SqlUpdater.class.getDeclaredField("thread");
        thread.setAccessible(true);
        ((ExecutorService) thread.get(updater)).submit(() -> { }).get(); // waits for the update
    }

    /**
     * update_historical_data() rolls the live rows of each hour the newest walk has completed into
     * one historical row per metric and field, once; age_out_live_data() then drops live rows older
     * than a day before that walk.
     */
    @Test
    public void updaterRollsCompletedHoursIntoHistoryAndAgesOutOldLiveRows() throws Exception {
        GlobalsConfig.markHeadless();
        Connection db = OfflineExporterTest.connectAndLoadSchema();
        try (Statement s = db.createStatement()) {
            // historical_tbl is cleared here too, so the rows read below come from these two
            // updater runs only.
            for (String t : new String[] { "field_tbl", "metric_tbl", "export_metadata_tbl", "historical_tbl" }) {
                s.execute("DELETE FROM " + t);
            }
            // Rows 1 and 2 fall in the hour ending at the full hour of the walk below, which that
            // walk has completed.
            live(db, 1, "2026-03-01 09:30:00", 10);
            live(db, 2, "2026-03-01 10:00:00", 30);
            live(db, 3, "2026-03-01 10:05:00", 50); // hour not yet complete
            live(db, 4, "2026-02-27 10:00:00", 70); // over a day old
            // Walk 5 ends five minutes into the next hour, so that hour is not complete; its
            // granularity is 60.
            try (PreparedStatement w = db.prepareStatement("INSERT INTO export_metadata_tbl VALUES (?, ?, 60)")) {
                w.setLong(1, 5);
                w.setTimestamp(2, Timestamp.valueOf("2026-03-01 10:05:00"));
                w.executeUpdate();
            }
            Properties auth = new Properties();
            auth.setProperty("user", OfflineExporterTest.User);
            auth.setProperty("password", OfflineExporterTest.Password);
            SqlUpdater updater = new SqlUpdater(new ExportConfiguration(1, OfflineExporterTest.Url, auth, null, 0, null, null));
            runUpdater(updater);
            // A second run over unchanged data must add no further historical rows, which the
            // count of rows read below checks.
            runUpdater(updater); // nothing new to roll up

            try (ResultSet rs = s.executeQuery("SELECT end_time, machine, field_count, field_sum, field_max FROM historical_tbl"
                    + " WHERE field_name = 'Cpu' ORDER BY end_time")) {
                assertTrue(rs.next());
                // Row 4, over a day older than the walk, still got its own historical row before
                // it was dropped from the live table.
                assertEquals(Timestamp.valueOf("2026-02-27 10:00:00"), rs.getTimestamp(1));
                assertTrue(rs.next());
                assertEquals(Timestamp.valueOf("2026-03-01 10:00:00"), rs.getTimestamp(1));
                assertEquals("web01", rs.getString(2));
                // Rows 1 and 2 combine: count 4+4 = 8, sum 40+120 = 160, max of 10 and 30 = 30;
                // row 3 stays out.
                assertEquals(8, rs.getInt(3));
                assertEquals(160.0, rs.getDouble(4), 0.0);
                assertEquals(30.0, rs.getDouble(5), 0.0);
                assertTrue("the hour ending 11:00 is not complete", !rs.next());
            }
            // Rows 1, 2 and 3 remain; only row 4 is older than a day before the walk.
            assertEquals(3, count(s, "SELECT count(*) FROM metric_tbl"));
            assertEquals("aged out", 0, count(s, "SELECT count(*) FROM metric_tbl WHERE metric_id = 4"));
            // Row 4's field row is gone as well, leaving one field per remaining metric.
            assertEquals(3, count(s, "SELECT count(*) FROM field_tbl"));
        } finally {
            db.close();
        }
    }
}
