/*
 * Writes a black-box file for one collector UUID with two bundles stamped 1000 and 2000, then
 * reads it back with BlackBoxReader. Session UUID and time shift are set before the first
 * readNextEvent, so every bundle read carries them. The same file is then printed through the
 * reader's own main, run by ToolRunner in the temporary folder.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.ToolRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A collector black-box (rewind) file written by BlackBoxWriter and read back by BlackBoxReader. */
public class BlackBoxFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static EventNode event(String type, String key, String value) {
        EventNode e = new EventNode();
        e.setType(type);
        e.addStringData(key, value);
        return e;
    }

    @Test
    public void rewindFileIsParsedBackWithShiftedTimes() throws Exception {
        GlobalsConfig.markHeadless();
        // The name starts with the same 1000 the writer gets as its start time.
        File bb = new File(tmp.getRoot(), "1000" + BlackBoxConstants.BlackBoxFileSuffix);
        UUID collector = UUID.randomUUID();
        // The reader reports the file as continuous from the last one, and the writer is given
        // true here.
        BlackBoxWriter writer = new BlackBoxWriter(bb, 1000L, true, collector);
        EventBundle first = new EventBundle(collector, 1000L);
        first.addEvent(event("IpInfo", "MachineID", "host-a"));
        first.addEvent(event("MachineResourceMetric", "Name", "cpu"));
        writer.eventsHappened(first);
        EventBundle second = new EventBundle(collector, 2000L);
        second.addEvent(event("MachineResourceMetric", "Name", "mem"));
        writer.eventsHappened(second);
        // Closed before reading so both bundles are in the file.
        writer.close();

        BlackBoxReader reader = new BlackBoxReader(bb.getName(), new FileInputStream(bb));
        try {
            assertEquals(1000L, reader.getAgentReportedStartTime());
            assertEquals(collector, reader.getCollectorProcessUUID());
            assertTrue(reader.wasContinuousFromLast());
            UUID session = UUID.randomUUID();
            reader.setSessionUUID(session);
            // Every timestamp read afterwards is shifted: 1000 + 4000 = 5000 and 2000 + 4000 =
            // 6000.
            reader.addThisToTimestamps(4000L);

            List<IEventBundle> read = new ArrayList<IEventBundle>();
            for (IEventBundle b; (b = reader.readNextEvent()) != null; ) read.add(b);
            // Two bundles written give three read: the first splits into IpInfo with AgentLicensed
            // and the cpu record, both at 5000; mem is the third at 6000.
            assertEquals(3, read.size());
            assertEquals(3, reader.getEventCount());

            // IpInfo comes with a licensed event, every other record is its own bundle.
            List<String> types = new ArrayList<String>();
            for (IEventNode n : read.get(0).getEvents()) types.add(n.getType());
            assertEquals("[IpInfo, AgentLicensed]", types.toString());
            assertEquals(session, read.get(0).getSource());
            assertEquals(5000L, read.get(0).getLocalEventTime());
            assertEquals(5000L, read.get(1).getLocalEventTime());
            assertEquals(6000L, read.get(2).getLocalEventTime());
            assertEquals("mem", read.get(2).getEvents().iterator().next().getStringData("Name"));
            // Past the end, further reads keep returning null.
            assertNull(reader.readNextEvent());
        } finally {
            reader.close();
        }

        // Runs the reader's main on the file name, with the temporary folder as working directory,
        // and returns what it printed.
        String printed = ToolRunner.run(tmp.getRoot(), BlackBoxReader.class, bb.getName());
        assertTrue(printed, printed.contains("Continuous? true"));
        assertTrue(printed, printed.contains("Name=mem"));
    }
}
