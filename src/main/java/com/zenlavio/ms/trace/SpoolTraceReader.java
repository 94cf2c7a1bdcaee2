/*
 * Parses a spool stream written by SpoolTraceWriter. The constructor reads and checks the header
 * at once and stores the session, agent, timing, protocol and policy fields that the getters
 * return. A body method (query, queryRequestIds, getExpandedTraces or dump) then walks the opcode
 * records that follow. Dictionary records go into wireDict as they are met, and parseTraceBlob
 * decodes child blobs against that array, so a blob is decoded with only the entries that came
 * before it. All body methods share one DataInputStream and consume it, so each reader supports
 * one scan; only query can stop before the end of the stream. main prints a file as text or, given
 * two arguments, shows its traces in a Swing viewer.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.AnEventNode;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.ui.trace.TraceViewerPanel;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NumberUtils;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * Reads .spool files (trace session contributions).
 * <p/>
 * Supports versions 1 through 4:
 * <p/>
 * <code>
 * Header:
 * Preamble
 * int fileVersion;
 * long traceIDHigh, traceIDLow (the session ID)
 * long agentIDHigh, agentIDLow
 * UTF agentName (fileVersion &gt; 1)
 * long startTime
 * long expectedDuration
 * long actualStopTime (fileVersion &gt;= 4)
 * int protocolCount (fileVersion &gt;= 3)
 * UTF [] protocols
 * int policyLength (fileVersion &gt;= 3)
 * byte [] serializedPolicy
 * <p/>
 * Body:
 * Opcode_New_Dict_Entry (byte)
 * int wireEntry index
 * UTF string
 * Opcode_RequestId (byte)
 * long requestID
 * UTF requestPattern
 * <p/>
 * Opcode_Event (byte)
 * long traceEventId
 * long localEventTime
 * <p/>
 * int byteCount
 * byte [] bytes: the root AnEventNode.
 * <p/>
 * int childCount
 * childId + childSize pairs
 * the child blobs; a blob longer than 2 bytes whose first byte is not 1 is compressed.
 * </code>
 * <p/>
 * The traceEventId is the pk of the root AnEventNode which describes the trace.
 * The localEventTime is the local time that agent created the local root AnEventNode.
 */
public class SpoolTraceReader implements Closeable {

    /**
     * Cap on the total traces returned by the two-argument query, and on each list that dump
     * fills.
     */
    public static final int DefaultMaxNumTraceResults = 50000;
    /**
     * A message to include in the trace details when there are more results than {@link #DefaultMaxNumTraceResults}.
     */
    public static final String TruncationMessage =
            "Only displaying first " + NumberFormat.getIntegerInstance().format(DefaultMaxNumTraceResults) +
            " traces.";

    /**
     * The minimum file version supported by this reader.
     */
    public static final int MinSupportedVersion = 1;
    /**
     * The maximum file version supported by this reader.
     */
    public static final int MaxSupportedVersion = SpoolTraceWriter.Version;

    /**
     * Left positioned just after the header once the constructor returns, so the body methods
     * start at the first opcode.
     */
    private DataInputStream in;
    private UUID agent;
    private long fileStartTime;
    private UUID traceId;
    private final AnEventBufferParser parser = EventBufferParserFactory.build();
    /**
     * Indexed by the writer's dictionary index. It grows to index + 10 when an index does not fit;
     * for example, index 12 with length 10 gives length 22. Slots that were never sent stay null.
     */
    private String [] wireDict = new String [10];
    private File traceFile;
    private long expectedDuration;
    /**
     * Stays 0 for files older than version 4, which carry no stop time.
     */
    private long actualEndTime;
    private int version;
    private String agentName;
    /**
     * Null for files older than version 3, or when the serialized policy could not be read back.
     */
    private MachineMatchingPolicy machinePolicy;
    private final Set<String> expectedProtocols = new TreeSet<String>();

