/*
 * Tests the storage command-line tools and NewStorageSystem's quota and hourly rotation.
 * convertOnce prepares one storage folder shared by the class. It copies the config and the
 * demo.ndat resource, converts the .ndat to .qdat with QdatConverter in a child JVM, then moves
 * back a copy taken beforehand, so the later tests can read both files. Tool tests run each tool
 * through ToolRunner in its own JVM and check its printed text. NewStorageSystem tests build an
 * instance in this JVM with a chosen quota and an event source that never delivers events.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.ms.blackbox.BlackBoxConstants;
import com.zenlavio.ms.blackbox.BlackBoxWriter;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.storage.query.QdatConverter;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.ms.storage.query.SmodelReader;
import com.zenlavio.ms.storage.query.SmodelWriter;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The storage tools over a file the server wrote while DemoTool fed it (resource demo.ndat), and
 * the storage rules they rest on: .ndat to .qdat conversion, the query over .qdat, hourly file
 * rotation and the storage quota.
 */
public class StorageToolsTest {
    /**
     * One folder for the whole class, so the converted files are shared; tests that write files
     * make their own subfolders.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in convertOnce and afterwards only read; dir is the storage folder holding both
     * data files.
     */
    private static File dir;
    private static File ndat;
    private static File qdat;

    @BeforeClass
    public static void convertOnce() throws Exception {
        GlobalsConfig.markHeadless();
        dir = tmp.newFolder("storage");
        ToolRunner.copyConfig(dir);
        ndat = ToolRunner.copyDemoNdat(dir);
        // The copy stays in its own folder, outside the storage folder, until the conversion is
        // done.
        File copy = new File(tmp.newFolder("keep"), ndat.getName());
        Files.copy(ndat.toPath(), copy.toPath());
        // As the server runs it on a closed hourly file.
        ToolRunner.run(dir, QdatConverter.class, ndat.getName(), "--delete", "--smodel");
        // The .qdat takes the .ndat's start-time name with the other suffix, DemoFileStart +
        // ".qdat".
        qdat = new File(dir, ToolRunner.DemoFileStart + ".qdat");
        // Files.move without REPLACE_EXISTING fails if the target exists, so setup also fails
        // unless the converter removed the .ndat.
        Files.move(copy.toPath(), ndat.toPath());
    }

    /**
     * Replays the whole file before reading the count. close runs in finally so a failing replay
     * does not leave the file open.
     */
    private static int countEvents(AStorageFileReader reader) throws IOException {
        try {
            reader.replayAll();
            return reader.getEventCount();
        } finally {
            reader.close();
        }
    }

    @Test
    public void conversionKeepsEveryEventAndWritesTheStructuralModel() throws Exception {
        assertTrue(qdat.isFile());
        int ndatEvents = countEvents(new NewStorageReader(ndat, true));
        // More than 100 events rules out the equality below passing between two empty files.
        assertTrue(ndatEvents > 100);
        assertEquals(ndatEvents, countEvents(new QdatReader(qdat)));

        ModelGraph model = SmodelWriter.readModelFrom(SmodelWriter.smodelFor(qdat)).modelGraph;
        assertEquals("[app01, db01, web01]", machineNames(model));
    }

    /**
     * Sorted names give a stable string to compare. Names made only of digits and dots, the way
     * IPv4 addresses look, are left out, so only named machines count.
     */
    private static String machineNames(ModelGraph model) {
        TreeSet<String> names = new TreeSet<String>();
        for (Machine m : model.getAllMachines()) {
            if (!m.getName().matches("[0-9.]+")) names.add(m.getName());
        }
        return names.toString();
    }

    @Test
    public void twoPassQueryInItsChildJvmRebuildsTheModel() throws Exception {
        // The window runs from one minute before DemoFileStart to ten minutes after it, covering
        // the start of the demo file.
        HistoricalTime time = new HistoricalTime(ToolRunner.DemoFileStart - 60000, ToolRunner.DemoFileStart + 600000);
        QdatModelRecreator query = new QdatModelRecreator(new TwoPassQueryParams(dir, time,
                new SubmodelQuery.WholeModel(), null, null, null, null, null));
        try {
            ModelGraph model = query.find(null); // runs TwoPassQuery in a child JVM
            assertEquals("[app01, db01, web01]", machineNames(model));
        } finally {
            // close runs even when the assertion fails, so the query's resources are released.
            query.close();
        }
    }

    @Test
    public void inspectToolsPrintTheStoredData() throws Exception {
        String dump = ToolRunner.run(dir, DataDump.class, "-oneline", ndat.getName());
        assertTrue(dump, dump.contains("Type=AgentConnected"));
        assertTrue(dump, dump.contains("ComputerName=web01"));

        String header = ToolRunner.run(dir, NewStorageReader.class, ndat.getName());
        assertTrue(header, header.contains("ModelGraph size"));

        String sessions = ToolRunner.run(dir, QdatReader.class, qdat.getName());
        assertTrue(sessions, sessions.contains("db01"));

        String stats = ToolRunner.run(dir, SmodelReader.class, SmodelWriter.smodelFor(qdat).getName());
        assertTrue(stats, stats.contains("m=4"));

        // StorageDirTools lists the files of ./storage.
        File parent = dir.getParentFile();
        String times = ToolRunner.run(parent, StorageDirTools.class);
        assertTrue(times, times.contains(String.valueOf(ToolRunner.DemoFileStart)));
    }

