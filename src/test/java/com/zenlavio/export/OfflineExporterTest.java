/*
 * Checks that OfflineExporter turns a stored .ndat recording into rows of a PostgreSQL database.
 * connectAndLoadSchema opens the database named by the system properties and runs the exporter's
 * schema resource. The test then empties the metric and field tables and builds a working
 * directory holding the copied configuration, an ExportConfiguration.xml naming the same database,
 * and the recording under data/. It runs the exporter through ToolRunner and counts joined rows
 * for web01's CPU field, closing the connection in finally whatever the outcome.
 */
package com.zenlavio.export;

import com.zenlavio.ms.storage.ToolRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * OfflineExporter exports a stored .ndat (written by the server while DemoTool fed it) into
 * PostgreSQL. Database from -Dexport.test.jdbcUrl/-Dexport.test.user/-Dexport.test.password
 * (defaults: jdbc:postgresql://localhost:5432/ffexport, ffexport/ffexport); skipped only when it
 * cannot connect.
 */
public class OfflineExporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String Url = System.getProperty("export.test.jdbcUrl", "jdbc:postgresql://localhost:5432/ffexport");
    static final String User = System.getProperty("export.test.user", "ffexport");
    static final String Password = System.getProperty("export.test.password", "ffexport");

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again: a&<b becomes a&amp;&lt;b. Quotes are escaped because the user and password
     * sit in double-quoted attributes.
     */
    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Connects to the test database (skips the test when there is none) and loads the schema file. */
    static Connection connectAndLoadSchema() throws Exception {
        Connection db;
        try {
            db = DriverManager.getConnection(Url, User, Password);
        } catch (SQLException e) {
            // assumeNoException throws because e is non-null, so JUnit marks the test skipped
            // instead of failed and the return below is never reached.
            Assume.assumeNoException("no database at " + Url, e);
            return null;
        }
        String schema;
        try (InputStream in = OfflineExporter.class.getResourceAsStream("postgresql-schema.sql")) {
            // Only lines that start with -- are removed, so a semicolon inside such a comment
            // cannot split a statement below.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        try (Statement s = db.createStatement()) {
            for (String statement : schema.split(";")) {
                // Pieces holding only whitespace, such as the text after the last semicolon, are
                // not sent to the database.
                if (!statement.trim().isEmpty()) s.execute(statement);
            }
        }
        return db;
    }

    /** config/ExportConfiguration.xml naming the test database, with more elements (MS, filters) inserted. */
    static void writeExportConfiguration(File work, String more) throws Exception {
        new File(work, "config").mkdirs();
        Files.write(new File(work, "config/ExportConfiguration.xml").toPath(), (
                "<object-stream>\n  <com.zenlavio.export.ExportConfiguration>\n"
                + "    <granularityInMinutes>1</granularityInMinutes>\n"
                + "    <jdbcUrl>" + xml(Url) + "</jdbcUrl>\n"
                + "    <jdbcAuthentication>\n"
                + "      <property name=\"user\" value=\"" + xml(User) + "\"/>\n"
                + "      <property name=\"password\" value=\"" + xml(Password) + "\"/>\n"
                + "    </jdbcAuthentication>\n" + more
                + "  </com.zenlavio.export.ExportConfiguration>\n</object-stream>\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void exportsMetricsOfAStoredFileIntoTheDatabase() throws Exception {
        Connection db = connectAndLoadSchema();
        try (Statement s = db.createStatement()) {
            // field_tbl goes first since its rows refer to metric_tbl by metric_id; clearing both
            // keeps rows from earlier runs from satisfying the count below.
            s.execute("DELETE FROM field_tbl");
            s.execute("DELETE FROM metric_tbl");

            File work = tmp.getRoot();
            ToolRunner.copyConfig(work);
            writeExportConfiguration(work, "");
            File data = new File(work, "data");
            data.mkdirs();
            try (InputStream in = OfflineExporterTest.class.getResourceAsStream("export.ndat")) {
                Files.copy(in, new File(data, ToolRunner.DemoFileStart + ".ndat").toPath());
            }

            // The argument names the data directory filled with the recording above.
            ToolRunner.run(work, OfflineExporter.class, "data");

            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM metric_tbl m JOIN field_tbl f ON f.metric_id = m.metric_id"
                    + " WHERE m.machine = 'web01' AND m.metric_category = 'OsResource' AND f.field_name = 'Cpu'")) {
                rs.next();
                assertTrue("web01 CPU rows exported", rs.getInt(1) > 0);
            }
        } finally {
            db.close();
        }
    }
}