    /**
     * Includes the ability to close the stream.
     */
    public SpoolTraceReader(File traceFile) throws IOException {
        this(new FileInputStream(traceFile));
        // Set only by this constructor; with the stream constructor it stays null and appears as
        // "null" in query's error log.
        this.traceFile = traceFile;
    }

    /**
     * The passed stream would be wrapped with a BufferedInputStream, so you shouldn't be passing
     * a BufferedInputStream to begin with.
     */
    public SpoolTraceReader(InputStream underlying) throws IOException {
        in = new DataInputStream(new BufferedInputStream(underlying));
        // If the header is bad, the caller never gets a reader to close, so the underlying stream
        // is closed here before rethrowing.
        try {
            readHeader();
        } catch (IOException | RuntimeException e) {
            // No reader is returned to close the stream.
            Closer.close(underlying);
            throw e;
        }
    }

    private void readHeader() throws IOException {
        // The first bytes must equal the writer's preamble exactly; any other file is rejected
        // before the version is read.
        final byte [] temp = new byte [SpoolTraceWriter.Preamble.length];
        in.readFully(temp);
        if (!Arrays.equals(temp, SpoolTraceWriter.Preamble)) {
            throw new IOException("Unexpected bytes in preamble: " + ByteUtils.bytesToHexString(temp));
        }
        version = in.readInt();
        // Only versions from 1 to SpoolTraceWriter.Version are accepted, because each later field
        // is read only from the version that added it.
        if (version < MinSupportedVersion || version > MaxSupportedVersion) {
            throw new IOException("Unexpected file version: " + version + ".");
        }
        traceId = new UUID(in.readLong(), in.readLong());
        agent = new UUID(in.readLong(), in.readLong());
        // agentName stays null for version 1 files.
        if (version > 1) {
            agentName = in.readUTF();
        }
        fileStartTime = in.readLong();
        expectedDuration = in.readLong();
        if (version >= 4) {
            actualEndTime = in.readLong();
        }
        if (version >= 3) {
            final int expectedProtocolsCount = in.readInt();
            for (int x = 0; x < expectedProtocolsCount; ++x) {
                expectedProtocols.add(in.readUTF());
            }
            // The length prefix lets the policy bytes be consumed in full, so a failed
            // deserialization below leaves the stream aligned and only logs a warning.
            final int policyEncodedLen = in.readInt();
            final byte [] encodedPolicy = new byte [policyEncodedLen];
            in.readFully(encodedPolicy);
            try {
                machinePolicy = (MachineMatchingPolicy)IOUtils.deserializeFromBytes(encodedPolicy);
            } catch (Exception e) {
                Globals.Log.warn("Can't read policy from " + ByteUtils.bytesToHexString(encodedPolicy));
            }
        }
    }

    /**
     * @return never null, possibly empty.
     */
    public Set<String> getExpectedProtocols() {
        // Returns a fresh copy, so callers cannot change the reader's set.
        return new TreeSet<String>(expectedProtocols);
    }

    /**
     * @return null for files that were written prior to the "source machine" feature.
     */
    public MachineMatchingPolicy getMachinePolicy() {
        return machinePolicy;
    }

    public UUID getAgent() {
        return agent;
    }

    public UUID getTraceSession() {
        return traceId;
    }

    public long getLocalStartTime() {
        return fileStartTime;
    }

    public long getExpectedDuration() {
        return expectedDuration;
    }

    /**
     * @return when the writer finished the file, or 0 if it was never updated.
     */
    public long getActualEndTime() {
        return actualEndTime;
    }

    /**
     * @return May be null or empty for files generated from older agents
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @param traceIds ids from different machines are allowed, but never useful.
     */
    public List<IEventNode> query(TLongHashSet traceIds, TLongHashSet requestIds, int maxNumResults) throws IOException {
        ArrayList<IEventNode> retval = new ArrayList<IEventNode>();
        // An IOException part way through is logged and the traces found so far are returned; it
        // is rethrown only when nothing was found.
        try {
            query(requestIds, traceIds, retval, maxNumResults);
        } catch (IOException e) {
            if (!retval.isEmpty()) {
                Globals.Log.error("Error querying " + traceFile + " for " + requestIds + ": " + e, e);
            } else {
                throw e;
            }
        }
        return retval;
    }

