/*
 * Builds a one-request trace session on disk with SpoolTraceWriter, then runs SpoolTraceReader
 * through ToolRunner and checks its text dump. Before reading, the test polls until the writer's
 * background thread has recorded an end time. The log node carries the gzipped log version, and
 * its kid holds the request ID and a deflated emit of the HttpRequest event. The RequestIdManager
 * maps that ID to the pattern the dump prints.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestIdManager;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.ToolRunner;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * SpoolTraceReader's dump of a trace session file written by SpoolTraceWriter the way the trace
 * mode manager feeds it: a request log from the agent, its request's events in a deflated blob.
 */
public class SpoolTraceReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readerPrintsTheTracesTheWriterSpooled() throws Exception {
        GlobalsConfig.markHeadless();
        File spool = tmp.newFile("session" + TraceModeConstants.SpoolTraceExtension);
        long start = 1797471780313L;
        SpoolTraceWriter writer = new SpoolTraceWriter(spool, UUID.randomUUID(), UUID.randomUUID(), "web01", start,
                60000, new MachineIdentityPolicy("web01", false, Collections.emptySet(), "web01"), Collections.singleton("HTTP"));

        EventNode request = new EventNode();
        request.setType("HttpRequest");
        request.addStringData("Url", "/shop/cart");
        request.addIntData("ResponseTime", 42);
        EventNode log = new EventNode();
        log.setType("ServerRequestLog");
        log.addIntData("LogVersion", TraceModeConstants.GzippedLogVersion);
        log.addLongData("TraceEventId", 7);
        log.setDataDictionaryFromWire(new String[0]);
        EventNode kid = new EventNode();
        kid.addLongData("RequestID", 99);
        // The blob is the deflated bytes of the emitted event, which matches the GzippedLogVersion
        // set on the log node above.
        kid.addBlobData("RequestLog", IOUtils.deflate(new EventBufferEmitter().emit(request)));
        log.addKid(kid);
        RequestIdManager patterns = new RequestIdManager(new ModelGraph());
        // The ID must equal the kid's RequestID of 99, because the "Trace for GET /shop/cart" line
        // checked below names this pattern.
        patterns.setRequestPattern(99, "GET /shop/cart");
        // The log arrives at start + 1000, one second into the session.
        writer.handleLog(log, start + 1000, patterns);
        writer.close();
        // Polls at most 100 times at 50 ms each, about five seconds in total. If the end time
        // never appears, the loop simply ends and the dump assertions run anyway.
        for (int i = 0; i < 100 && readActualEnd(spool) == 0; i++) {
            Thread.sleep(50); // the writer thread fills in the end time when it has finished
        }

        // The tool gets the temp folder as its root and only the spool's file name as its
        // argument.
        String dump = ToolRunner.run(tmp.getRoot(), SpoolTraceReader.class, spool.getName());
        assertTrue(dump, dump.startsWith("Trace file from web01 starting at"));
        assertTrue(dump, dump.contains("Trace for GET /shop/cart"));
        assertTrue(dump, dump.contains("/shop/cart") && dump.contains("42"));
    }

    /**
     * Opens a fresh reader for each poll and closes it in finally, so no handle stays open between
     * polls. It also asserts the agent name read from the file header each time.
     */
    private static long readActualEnd(File spool) throws Exception {
        SpoolTraceReader reader = new SpoolTraceReader(spool);
        try {
            assertEquals("web01", reader.getAgentName());
            return reader.getActualEndTime();
        } finally {
            reader.close();
        }
    }
}
