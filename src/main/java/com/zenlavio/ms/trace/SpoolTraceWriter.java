/*
 * Writes a spool file in the format that SpoolTraceReader parses. The constructor writes and
 * flushes the header on the calling thread, then starts a writer thread. handleLog queues a
 * request-pattern record the first time each request id is seen, followed by an event record, and
 * the thread takes the queue in order and writes each element. close only queues a marker. When
 * the thread reaches it, the thread closes the stream, then either deletes the file if handleLog
 * was never called, or writes the real end time over the header placeholder. Elements queued after
 * the marker are never written.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestIdManager;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;

import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes .spool files (see {@link SpoolTraceReader} for the format) from a background thread.
 */
public class SpoolTraceWriter implements Closeable, DataDictionary {

    public static final byte [] Preamble = {-93, 113, 84, 114, 97, 99, 101, 77, 111, 100, 101, 83};
    /**
     * Must not exceed the reader's MaxSupportedVersion, because the reader rejects any higher
     * version.
     */
    public static final int Version = 4;
    /**
     * Each opcode is written as one byte, which the reader gets back through in.read().
     */
    public static final byte OpcodeNewDictEntry = 1;
    public static final byte OpcodeRequestId = 2;
    public static final byte OpcodeEvent = 3;

    private final DataOutputStream out;
    private final BlockingQueue<OutboundDataElement> queue = new LinkedBlockingQueue<OutboundDataElement>();
    /**
     * Request ids whose pattern record has already been queued. It is used only by handleLog.
     */
    private final TLongHashSet seenIds = new TLongHashSet();
    private final UUID traceID;
    private final Thread writerThread;
    private final EventBufferEmitter emitter = new EventBufferEmitter();
    /**
     * Its length is the number of dictionary entries already sent; it is read and replaced only by
     * the writer thread.
     */
    private String [] lastWireDictionary = new String [0];
    private boolean sawRealData;
    /**
     * Byte offset of the 8-byte end-time placeholder, used by cleanupFromWriterThread.
     */
    private long actualEndTimePlaceholderPosition;
    private final File outFile;

    public SpoolTraceWriter(File outFile, UUID traceID, UUID agentId, String agentName, long startTime,
                            long expectedDuration, MachineMatchingPolicy policy, Set<String> expectedProtocols)
            throws IOException {
        this.outFile = outFile;
        this.traceID = traceID;
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
        try {
            writeHeader(agentId, agentName, startTime, expectedDuration, policy, expectedProtocols);
        } catch (IOException e) {
            Closer.close(out);
            throw e;
        }
        // The thread starts only after the header is on disk, so every queued record follows the
        // header.
        writerThread = new Thread(new WriterThread(), outFile.getName() + " (" + agentName + ")");
        writerThread.setPriority(MsMain.TraceFileWriterThreadPriority);
        writerThread.start();
    }

    private void writeHeader(UUID agentId, String agentName, long startTime, long expectedDuration,
                             MachineMatchingPolicy policy, Set<String> expectedProtocols) throws IOException {
        out.write(Preamble);
        out.writeInt(Version);
        out.writeLong(traceID.getMostSignificantBits());
        out.writeLong(traceID.getLeastSignificantBits());
        out.writeLong(agentId.getMostSignificantBits());
        out.writeLong(agentId.getLeastSignificantBits());
        // Version 4 always includes the agent name; DataOutputStream.writeUTF needs a non-null
        // string.
        out.writeUTF(agentName);
        out.writeLong(startTime);
        out.writeLong(expectedDuration);
        //remember where the actual end time goes, so it can be filled in on close
        actualEndTimePlaceholderPosition = out.size();
        out.writeLong(0L);
        out.writeInt(expectedProtocols.size());
        for (String protocol : expectedProtocols) {
            out.writeUTF(protocol);
        }
        // Always written, so the reader's version 3 branch always finds a length and its bytes.
        final byte [] encodedPolicy = IOUtils.serializeToBytes(policy);
        out.writeInt(encodedPolicy.length);
        out.write(encodedPolicy);
        out.flush();
    }

    @Override
    public void close() {
        // Returns at once; the file is closed and finished later on the writer thread.
        if (!queue.offer(new OutboundClose())) {
            Globals.Log.error("queue.offer failed in close()");
        }
    }

    public boolean isEmpty() {
        return !sawRealData;
    }

    public void handleLog(IEventNode logEvent, long localEventTime, RequestIdManager requestIdManager) {
        sawRealData = true;
        for (IEventNode kid : logEvent.getKids()) {
            final long requestId = kid.getLongData("RequestID");
            // Each request id is marked seen even when its pattern is null, so a missing pattern
            // is warned about only once. When a pattern exists, its record is queued before the
            // event that uses it, so the reader has the pattern before it reaches the child.
            if (!seenIds.contains(requestId)) {
                final String requestPattern = requestIdManager.get(requestId);
                if (requestPattern == null) {
                    Globals.Log.warn("Null request pattern for id " + requestId);
                } else if (!queue.offer(new OutboundRequestId(requestId, requestPattern))) {
                    Globals.Log.error("queue.offer failed in handleLog()");
                }
                seenIds.add(requestId);
            }
        }
        if (!queue.offer(new OutboundLog(logEvent, localEventTime))) {
            Globals.Log.error("queue.offer failed in handleLog()");
        }
    }

    private abstract class OutboundDataElement {
        public abstract void emit() throws IOException;
    }

    private class OutboundRequestId extends OutboundDataElement {

        private final long requestId;
        private final String requestPattern;