    /**
     * @param traceIds ids from different machines are allowed, but never useful.
     */
    public List<IEventNode> query(TLongHashSet traceIds, TLongHashSet requestIds) throws IOException {
        return query(traceIds, requestIds, DefaultMaxNumTraceResults);
    }

    /**
     * @return the list of RequestIDs that match the passed traceIds.
     */
    public TLongHashSet queryRequestIds(TLongHashSet traceIds) throws IOException {
        final TLongHashSet retval = new TLongHashSet();
        // Collects the child request ids of every event whose trace event id is in traceIds.
        // Dictionary and request records are read and discarded, and root and child blobs are
        // skipped by their sizes, so no blob is parsed and wireDict is not updated.
        for (int entry = in.read(); entry != -1; entry = in.read()) {
            if (entry == SpoolTraceWriter.OpcodeNewDictEntry) {
                in.readInt();
                in.readUTF();
            } else if (entry == SpoolTraceWriter.OpcodeRequestId) {
                in.readLong();
                in.readUTF();
            } else if (entry == SpoolTraceWriter.OpcodeEvent) {
                final long traceEventID = in.readLong();
                final boolean match = traceIds.contains(traceEventID);
                in.readLong();
                int byteCount = in.readInt();
                in.skipBytes(byteCount);
                int childCount = in.readInt();
                int [] childSizes = new int [childCount];
                for (int x = 0; x < childCount; ++x) {
                    final long childID = in.readLong();
                    if (match) { retval.add(childID); }
                    childSizes[x] = in.readInt();
                }
                // Skips every child blob of this event in one step, using the sizes read in the
                // loop above.
                in.skipBytes((int)NumberUtils.sum(childSizes));
            } else {
                throw new IOException("Unknown opcode: " + entry + " in " + traceId);
            }
        }
        return retval;
    }

    /**
     * Stops reading early once maxNumResults traces have been collected.
     */
    private void query(TLongHashSet requestIds, TLongHashSet traceIds, ArrayList<IEventNode> response, int maxNumResults) throws IOException {
        // Dictionary entries must be stored here even when no blob in the scan matches, because a
        // later matching blob may refer to them.
        for (int entry = in.read(); entry != -1; entry = in.read()) {
            if (entry == SpoolTraceWriter.OpcodeNewDictEntry) {
                final int index = in.readInt();
                final String value = in.readUTF().intern();
                if (index >= wireDict.length) {
                    wireDict = Arrays.copyOf(wireDict, index + 10);
                }
                wireDict[index] = value;
            } else if (entry == SpoolTraceWriter.OpcodeRequestId) {
                in.readLong();
                in.readUTF();
            } else if (entry == SpoolTraceWriter.OpcodeEvent) {
                final long traceEventID = in.readLong();
                in.readLong();
                final int byteCount = in.readInt();
                in.skipBytes(byteCount);
                final int childCount = in.readInt();
                final long [] childIds = new long [childCount];
                final int [] childSizes = new int [childCount];
                int matchingChild = -1;
                for (int x = 0; x < childCount; ++x) {
                    final long childID = in.readLong();
                    childIds[x] = childID;
                    childSizes[x] = in.readInt();
                    // A child matches only if both its request id and the event's trace id are
                    // wanted. When the trace id is not wanted, matchingChild stays -1 and the
                    // whole event is skipped.
                    boolean match = requestIds.contains(childID) && traceIds.contains(traceEventID);
                    if (match) {
                        matchingChild = x;
                    }
                }
                if (matchingChild == -1) {
                    in.skipBytes((int)NumberUtils.sum(childSizes));
                } else {
                    // Blobs must be passed in stream order, so every child up to the last match is
                    // either read or skipped. For example, with four children where children 1 and
                    // 2 are wanted, child 0 is skipped, 1 and 2 are parsed, and child 3 is skipped
                    // after the loop.
                    for (int x = 0; x <= matchingChild; ++x) {
                        if (!requestIds.contains(childIds[x])) {
                            in.skipBytes(childSizes[x]);
                            continue;
                        }
                        final byte [] data = new byte [childSizes[x]];
                        in.readFully(data);
                        parseTraceBlob(data, response, maxNumResults);
                        if (response.size() >= maxNumResults) {
                            // Returning here leaves the stream in the middle of an event, so this
                            // reader cannot continue a scan afterwards.
                            return;
                        }
                    }
                    // Skips the blobs that come after the last matching child so the next opcode
                    // is read from the right place.
                    in.skipBytes((int)NumberUtils.sum(childSizes, matchingChild + 1, childCount - matchingChild - 1));
                }
            } else {
                throw new IOException("Unknown opcode: " + entry + " in " + traceId);
            }
        }
    }