    /** DataDump's -metadata counts of an archive keep to the collector given with -uuid. */
    @Test
    public void metadataDumpKeepsToTheGivenUuid() throws Exception {
        File work = tmp.newFolder("metadata");
        // The archive holds only the .qdat, so every collector counted comes from that one file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(work, "snap.fff")))) {
            zip.putNextEntry(new ZipEntry(qdat.getName()));
            Files.copy(qdat.toPath(), zip);
            zip.closeEntry();
        }
        String all = ToolRunner.run(work, DataDump.class, "-metadata", "snap.fff");
        // Splitting on the marker yields the text before the first marker plus one piece per
        // collector. A length above 2 therefore means at least two collectors, so the -uuid filter
        // has something to drop.
        String[] collectors = all.split("collector: ");
        assertTrue(all, collectors.length > 2);
        // The 36 characters after the marker are the UUID in its standard hyphenated text form.
        String uuid = collectors[1].substring(0, 36);

        String one = ToolRunner.run(work, DataDump.class, "-metadata", "-uuid", uuid, "snap.fff");
        // Exactly two pieces means exactly one collector block is left.
        assertEquals(one, 2, one.split("collector: ").length);
        assertTrue(one, one.contains("collector: " + uuid));
    }

    /** SingleEventFile prints a .event file as the black-box fetcher writes its agents' rewind index. */
    @Test
    public void singleEventFilePrintsABlackBoxIndexFile() throws Exception {
        EventNode index = new EventNode();
        index.setType("BlackBoxIndex");
        index.addDateData("Now", ToolRunner.DemoFileStart);
        EventNode entry = new EventNode();
        entry.addDateData("Start", ToolRunner.DemoFileStart - 3600000);
        entry.addStringData("File", "rewind-1.bb");
        index.addKid(entry);
        File f = new File(tmp.newFolder("bb"), ToolRunner.DemoFileStart + ".bbindex.event");
        SingleEventFile.writeEvent(f, index);

        String text = ToolRunner.run(f.getParentFile(), SingleEventFile.class, f.getName());
        // Dates print as millisecond longs with an L suffix, and the kid sits on its own line
        // indented two spaces.
        assertTrue(text, text.startsWith("{Type=BlackBoxIndex, Now=" + ToolRunner.DemoFileStart + "L"));
        // File is expected before Start although Start was added first, so the printed key order
        // is not insertion order.
        assertTrue(text, text.contains("\n  {File=rewind-1.bb, Start=" + (ToolRunner.DemoFileStart - 3600000) + "L"));
    }

    @Test
    public void stringRewriterAndInspectorsWorkOnAnArchive() throws Exception {
        File work = tmp.newFolder("fff");
        File fff = new File(work, "snap.fff");
        // A black-box and an .ndat entry before the .qdat: each is read from the archive's stream.
        File bb = new File(work, ToolRunner.DemoFileStart + BlackBoxConstants.BlackBoxFileSuffix);
        BlackBoxWriter bbWriter = new BlackBoxWriter(bb, ToolRunner.DemoFileStart, true, UUID.randomUUID());
        EventNode host = new EventNode();
        host.setType("MachineInfo");
        host.addStringData("ComputerName", "web01");
        // A single MachineInfo event naming web01, so the rewrite must also reach the black-box
        // entry.
        bbWriter.eventsHappened(EventBundle.singleton(UUID.randomUUID(), host, ToolRunner.DemoFileStart));
        bbWriter.close();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fff))) {
            for (File f : new File[] {bb, ndat, qdat}) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
        // Each map line holds a field name, the old value and the new value, separated by tabs.
        Files.write(new File(work, "map.tsv").toPath(),
                "ComputerName\tweb01\tfrontend1\n".getBytes(StandardCharsets.UTF_8));
        ToolRunner.run(work, StringRewriter.class, "snap.fff", "map.tsv");
        try (ZipFile out = new ZipFile(new File(work, "out.fff"))) {
            // All three entries survive the rewrite into out.fff, which StringRewriter writes in
            // the working folder.
            assertEquals(3, out.size());
        }
        String dump = ToolRunner.run(work, DataDump.class, "out.fff");
        assertTrue(dump, dump.contains("ComputerName=frontend1"));
        // Together with the line above, this shows every ComputerName=web01 was replaced, not just
        // one.
        assertFalse(dump, dump.contains("ComputerName=web01"));

        ToolRunner.run(work, StringInspector.class, "snap.fff");
        // StringInspector writes its findings to the input name plus ".txt".
        String strings = new String(Files.readAllBytes(new File(work, "snap.fff.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(strings, strings.contains("ProcessName\thttpd"));

        String printed = ToolRunner.run(work, PropertyMapInspector.class, "snap.fff");
        assertTrue(printed, printed.contains("Processing " + qdat.getName()) && !printed.contains("Bailed"));
    }

    // ---- NewStorageSystem: quota and hourly rotation

    private static NewStorageSystem startStorage(File storageDir, long quotaMb) throws Exception {
        // The data dir property points at the parent of the storage folder.
        Globals.getProperties().setProperty("zenlavio.factfinder.server.datadir", storageDir.getParent());
        // The quota in MB is the first constructor argument; the other values are fixed for every
        // test here.
        MsServerConfiguration.debug_set(new ServerConfiguration(quotaMb, 0, 5120, false, null));
        // The event source ignores listeners, so the only events are those the test passes to
        // eventsHappened.
        return new NewStorageSystem(storageDir, new ModelGraph(), new com.zenlavio.ms.server.ZenlaVioEventSource() {
            public void addListener(ZenlaVioEventListener l) {
            }
        }, null);
    }

    /**
     * setLength gives the file exactly that size without writing data, so quota sums are exact.
     */
    private static void fill(File f, int bytes) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(bytes);
        }
    }

    @Test
    public void quotaDeletesTheOldestFilesFirst() throws Exception {
        File storageDir = tmp.newFolder("quota", "storage");
        // Three 600 KB files make 1800 KB against a 1 MB (1024 KB) quota. Deleting 1000 leaves
        // 1200 KB, still over; deleting 2000 leaves 600 KB, under. So the two oldest go, with
        // names read as start times.
        fill(new File(storageDir, "1000.qdat"), 600 * 1024);
        fill(new File(storageDir, "2000.qdat"), 600 * 1024);
        fill(new File(storageDir, "3000.qdat"), 600 * 1024);
        // This flag is static, so it is reset in finally; otherwise later tests in this JVM would
        // not convert files.
        NewStorageSystem.debug_DontConvertFiles = true;
        NewStorageSystem storage = startStorage(storageDir, 1);
        try {
            assertFalse(new File(storageDir, "1000.qdat").exists());
            assertFalse(new File(storageDir, "2000.qdat").exists());
            assertTrue(new File(storageDir, "3000.qdat").exists());
        } finally {
            storage.close();
            NewStorageSystem.debug_DontConvertFiles = false;
        }
    }

    @Test
    public void quotaStopsWhenOnlyOtherFilesAreLeft() throws Exception {
        File storageDir = tmp.newFolder("other", "storage");
        fill(new File(storageDir, "1000.qdat"), 600 * 1024);
        // Removing the 600 KB .qdat still leaves 2048 KB, over the 1 MB quota, yet the zip must
        // survive: only storage data files are deleted.
        fill(new File(storageDir, "backup.zip"), 2 * 1024 * 1024);
        NewStorageSystem.debug_DontConvertFiles = true;
        NewStorageSystem storage = startStorage(storageDir, 1);
        try {
            assertFalse(new File(storageDir, "1000.qdat").exists());
            assertTrue(new File(storageDir, "backup.zip").exists());
        } finally {
            storage.close();
            NewStorageSystem.debug_DontConvertFiles = false;
        }
    }

    @Test
    public void aNewHourStartsANewFileAndTheOldOneIsConverted() throws Exception {
        File storageDir = tmp.newFolder("rotate", "storage");
        // A quota of 1024 MB means the quota removes nothing during this test.
        NewStorageSystem storage = startStorage(storageDir, 1024);
        try {
            File first = storage.getCurrentWriter().getFile();
            EventNode event = new EventNode();
            event.setType("FactFinderInformation");
            // The bundle is stamped now, in the same hour as the file just opened.
            EventBundle bundle = new EventBundle(UUID.randomUUID(), System.currentTimeMillis());
            bundle.addEvent(event);
            storage.eventsHappened(bundle);
            assertEquals("same hour, same file", first, storage.getCurrentWriter().getFile());

            // Pretend the current file was started in an earlier hour.
            Field hour = NewStorageSystem.class.getDeclaredField("lastFileHourCount");
            // lastFileHourCount is private. Setting it one hour back makes the next event count as
            // a new hour without waiting.
            hour.setAccessible(true);
            hour.setLong(storage, DateUtils.toHourCount(System.currentTimeMillis()) - 1);
            storage.eventsHappened(bundle);
            File second = storage.getCurrentWriter().getFile();
            assertFalse(first.equals(second));
            assertTrue(second.getName().endsWith(".ndat"));

            // Conversion of the closed file runs on the storage thread, so the test waits for that
            // thread before checking the files.
            storage.debug_syncWithStorageThread();
            assertFalse("converted and deleted", first.exists());
            // getQdatFile gives the .qdat name that belongs to the first .ndat.
            assertTrue(QdatConverter.getQdatFile(first).isFile());
        } finally {
            storage.close();
        }
    }
}