        /**
         * Includes the serialized requestPattern.
         */
        public OutboundRequestId(long requestId, String requestPattern) {
            this.requestId = requestId;
            this.requestPattern = requestPattern;
        }

        public void emit() throws IOException {
            out.writeByte(SpoolTraceWriter.OpcodeRequestId);
            out.writeLong(requestId);
            out.writeUTF(requestPattern);
        }
    }

    /**
     * The serialized traceEvent which the root of a request tree.
     */
    private class OutboundLog extends OutboundDataElement {

        private final IEventNode logEvent;
        private final long localEventTime;

        public OutboundLog(IEventNode theirLog, long myRootId) {
            logEvent = theirLog;
            localEventTime = myRootId;
        }

        @Override
        public void emit() throws IOException {
            // An exception here counts as a write failure in WriterThread, and every later element
            // is then dropped.
            if (logEvent.getIntData("LogVersion") != 1) {
                throw new IOException("Unexpected log version: " + logEvent);
            }
            final long traceEventID = logEvent.getLongData("TraceEventId");

            final String [] currentWireDictionary = ((EventNode)logEvent).getDataDictionaryFromWire();
            //write any incremental differences to the dictionary
            if (currentWireDictionary.length > lastWireDictionary.length) {
                for (int x = lastWireDictionary.length; x < currentWireDictionary.length; ++x) {
                    emitDict(x, currentWireDictionary[x]);
                }
                lastWireDictionary = currentWireDictionary;
            }

            final EventNode copy = EventNode.copyOf(logEvent, false, false);
            final ArrayList<IEventNode> kids =
                CollectionUtils.iterableToArray(logEvent.getKids());
            // Children are written in ascending RequestID order.
            Collections.sort(kids, new Comparator<IEventNode>() {
                @Override
                public int compare(IEventNode o1, IEventNode o2) {
                    final long one = o1.getLongData("RequestID");
                    final long two = o2.getLongData("RequestID");
                    return one < two ? -1 : one == two ? 0 : 1;
                }
            });

            out.writeByte(SpoolTraceWriter.OpcodeEvent);
            out.writeLong(traceEventID);
            out.writeLong(localEventTime);

            emitter.emitWithPrecedingByteCount(copy, out);

            // The count leaves out children with no RequestLog blob, so it equals the number of id
            // and size pairs written below, which the reader relies on.
            int written = kids.size();
            for (IEventNode kidEventNode : kids) {
                if (kidEventNode.getBlobData("RequestLog") == null) {
                    --written;
                }
            }
            out.writeInt(written);
            //Write all the size records, then all the bytes, because it makes the reader slightly nicer.
            ArrayList<byte []> toWrite = new ArrayList<byte []>(kids.size());
            for (IEventNode kidEventNode : kids) {
                byte [] blob = kidEventNode.getBlobData("RequestLog");
                if (blob == null) {
                    Globals.Log.warn("No RequestLog in " + logEvent + " child " + kidEventNode);
                    continue;
                }
                toWrite.add(blob);
                out.writeLong(kidEventNode.getLongData("RequestID"));
                out.writeInt(blob.length);
            }
            for (byte [] each : toWrite) {
                out.write(each);
            }
            // Flushed after each event, so every completed record reaches the file.
            out.flush();
        }

        private void emitDict(int index, String value) throws IOException {
            // A null entry writes nothing, and the reader's slot for that index stays null.
            if (value == null) { return; }
            out.writeByte(SpoolTraceWriter.OpcodeNewDictEntry);
            out.writeInt(index);
            out.writeUTF(value);
        }
    }

    /**
     * Indicates the desire to close.
     */
    private class OutboundClose extends OutboundDataElement {
        @Override
        public void emit() throws IOException {
        }
    }

    private void cleanupFromWriterThread() {
        Closer.close(out);
        // The stream is closed before the file is deleted or reopened, so all buffered bytes are
        // on disk before the end time is written over the placeholder.
        if (isEmpty()) {
            Globals.Log.info("Trace session " + traceID + " captured no data, deleting...");
            DirUtils.thoroughlyDelete(outFile);
        } else {
            // The placeholder always comes after the preamble, so a value of 0 would mean the
            // header was never written.
            if (actualEndTimePlaceholderPosition != 0L) {
                final long actualEndTime = System.currentTimeMillis();
                RandomAccessFile seek = null;
                try {
                    // Reopens the closed file to overwrite only the 8 placeholder bytes, leaving
                    // the rest of the file unchanged.
                    seek = new RandomAccessFile(outFile, "rw");
                    seek.seek(actualEndTimePlaceholderPosition);
                    seek.writeLong(actualEndTime);
                } catch (IOException e) {
                    Globals.Log.error("Can't update actual stop time in " + outFile + ": " + e, e);
                } finally {
                    Closer.close(seek);
                }
            }
        }
    }

    /**
     * Drains the queue to the file until a close request; after a write error, further elements are discarded.
     */
    private class WriterThread implements Runnable {
        @Override
        public void run() {
            boolean failed = false;
            try {
                while (true) {
                    final OutboundDataElement element = queue.take();
                    if (element instanceof OutboundClose) {
                        break;
                    }
                    // After a failure, elements are still taken off the queue but not written,
                    // until the close marker arrives.
                    if (failed) {
                        continue;
                    }
                    try {
                        element.emit();
                    } catch (Exception e) {
                        Globals.Log.error("Error writing file: " + e, e);
                        failed = true;
                    }
                }
            } catch (InterruptedException e) {
                // fall through to cleanup
            }
            // Runs after the close marker or an interrupt, so the file is closed and then deleted
            // or given its end time in either case.
            cleanupFromWriterThread();
        }
    }
}