    private void parseTraceBlob(byte [] raw, ArrayList<IEventNode> results, int maxNumResults) throws IOException {
        // blobs not starting with 1 are compressed
        if (raw.length > 2 && raw[0] != 1) {
            // A blob of two bytes or fewer is always treated as uncompressed, whatever its first
            // byte.
            raw = IOUtils.inflate(raw);
        }
        final List<IEventNode> data = parseTraceEvents(wireDict, raw);
        // Adds as many decoded events as fit under the cap. For example, with 49,990 results, 20
        // new events and a cap of 50,000, the first test fails at 50,010 and the second branch
        // adds the first 10.
        if (results.size() + data.size() <= maxNumResults) {
            results.addAll(data);
        } else if (results.size() < maxNumResults) {
            results.addAll(data.subList(0, maxNumResults - results.size()));
        }
    }

    private List<IEventNode> parseTraceEvents(String [] dict, byte [] raw) throws IOException {
        // Decodes with the dictionary as it stands at this point in the stream.
        return new MultiEventParser(dict, raw).parse();
    }

    @Override
    public void close() {
        // Closes the buffered stream, which also closes the stream passed to the constructor.
        Closer.close(in);
    }

    /**
     * Consumes the rest of the stream.
     *
     * @return map of trace event ids to lists of root events, each with its requests attached as kids
     */
    public Map<Long, ArrayList<IEventNode>> getExpandedTraces() throws IOException {
        // Unlike query, this method parses every root and every child. Each child blob becomes a
        // new EventNode that holds its RequestID, with the blob's decoded events as kids, and that
        // node is added under the parsed root.
        Map<Long, ArrayList<IEventNode>> retval = new HashMap<Long, ArrayList<IEventNode>>();

        int entry = in.read();
        final Map<Long, String> requestPatternsById = new HashMap<Long, String>();
        while (entry != -1) {
            if (entry == SpoolTraceWriter.OpcodeNewDictEntry) {
                final int index = in.readInt();
                final String value = in.readUTF().intern();
                if (index >= wireDict.length) {
                    wireDict = Arrays.copyOf(wireDict, index + 10);
                }
                wireDict[index] = value;
            } else if (entry == SpoolTraceWriter.OpcodeRequestId) {
                final long requestID = in.readLong();
                final String sql = in.readUTF();
                requestPatternsById.put(requestID, sql);
            } else if (entry == SpoolTraceWriter.OpcodeEvent) {
                final long traceEventID = in.readLong();
                in.readLong();
                final int byteCount = in.readInt();
                final byte [] raw = new byte [byteCount];
                in.readFully(raw);
                // Root blobs are parsed directly, with no inflate step; only child blobs are
                // checked for compression.
                final AnEventNode source = (AnEventNode)parser.parse(raw);
                final int childCount = in.readInt();
                final long [] childIds = new long [childCount];
                final int [] childSizes = new int [childCount];
                // The format writes all id and size pairs before any child bytes, so both arrays
                // must be full before the first blob is read.
                for (int x = 0; x < childCount; ++x) {
                    childIds[x] = in.readLong();
                    childSizes[x] = in.readInt();
                }
                for (int x = 0; x < childCount; ++x) {
                    final long childID = childIds[x];
                    final byte [] childRaw = new byte [childSizes[x]];
                    in.readFully(childRaw);
                    final EventNode wrap = new EventNode();
                    wrap.addLongData("RequestID", childID);
                    byte [] copy = childRaw;
                    if (childRaw.length > 2 && childRaw[0] != 1) {
                        copy = IOUtils.inflate(childRaw);
                    }
                    for (IEventNode kid : parseTraceEvents(wireDict, copy)) {
                        wrap.addKid((AnEventNode)kid);
                    }
                    source.addKid(wrap);
                }
                // Several events can share a trace event id; their roots are collected in stream
                // order under that id.
                ArrayList<IEventNode> theseTraces = retval.get(traceEventID);
                if (theseTraces == null) {
                    theseTraces = new ArrayList<IEventNode>();
                    retval.put(traceEventID, theseTraces);
                }
                theseTraces.add(source);
            } else {
                throw new IOException("Unknown opcode: " + entry + " in " + traceId);
            }
            entry = in.read();
        }
        return retval;
    }

