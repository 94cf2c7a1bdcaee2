/*
 * Builds one storage folder for the whole class by copying the config and the demo .ndat into a
 * temporary work folder and converting it to .qdat with QdatConverter. CsvConverter and
 * AppCsvConverter then run against it through ToolRunner, with work as the working directory. The
 * tests share that folder and the Start/End window, so each one writes an output file with a
 * different name. The range and period tests call CsvConverter.doMain directly and expect a
 * UsageException.
 */
package com.zenlavio.ms.export;

import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.ToolRunner;
import com.zenlavio.ms.storage.query.QdatConverter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * CsvConverter and AppCsvConverter over a storage folder the server wrote (demo.ndat converted to
 * .qdat as the server does), and the time-range and period checks of the CSV command line.
 */
public class CsvConverterTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File work;
    /**
     * The start and end arguments have minute precision, so Start and End are whole minutes and
     * pass through this format exactly.
     */
    private static final SimpleDateFormat Arg = new SimpleDateFormat("yyyy/MM/dd-HH:mm");
    /** Whole minutes around the demo data (about 95 s starting at DemoFileStart). */
    private static final long Start = ToolRunner.DemoFileStart / 60000 * 60000;
    /**
     * Five minutes past the rounded-down Start covers the roughly 95 s of demo data even when the
     * data begins late in its first minute.
     */
    private static final long End = Start + 5 * 60000;

    @BeforeClass
    public static void makeStorage() throws Exception {
        GlobalsConfig.markHeadless();
        work = tmp.newFolder("work");
        ToolRunner.copyConfig(work);
        File storage = new File(work, "storage");
        storage.mkdirs();
        File ndat = ToolRunner.copyDemoNdat(storage);
        ToolRunner.run(work, QdatConverter.class, ndat.getPath(), "--delete", "--smodel");
    }

    private static String arg(long t) {
        return Arg.format(new Date(t));
    }

    @Test
    public void metricCsvHoldsRowsOnlyInsideTheRange() throws Exception {
        // Positional arguments are the storage folder, start, end, period in seconds and output
        // name; -uncompressed gives plain text that can be read line by line.
        ToolRunner.run(work, CsvConverter.class, "-uncompressed", "storage", arg(Start), arg(End), "15", "metrics.csv");
        List<String> lines = Files.readAllLines(new File(work, "metrics.csv").toPath(), StandardCharsets.UTF_8);
        // The column header is the second line, so data rows start at index 2.
        assertTrue(lines.get(1).startsWith("Type,Machine,"));
        assertTrue(lines.size() > 50);
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        boolean sawHost = false;
        for (String line : lines.subList(2, lines.size())) {
            sawHost |= line.startsWith("HostSystem,\"esx01\"");
            // The timestamp is the last column. A row must lie in (Start, End], so a row at
            // exactly Start fails, and it must fall on a 15 s boundary matching the period
            // argument.
            long t = ts.parse(line.substring(line.lastIndexOf(',') + 1)).getTime();
            assertTrue(line, t > Start && t <= End);
            assertEquals(line, 0, t % 15000);
        }
        assertTrue(sawHost);

        // An existing output file is never overwritten.
        ToolRunner.run(1, work, CsvConverter.class, "-uncompressed", "storage", arg(Start), arg(End), "15", "metrics.csv");
    }

    @Test
    public void suppressedColumnsAreLeftOutOfHeaderAndRows() throws Exception {
        ToolRunner.run(work, CsvConverter.class, "-uncompressed", "-suppressColumns=MeasurementName,Value",
                "storage", arg(Start), arg(End), "15", "suppressed.csv");
        List<String> lines = Files.readAllLines(new File(work, "suppressed.csv").toPath(), StandardCharsets.UTF_8);
        String header = lines.get(1);
        // With MeasurementName and Value suppressed, MeasurementCategory is directly followed by
        // Timestamp at the end of the header.
        assertTrue(header, header.startsWith("Type,Machine,") && header.endsWith(",MeasurementCategory,Timestamp"));
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        for (String line : lines.subList(2, lines.size())) {
            // The limit of -1 keeps trailing empty fields, so a row whose last columns are empty
            // still shows its full column count.
            assertEquals(line, header.split(",").length, line.split(",", -1).length);
            ts.parse(line.substring(line.lastIndexOf(',') + 1));
        }
    }

    @Test
    public void periodMustBeAPositiveMultipleOf15AndRangeForward() throws Exception {
        // Each case breaks one rule: 20 is not a multiple of 15, 0 is not positive, the third case
        // has End before Start, and the fourth has a 120 s period that is longer than the
        // one-minute range.
        String[][] bad = {
                {"storage", arg(Start), arg(End), "20", "bad1.csv"},
                {"storage", arg(Start), arg(End), "0", "bad2.csv"},
                {"storage", arg(End), arg(Start), "15", "bad3.csv"},
                {"storage", arg(Start), arg(Start + 60000), "120", "bad4.csv"},
        };
        // doMain runs in this JVM, so the paths are made absolute against work, and user.dir is
        // compared afterwards to show that a refused call leaves it unchanged.
        String cwd = System.getProperty("user.dir");
        for (String[] args : bad) {
            args[0] = new File(work, "storage").getPath();
            args[4] = new File(work, args[4]).getPath();
            try {
                CsvConverter.doMain(args);
                fail("accepted " + String.join(" ", args));
            } catch (ACsvConverter.UsageException expected) {
                assertFalse(new File(args[4] + ".gz").exists());
            }
        }
        assertEquals(cwd, System.getProperty("user.dir"));
    }

    @Test
    public void aTwelveHourStartTimeIsRefusedNotTakenAsMidnight() throws Exception {
        // The trailing " pm" is text the HH:mm format does not consume, and the start time must be
        // refused rather than read with the suffix ignored.
        String[] args = {new File(work, "storage").getPath(), arg(Start) + " pm", arg(End), "15",
                new File(work, "pm.csv").getPath()};
        try {
            CsvConverter.doMain(args);
            fail("accepted " + String.join(" ", args));
        } catch (ACsvConverter.UsageException expected) {
            assertFalse(new File(args[4] + ".gz").exists());
        }
    }

    @Test
    public void appCsvListsTheDiscoveredApplication() throws Exception {
        ToolRunner.run(work, AppCsvConverter.class, "storage", arg(Start), arg(End), "apps.csv.gz", "-entrypoints");
        String csv;
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(work, "apps.csv.gz")))) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The Process row for httpd on web01 must keep its empty quoted and unquoted fields in
        // these positions and end in true, so any change to the column order breaks this match.
        assertTrue(csv, csv.contains("Process,\"web01\",\"\",\"httpd\",\"Web Servers\",,,\"\",\"\",\"\",\"\",\"\",\"httpd\",true"));
        assertTrue(csv, csv.contains("TcpDependency,\"web01\""));
    }
}