    /**
     * @return the wire dictionary read so far.
     */
    public String [] getDictionary() {
        // Returns the live array, not a copy; a later dictionary record that grows it replaces
        // this array with a new one.
        return wireDict;
    }

    /**
     * request/trace set
     *
     * We walk the stream, printing any traces
     *
     * @param traceIds ids from different machines are allowed, but never useful.
     * @param tracesByPatternInto if null, then print the traces now.  Otherwise,
     * fall onto the lists of traces.
     * @param out where traces are printed when tracesByPatternInto is null; may be null.
     * @param requests if null, return everything.
     */
    public void dump(TLongHashSet traceIds, Map<String, ArrayList<IEventNode>> tracesByPatternInto, PrintWriter out,
                     TLongHashSet requests) throws IOException {
        // Request patterns come from OpcodeRequestId records and are looked up by child id, so a
        // child is matched to a pattern only if its request record came earlier in the stream.
        int entry = in.read();
        final Map<Long, String> requestPatternsById = new HashMap<Long, String>();
        while (entry != -1) {
            if (entry == SpoolTraceWriter.OpcodeNewDictEntry) {
                final int index = in.readInt();
                final String value = in.readUTF().intern();
                if (index >= wireDict.length) {
                    wireDict = Arrays.copyOf(wireDict, index + 10);
                }
                wireDict[index] = value;
            } else if (entry == SpoolTraceWriter.OpcodeRequestId) {
                final long requestID = in.readLong();
                final String sql = in.readUTF();
                requestPatternsById.put(requestID, sql);
            } else if (entry == SpoolTraceWriter.OpcodeEvent) {
                final long traceEventID = in.readLong();
                in.readLong();
                final int byteCount = in.readInt();
                final byte [] raw = new byte [byteCount];
                in.readFully(raw);
                // the root event is parsed but not used here
                parser.parse(raw);
                final int childCount = in.readInt();
                final long [] childIds = new long [childCount];
                final int [] childSizes = new int [childCount];
                for (int x = 0; x < childCount; ++x) {
                    childIds[x] = in.readLong();
                    childSizes[x] = in.readInt();
                }
                for (int x = 0; x < childCount; ++x) {
                    final long childID = childIds[x];
                    final byte [] childRaw = new byte [childSizes[x]];
                    // Each child's bytes are read before the filters are checked, so the stream
                    // stays aligned when the child is not wanted.
                    in.readFully(childRaw);
                    if (requests != null && !requests.contains(childID)) {
                        continue;
                    }
                    // When printing, each child gets a new list, so only that child's traces are
                    // printed. When grouping, lists are shared by pattern, and a child with no
                    // earlier request record is stored under a null pattern key.
                    ArrayList<IEventNode> theseTraces = new ArrayList<IEventNode>();
                    if (tracesByPatternInto != null) {
                        ArrayList<IEventNode> putted = tracesByPatternInto.get(requestPatternsById.get(childID));
                        if (putted == null) {
                            putted = new ArrayList<IEventNode>();
                            tracesByPatternInto.put(requestPatternsById.get(childID), putted);
                        }
                        theseTraces = putted;
                    }
                    if (traceIds == null || traceIds.contains(traceEventID)) {
                        // The cap applies to the target list. In grouping mode a pattern's list
                        // grows across children, so once it holds DefaultMaxNumTraceResults
                        // traces, later blobs for that pattern add nothing.
                        parseTraceBlob(childRaw, theseTraces, DefaultMaxNumTraceResults);
                        if (tracesByPatternInto == null) {
                            dumpTraces(out, theseTraces, requestPatternsById.get(childID));
                        }
                    }
                }
            } else {
                throw new IOException("Unknown opcode: " + entry + " in " + traceId);
            }
            entry = in.read();
        }
    }

    /**
     * A null writer makes the call do nothing, which lets dump run in printing mode with no
     * output.
     */
    public static void dumpTraces(PrintWriter out, ArrayList<IEventNode> traces, String requestPattern) {
        if (out == null) { return; }
        for (IEventNode trace : traces) {
            // Text dump
            dumpTrace(out, requestPattern, trace);
        }
    }

    public static void dumpTrace(PrintWriter out, String requestPattern, IEventNode trace) {
        if (out == null) { return; }
        out.println("Trace for " + requestPattern);
        out.println(trace.toMultiLineString());
        out.println();
    }

    /**
     * Unlike the dump methods, this one has no null check on out.
     */
    public static void dumpExportHeader(String agentName, long fileStartTime, PrintWriter out) {
        out.println("Trace file from " + agentName + " starting at " + new Date(fileStartTime));
        out.println();
    }

    /**
     * Wraps the pattern map in a one-entry map whose key is an empty map, which is the shape that
     * TraceViewerUtils.buildTraceViewerEntries takes here.
     */
    public static HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>> remap(Map<String, ArrayList<IEventNode>> tracesByPattern) {
        // all traces go under a single empty partition key (the viewer reads its source names)
        HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>> tracesByPartitionHack = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
        tracesByPartitionHack.put(new HashMap<String, String>(), tracesByPattern);
        return tracesByPartitionHack;
    }

    public static void main(String [] args) throws Exception {
        // Logging defaults to off for this command-line tool unless the property is set.
        if (System.getProperty("enable.logging") == null) {
            System.setProperty("enable.logging", "false");
        }
        if (args.length == 0) {
            System.out.println("Usage: [-gui] < file>");
            return;
        }
            // With one argument, that argument is the file. With more, the second is the file and
            // the first is never checked, so any word works in place of -gui.
            final File in = new File(args.length == 1 ? args[0] : args[1]);
            final SpoolTraceReader reader = new SpoolTraceReader(in);
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, DataUtils.Utf8Charset));
            dumpExportHeader(reader.getAgentName(), reader.getLocalStartTime(), out);
            if (args.length == 1) {
                reader.dump(null, null, out, null);
            } else {
                final Map<String, ArrayList<IEventNode>> tracesByPattern = new HashMap<String, ArrayList<IEventNode>>();
                try {
                    // A read error is only logged here, so the traces grouped before the failure
                    // are still shown.
                    reader.dump(null, tracesByPattern, out, null);
                } catch (IOException e) {
                    Globals.Log.error("Error reading " + in + ": " + e, e);
                }
                if (!tracesByPattern.isEmpty()) {
                    // the viewer is built on the Swing thread
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                    final TraceViewerPanel viewer =
                        new TraceViewerPanel(TraceViewerUtils.buildTraceViewerEntries(
                            remap(tracesByPattern), null, null), null, null, null, null, null, null, null);
                    final BlueFrame frame = new BlueFrame("Trace viewer");
                    frame.setLayout(new BorderLayout());
                    frame.add(viewer, BorderLayout.CENTER);
                    frame.packAndShow(null);
                    } });
                }
            }
            reader.close();
            out.flush();
            out.close();
    }
}
