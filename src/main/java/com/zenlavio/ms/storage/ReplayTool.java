/*
 * Replays recorded agent event files against a server, with one socket connection standing in for
 * each recorded agent. The inputs are black-box files, NDAT or QDAT files, or a directory or .fff
 * archive that holds them. main parses the options, gathers the replay and .strc trace files, and
 * starts one thread per copy; each thread builds a ReplayTool with an IP-offsetting rewriter and
 * calls start. start replays the first reader's starting graph, then every reader in sorted order.
 * Each recorded bundle goes through toolReplayBundle, which fills the shared eventQueue event by
 * event and then flushes it through the connection mapper. The mapper keeps one ReplayCollector
 * per recorded source UUID and resends each bundle under that collector's session UUID.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.EventNodeRewriter;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.blackbox.BlackBoxReader;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioSslContext;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.ms.trace.SpoolTraceReader;
import com.zenlavio.util.ByteOrder;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.UnZipper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The replay tool allows feeding in NDAT and QDAT files for testing, either
 * in realtime or non.
 */
public class ReplayTool implements DataDictionary {
    /**
     * Handed to the ReplayThrottle when it is created; main passes 1 when neither --realtime nor
     * --speed is given.
     */
    private final int             speedupFactor;
    /**
     * Server address that every reader and new ReplayCollector connection is given.
     */
    private final InetSocketAddress address;
    /**
     * Applied to every event that reaches the queue, and also to trace children before their kids
     * are re-encoded into request-log blobs; main passes an IPOffsettingRewriter.
     */
    private final EventNodeRewriter nodeRewriter;
    /**
     * Runs after nodeRewriter, and only on ClientRequestLog and ServerRequestLog events; it
     * rebuilds their trace data from the loaded .strc files.
     */
    private final EventNodeRewriter requestLogRewriter;
    private final NewSchoolReplayConnectionMapper connectionMapper;
    /**
     * Sorted with their own compareTo before replay; start treats element 0 specially.
     */
    private final IStorageFileReader[] readers;
    /**
     * Keyed by trace session UUID; toolReplay uses these to send a session's key dictionary when
     * TraceSessionStarted is seen.
     */
    private final Map<UUID,SpoolTraceReader> traceReaders = new ConcurrentHashMap<UUID,SpoolTraceReader>();
    /**
     * For each trace session, the expanded traces from its SpoolTraceReader, indexed by trace
     * event id; the request-log rewriter looks up the recorded TraceEventId here.
     */
    private final Map<UUID, Map<Long,ArrayList<IEventNode>>> traces = new ConcurrentHashMap<UUID, Map<Long,ArrayList<IEventNode>>>();

    /**
     * Zero means no event has been paced yet; the throttle is created when this is first set.
     */
    private long       firstEventTime = 0;
    private ReplayThrottle throttle = null;
    /**
     * Passed to every ReplayCollector and written during its handshake.
     */
    private byte[]   collectorProtocolVersion;

    /**
     * The outgoing bundle for the input bundle currently being replayed; it is set only between
     * the start of toolReplayBundle and flushQueue. toolReplay and the request-log rewriter read
     * its source to find the current collector.
     */
    private EventBundle eventQueue;

    /**
     * Builds the request-log rewriter, opens a reader for each recognised replay file, sorts the
     * readers, then loads the trace files. It throws IOException when no replay file could be
     * opened, while trace files that fail to load are only logged and skipped.
     */
    public ReplayTool(List<File> replayFiles, List<File> traceFiles, int speedupFactor, byte[] collectorProtocolVersion, InetSocketAddress address, EventNodeRewriter nodeRewriter)
        throws GeneralSecurityException, IOException {
        this.speedupFactor = speedupFactor;
        this.address = address;
        this.nodeRewriter = nodeRewriter;
        this.collectorProtocolVersion = collectorProtocolVersion;
        // Builds a copy of the node without TraceEventId, then adds one kid per trace child found
        // for that id, each carrying RequestID and a RequestLog blob encoded by the current
        // collector.
        requestLogRewriter = new EventNodeRewriter() {
                public EventNode rewrite(IEventNode node) {
                    final EventNode result = new EventNode();
                    // Strip out the TraceEventId
                    node.iterateData(new EventDataConsumer() {
                            public void booleanData(String name, boolean data) throws Exception { result.addBooleanData(name, data); }
                            public void bytesData(String name, byte[] data) throws Exception { result.addByteData(name, data); }
                            public void intArrayData(String name, int[] data) throws Exception { result.addIntArrayData(name, data); }
                            public void stringArrayData(String name, String[] data) throws Exception { result.addStringArrayData(name, data); }
                            public void bytesArrayData(String name, byte[][] data) throws Exception { result.addBytesArrayData(name, data); }
                            public void blobData(String name, byte[] data) throws Exception { result.addBlobData(name, data); }
                            public void dateData(String name, long data) throws Exception { result.addDateData(name, data); }
                            public void intData(String name, int data) throws Exception { result.addIntData(name, data); }
                            public void longData(String name, long data) throws Exception {
                                if ("TraceEventId".equals(name)) return;
                                result.addLongData(name, data);
                            }
                            public void fixedPointData(String name, int data) throws Exception { result.addFixedPointData(name, data); }
                            public void stringData(String name, String data) throws Exception { result.addStringData(name, data); }
                        });
                    // Relies on eventQueue being set and on toolReplay having already called
                    // connectIfNeeded for this source, so the collector exists.
                    ReplayCollector collector = connectionMapper.originalUUID2collector.get(eventQueue.getSource());
                    UUID traceSessionUUID = collector.getTraceSessionUUID();
                    // Null when the collector has no active trace session, or when no .strc file
                    // for that session was loaded.
                    Map<Long,ArrayList<IEventNode>> map = traceSessionUUID == null ? null : traces.get(traceSessionUUID);
                    // Read from the input node, because the copy being built no longer has this
                    // field.
                    Long traceEventId = node.getLongData("TraceEventId");
                    if (map != null) {
                        Globals.Log.debug("Mapped traceEventId=" + traceEventId + " event node " + node.toMultiLineString());
                        // For example, if id 7 maps to two nodes that each have three kids, the
                        // result gains six RequestID/RequestLog kids; an id with no entry leaves
                        // the copy with no added kids, but it is still returned.
                        ArrayList<IEventNode> mapped = map.get(traceEventId);
                        if (mapped != null) for(IEventNode e : mapped) {
                            for(IEventNode child : e.getKids()) {
                                EventNode child2 = new EventNode();
                                child2.addLongData("RequestID", child.getLongData("RequestID"));
                                // The child first goes through nodeRewriter, and then only its
                                // kids are emitted and deflated by the collector.
                                child2.addBlobData("RequestLog", collector.createTraceBlob(nodeRewriter.rewrite(child).getKids()));
                                result.addKid(child2);
                            }
                        }
                    } else {
                        Globals.Log.debug("Unable to map traceSession=" + traceSessionUUID + 
                                          " traceEventId=" + traceEventId + " in event: " + node.toMultiLineString());
                        // With pedantic set, the whole process exits; otherwise null is returned
                        // and toolReplay drops the event.
                        if (pedantic) {
                            Globals.Log.error("Problem locating data for trace session " + traceSessionUUID);
                            Globals.Log.error("The file " + traceSessionUUID + ".strc" + " needs to be present in the FFF/directory being replayed.");
                            Globals.Log.error("Forcing ReplayTool shutdown (avoid replay shutdown by running with --no-pedantic)");
                            System.exit(1);
                        } else return null;
                    }
                    return result;
                }
            };
        // Assigned after the rewriter is built, which works because the rewriter reads
        // connectionMapper only when rewrite is called during replay.
        this.connectionMapper = new NewSchoolReplayConnectionMapper();
        ArrayList<IStorageFileReader> l = new ArrayList<IStorageFileReader>();
        // The name picks the reader: .bb first, then NDAT, then QDAT. Any other name is skipped
        // without a log line, and files whose reader throws IOException are logged and skipped.
        for(File f : replayFiles){
            try {
                IStorageFileReader reader = null;
                if (f.getName().endsWith(".bb")) {
                    reader = new BBReplayReader(f, address);
                }
                else if (StorageConstants.isNDAT(f.getName()))
                    reader = new NDATReplayReader(f, address);
                else if (StorageConstants.isQDAT(f.getName()))
                    reader = new QDATReplayReader(f, address);
                else continue;
                Globals.Log.info("Adding " + f + " to replay list");
                l.add(reader);
            }catch( IOException ex){
                Globals.Log.warn("Skipping " + f + " exception " + ex);
            }
        }
        if (l.isEmpty()) throw new IOException("No readable files were found");
        // BBReplayReader orders by file path among its own kind and returns 1 when compared with
        // any other reader.
        Collections.sort(l);

        this.readers = l.toArray(new IStorageFileReader[0]);

        for(File f : traceFiles){
            try {
                SpoolTraceReader reader = new SpoolTraceReader(f);
                Globals.Log.info("Adding " + f + " to trace replay: agent=" + reader.getAgentName() + " start=" + reader.getLocalStartTime());
                // Both maps share the session key, so a second file with the same trace session
                // replaces the first.
                traces.put(reader.getTraceSession(), reader.getExpandedTraces());
                traceReaders.put(reader.getTraceSession(), reader);
            }catch( IOException ex){
                Globals.Log.warn("Skipping " + f + " exception " + ex);
            }
        }
    }

    /**
     * Any IOException or Throwable during replay goes to bailout, which ends the process. The
     * starting graph of the first reader is fed through the same toolReplayBundle path as the
     * later full replay.
     */
    public void start() {
        Globals.Log.info("Replaying " + readers.length + " files");

        try {
            // replay the first file's connection graph
            readers[0].replayStartingGraph(new ZenlaVioEventListener(){
                    public void eventsHappened(IEventBundle bundle){
                        try {
                            toolReplayBundle(bundle);
                        } catch(Throwable ex) {
                            bailout(ex);
                        }
                    }
                });
        } catch(IOException ex) {
            bailout(ex);
        }

        for(IStorageFileReader reader : readers) {
            Globals.Log.info("Replaying a new file: " + reader);
            try {
                // When a later file is not continuous with the one before it, all connections are
                // dropped, so its events open new connections. The first reader is exempt because
                // its graph was just replayed.
                if (!reader.wasContinuousFromLast() && reader != readers[0]) {
                    connectionMapper.closeAll();
                }
                reader.replayAll();
            }catch( IOException ex){
                bailout(ex);
                return;
            }
            Globals.Log.info("Read " + reader.getEventCount() + " events");
        }                
    }

    /**
     * System.exit stops the whole JVM, so a failure in one copy thread also ends every other copy.
     */
    private void bailout(Throwable ex) {
        Globals.Log.warn("Exception while replaying.", ex);
        Globals.Log.warn("Shutting down");
        close();
        System.exit(1);
    }

    /**
     * Each reader is closed through Closer, then every connection is disconnected and the mapper
     * is emptied.
     */
    private void close(){
        //close the readers and all replay connections
        if(readers != null){
            for(int i=0; i<readers.length; i++){
                Closer.close(readers[i]);
            }
        }
        connectionMapper.closeAll();
    }
    
    /**
     * Static, so it is shared by all copies; when true, missing trace data or a failed collector
     * lookup in eventsHappened ends the process with status 1.
     */
    public static boolean pedantic = false;

    static {
        // Sets the root logger name as soon as this class is initialized.
        GlobalsConfig.RootLoggerName = "Replay";
    }

    /**
     * The new bundle keeps the input's source, local event time and event count. Each event is
     * passed to toolReplay with the bundle's local time, and the queue is flushed even if every
     * event was filtered out.
     */
    protected void toolReplayBundle(IEventBundle bundle) throws Throwable {
        eventQueue = new EventBundle(bundle.getSource(), bundle.getLocalEventTime(),bundle.getNumEvents());

        for(IEventNode event : bundle.getEvents()) {
            toolReplay(bundle.getLocalEventTime(), bundle.getSource(), event, address);
        }

        flushQueue();
    }

    /**
     * Clearing the field after the hand-off keeps any later lookup from using the previous
     * bundle's source.
     */
    private void flushQueue() throws Throwable {
        connectionMapper.eventsHappened(eventQueue);
        eventQueue = null;
    }

    /**
     * We want to maintain these invariants in these consecutive files:
     *
     * All connectIfNeeded events map to actual connections.
     * Not all connected agents send events
     * Not all agents disconnect
     * All data comes from live agents
     *
     * Legal conversations:
     *
     * connectIfNeeded: 
     *   - can lead to no connection (pattern matches)
     *   - can lead to (up to conn limit) any number of new connections
     *
     * eventsHappened:
     *   - as long as output bundle is non-empty, must actually flush
     *     updated map of alive connections
     *
     * disconnect:
     *  - there may be a connection: kill it
     *  - there may be none: do nothing
     *  
     */

    private void toolReplay(long firstEventTime, UUID uuid, IEventNode event, SocketAddress address) throws Throwable {
        // The firstEventTime parameter shadows the field and holds the bundle's local event time.
        // AgentConnected, AgentDisconnected, FactFinderInformation and AlertThresholdExceeded only
        // manage connections or are ignored; they are never queued.
        String eventType = event.getType();
        if("AgentConnected".equals(eventType)) {
            Globals.Log.info("Handling AgentConnected event for agent " + uuid);
            connectionMapper.connectIfNeeded(uuid, address, collectorProtocolVersion);
        }else if("AgentDisconnected".equals(eventType)) {
            Globals.Log.info("AgentDisconnected event for agent " + uuid);
            connectionMapper.close(uuid);
        }else if("FactFinderInformation".equals(eventType)) {
            Globals.Log.info("FactFinderInformation event for server context " + uuid);
            // Opens the connection if needed and marks it as a server-context agent, which
            // silences its disconnect error log.
            connectionMapper.addServerContext(uuid, address, collectorProtocolVersion);
        }else if("AlertThresholdExceeded".equals(eventType)){
            // do nothing
        }else{
            // We have a normal agent
            connectionMapper.connectIfNeeded(uuid, address, collectorProtocolVersion);
            // The session's non-null dictionary keys are sorted and de-duplicated by the TreeSet
            // before being sent, ahead of subscribedToEvent, which records the session and then
            // drops this event.
            if ("TraceSessionStarted".equals(eventType)) {
                SpoolTraceReader reader = traceReaders.get(event.getGuidData("TraceSessionId"));
                if (reader != null) {
                    Set<String> keys = new TreeSet<String>();
                    for(String k : reader.getDictionary())
                        if (k != null)
                            keys.add(k);
                    // The queue's source equals uuid here, because toolReplayBundle passes the
                    // bundle's source as uuid.
                    ReplayCollector collector = connectionMapper.originalUUID2collector.get(eventQueue.getSource());
                    if (!keys.isEmpty()) {
                        collector.sendKeyDefinition(keys);
                    }
                } else {
                    Globals.Log.warn("Unable to locate a traceReader for TraceSessionId: " + event.getGuidData("TraceSessionId") +
                                     " on " + eventQueue.getSource());
                    Globals.Log.warn("Trace file is not present: " + event.getGuidData("TraceSessionId") + ".strc");
                }
            } else if ("MachineConfiguration".equals(eventType)) {
                // Renames the live collector after the recorded ComputerName.
                connectionMapper.originalUUID2collector.get(eventQueue.getSource()).
                    setName(event.getStringData("ComputerName"));
            }

            // Drops trace start/stop events, request logs while the server has them disabled, and
            // any event with no live collector.
            if (!connectionMapper.subscribedToEvent(uuid, event)) return;

            long now = System.currentTimeMillis();
            // The throttle is created lazily on the first event that passes the subscription
            // check, so pacing starts from that event's bundle time.
            if (this.firstEventTime == 0) {
                this.firstEventTime = firstEventTime;
                throttle = new ReplayThrottle(speedupFactor);
            }
            long delay = throttle.delayForTimestamp(now, firstEventTime);
            if (delay > 0)
                Thread.sleep(delay);

            // The request-log rewriter works on nodeRewriter's output rather than the raw recorded
            // node.
            event = nodeRewriter.rewrite(event);
            // The request log rewriter is responsible for dealing with trace stuff
            if ("ClientRequestLog".equals(eventType) || 
                "ServerRequestLog".equals(eventType))
                event = requestLogRewriter.rewrite(event);

            // If the rewrite returns a null event node, skip it.
            if (event != null)
                eventQueue.addEvent(event);
        }
    }

    /**
     * Adapts NewStorageReader so each bundle it produces is fed into toolReplayBundle.
     */
    private class NDATReplayReader extends NewStorageReader {
        public NDATReplayReader(File f, SocketAddress addr) throws IOException {
            super(f, false);
        }

        /**
         * The Throwable is rethrown unchecked through SneakyThrow so it can leave a method that
         * declares no checked exceptions.
         */
        public void replay(IEventBundle bundle){
            try {
                toolReplayBundle(bundle);
            } catch(Throwable ex) {
                Globals.Log.warn("Replay tool sneakily throwing", ex);    
                SneakyThrow.sneakyThrow(ex);
            }
        }

        /**
         * Used in start's per-file log line.
         */
        public String toString() {
            return "NDATReplayReader: " + getFileName() + " containing " + getEventCount() + " events from " + getFileStartTime();
        }
    }

    /**
     * Adapts QdatReader so each bundle it produces is fed into toolReplayBundle.
     */
    private class QDATReplayReader extends QdatReader {
        public QDATReplayReader(File f, SocketAddress addr) throws IOException {
            super(f);
        }

        public void replay(IEventBundle bundle){
            try {
                toolReplayBundle(bundle);
            } catch(Throwable ex) {
                Globals.Log.warn("Replay tool sneakily throwing", ex);    
                SneakyThrow.sneakyThrow(ex);
            }
        }

        public String toString() {
            return "QDATReplayReader: " + getFileName() + " containing " + getEventCount() + " events from " + getFileStartTime();
        }
    }

    /**
     * Reads a black-box file from a FileInputStream under a fresh random session UUID, and replays
     * it by pulling bundles directly with readNextEvent.
     */
    private class BBReplayReader extends BlackBoxReader {
        private final ArrayList<ZenlaVioEventListener> listeners = new ArrayList<ZenlaVioEventListener>();
        private final File bbFile;

        public BBReplayReader(File f, SocketAddress addr) throws IOException {
            super(f.getName(), new FileInputStream(f));
            addThisToTimestamps(0L);
            setSessionUUID(UUID.randomUUID());
            bbFile = f;
        }

        public void replay(IEventBundle bundle){
            try {
                toolReplayBundle(bundle);
            } catch(Throwable ex) {
                Globals.Log.warn("Replay tool sneakily throwing", ex);    
                SneakyThrow.sneakyThrow(ex);
            }
        }

        /**
         * Reads bundles until readNextEvent returns null, sending each one through replay.
         */
        public void replayAll() throws IOException {
            IEventBundle event = readNextEvent();
            while (event != null) {
                replay(event);
                event = readNextEvent();
            }
        }

        /**
         * Like replayAll, but each bundle goes to the given listener instead of replay.
         */
        public void replayStartingGraph(ZenlaVioEventListener listener) throws IOException {
            IEventBundle event = readNextEvent();
            while (event != null) {
                listener.eventsHappened(event);
                event = readNextEvent();
            }
        }

        public void addListener(ZenlaVioEventListener listener) {
            listeners.add(listener);
        }

        /**
         * Between two BB readers, the order follows File's path comparison.
         */
        public int compareTo(IStorageFileReader other) {
            if ( !(other instanceof BBReplayReader)) return 1;
            return bbFile.compareTo(((BBReplayReader)other).bbFile);
        }
    }

    /**
     * Only prints; each caller decides whether to return, exit or carry on.
     */
    private static void usage() {
        System.out.println("Usage: ReplayTool [--realtime|--speed=n] [--pedantic|--no-pedantic] [--cdelay=n] [--protocol=n]");
        System.out.println("                  [--copies=n] [--offsets=w.x.y.z] [--server=address] [--port=p] <.ndat file, .qdat file, .fff file, or directory to replay>");
    }

    /**
     * Parses the text after the first '=', so "--speed=4" gives 4; a missing or non-numeric value
     * throws NumberFormatException.
     */
    private static int extractNumeric(String s) {
        return Integer.parseInt(s.substring(s.indexOf('=')+1));
    }

    /**
     * Usage: Replay [--realtime|--speed=n] [--protocol=n] [--copies=n] [--offsets=w.x.y.z] [--server=address] [--port=port] <.ndat file, .qdat file, or directory to replay>
     *
     * Speed, if specified, overrides realtime.
     * Copies, if specified, will be used to create cloned streams.  If more than one, the offsets
     * must be used to indicate how to offset each slices.  The first number will multiply the first entry.
     */
    private static int connectDelay = 50;
    public static void main(String args[]) throws Exception {
        Globals.load();
        Globals.initializeSwingThreadHangDetection();

        int protocolVersionNo = 6;
        // --protocol writes its number into this same array with putBigEndian rather than
        // allocating a new one.
        byte[] protocolVersion = AgentUtils.ProtocolVersion6AsBytes;
        int speedupFactor = 0;
        int copies = 0;
        int offsetW = 0, offsetX = 0, offsetY = 0, offsetZ = 0;
        int argNum = 0;
        String offsets = null;
        String server = "127.0.0.1";
        int port = Server.getServerConfigPort();
        String str = System.getProperty("replaytool.interconnect.delay");
        if (str != null) {
            try {
                connectDelay = Integer.parseInt(str);
                Globals.Log.info("Using property specified delay after connect: " + connectDelay);
            } catch (NumberFormatException nfe) {
                Globals.Log.error("Bad format for replaytool.interconnect.delay, using default (" + connectDelay + "ms)", nfe);
            }
        }
        // With no arguments at all, usage is printed and the process exits with status 0.
        if (args.length == 0) {
            usage();
            System.exit(0);
        }
        String source = args[0];

        // Options are matched on a lower-cased copy, but server, port, offsets and cdelay are read
        // from the original text. The first argument that is not an option ends the loop, and
        // argNum counts the options consumed.
        for( final String arg : args){
            String lc_arg = arg.toLowerCase();
            if( lc_arg.equals("--help") || lc_arg.equals("-help") ) {
                usage();
                return;
            } else if( lc_arg.equals("--realtime") || lc_arg.equals("-realtime") ) {
                // A repeated speed or realtime option prints usage but keeps going, and the later
                // value wins; --copies behaves the same way.
                if (speedupFactor != 0) usage();
                speedupFactor = 1;
                argNum++;
            } else if (lc_arg.startsWith("--speed=") || lc_arg.startsWith("-speed=") ) {
                if (speedupFactor != 0) usage();
                speedupFactor = extractNumeric(lc_arg);
                argNum++;
            } else if (lc_arg.startsWith("--copies=") || lc_arg.startsWith("-copies=") ) {
                if (copies != 0) usage();
                copies = extractNumeric(lc_arg);
                argNum++;
            } else if (lc_arg.startsWith("--protocol=") || lc_arg.startsWith("-protocol=") ) {
                protocolVersionNo = extractNumeric(lc_arg);
                AgentUtils.putBigEndian(protocolVersionNo, protocolVersion);
                argNum++;
            } else if (lc_arg.startsWith("--offsets=") || lc_arg.startsWith("-offsets=") ) {
                offsets = arg.substring(arg.indexOf('=')+1);
                argNum++;
            } else if (lc_arg.startsWith("--server=") || lc_arg.startsWith("-server=")) {
                server = arg.substring(arg.indexOf('=')+1);
                argNum++;
            } else if (lc_arg.startsWith("--port=") || lc_arg.startsWith("-port=") ) {
                port = Integer.parseInt(arg.substring(arg.indexOf('=')+1));
                argNum++;
            } else if (lc_arg.startsWith("--pedantic") || lc_arg.startsWith("-pedantic")) {
                pedantic = true;
                argNum++;
            } else if (lc_arg.startsWith("--no-pedantic") || lc_arg.startsWith("-no-pedantic")) {
                pedantic = false;
                argNum++;
            } else if (lc_arg.startsWith("--cdelay=") || lc_arg.startsWith("-cdelay=")) {
                connectDelay = Integer.parseInt(arg.substring(arg.indexOf('=')+1));
                argNum++;
            } else if (lc_arg.startsWith("--same-uuids") || lc_arg.startsWith("-same-uuids")) {
                useOriginalUUIDs = true;
                argNum++;
            } else break;
        }
        
        // Exactly one path must follow the options. For example, ["dir","--speed=2"] stops at
        // "dir" with argNum 0, prints usage, replays "dir" and ignores the speed option; if the
        // arguments are all options, main returns.
        if (argNum != args.length - 1) usage();
        if (argNum >= args.length) return;

        // Zero means no speed was given, which becomes 1.
        if (speedupFactor == 0) speedupFactor = 1;
        if (copies == 0) copies = 1;
        String source_path = args[argNum];

        if (copies > 1) {
            if (offsets == null) {
                Globals.Log.error("Multiple copies, but no offset given. If you really want to test collisions, use --offsets=0.0.0.0");
                usage();
                return;
            }
            String[] pieces = offsets.split("[.]");
            if (pieces.length != 4) {
                Globals.Log.error("Offsets should have four parts separated by dots");
                usage();
                return;
            }
            offsetW = Integer.parseInt(pieces[0]);
            offsetX = Integer.parseInt(pieces[1]);
            offsetY = Integer.parseInt(pieces[2]);
            offsetZ = Integer.parseInt(pieces[3]);            
            Globals.Log.info("Offsets: " + offsetW + " " + offsetX + " " + offsetY + " " + offsetZ);
        }

        Globals.Log.info("Starting " + copies + " copies of " + source_path + "... (speed=" + speedupFactor + ", protocol=" + Arrays.toString(protocolVersion) + ")");
        Globals.Log.info("Connecting to " + server + ":" + port);
        File sourceFile = new File(source_path);
        File tmpDir = null;
        final List<File> files;
        final List<File> traceFiles;
        FilenameFilter ndatQdatFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) { return StorageConstants.isNDAT(name) || StorageConstants.isQDAT(name); }
            };
        FilenameFilter traceFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) { return name.endsWith(".strc"); }
            };
        // A directory is searched recursively. An .fff file is unzipped into a temp directory,
        // made by creating a temp file, deleting it and recreating that path as a directory. Any
        // other path is replayed alone, with no trace files.
        if( sourceFile.isDirectory() ) {
            // The directory filter keeps only names that StorageConstants treats as NDAT or QDAT.
            files = DirUtils.listFilesRecursively(sourceFile, ndatQdatFilter);
            traceFiles = DirUtils.listFilesRecursively(sourceFile, traceFilter);
        } else if( sourceFile.getName().toLowerCase().endsWith(".fff")) {
            tmpDir = File.createTempFile("temp", "dir");
            DirUtils.thoroughlyDelete(tmpDir);
            DirUtils.ensureDirectory(tmpDir);
            Globals.Log.info("Unzipping " + sourceFile.getName() + " to temp dir " + tmpDir.getAbsolutePath() + " for replay...");
            UnZipper.unzip(sourceFile, tmpDir);
            files = DirUtils.listFilesRecursively(tmpDir, ndatQdatFilter);
            traceFiles = DirUtils.listFilesRecursively(tmpDir, traceFilter);
        } else {
            files = Arrays.asList(sourceFile);
            traceFiles = Collections.emptyList();
        }

        final InetSocketAddress serverAddress = new InetSocketAddress(server, port);

        final int finalSpeedupFactor = speedupFactor;
        final File finalTmp = tmpDir;
        // Every copy shares the same file lists but builds its own ReplayTool, mapper and
        // connections. An exception is printed, and the replay is still closed in finally.
        Thread[] threads = new Thread[copies];
        for (int i = 0 ; i < copies ; i++) {
            IPOffsettingRewriter rewriter = new IPOffsettingRewriter((i+1)*offsetW, (i+1)*offsetX, (i+1)*offsetY, (i+1)*offsetZ);
            threads[i] = new Thread("Replay copy " + (i+1)) {
                    public void run() {
                        Globals.Log.info("Connecting on port " + serverAddress.getPort());
                        ReplayTool replay = null;
                        try {
                            replay = new ReplayTool(files, traceFiles, finalSpeedupFactor, protocolVersion,
                                                    serverAddress, rewriter);
                            replay.start();
                            Globals.Log.info("Read all events");
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if(replay != null) {
                                replay.close();
                            }
                            Globals.Log.info(getName() + " complete");
                        }           
                    }
                };
        }

        // Each thread is started 30 seconds after the previous one, and main then waits for all of
        // them.
        for (Thread thread : threads) {
            thread.start();
            Thread.sleep(30000L);
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // The unzipped temp directory exists only for .fff input and is deleted once every copy
        // has finished.
        if (finalTmp != null) DirUtils.thoroughlyDelete(finalTmp);
        Globals.Log.info("Exiting");
        System.exit(0);
    }

    /**
     * Set by --same-uuids; it makes each ReplayCollector use the recorded agent UUID as its
     * instance id instead of a random one.
     */
    private static boolean useOriginalUUIDs = false;

    /**
     * Maps recorded source UUIDs to live ReplayCollector connections; each ReplayTool owns one
     * mapper.
     */
    private static class NewSchoolReplayConnectionMapper {
        private Map<UUID,ReplayCollector> originalUUID2collector = new ConcurrentHashMap<UUID,ReplayCollector>();

        /**
         * Disconnects every collector and empties the map, so the next event for any source opens
         * a new connection.
         */
        public void closeAll(){
            for(ReplayCollector collector : originalUUID2collector.values()){
                collector.disconnect();
            }
            originalUUID2collector.clear();
        }

        /**
         * Removing the entry before disconnecting means a later event for this UUID opens a fresh
         * connection; an unknown UUID is ignored.
         */
        public void close(UUID uuid){
            ReplayCollector collector = originalUUID2collector.remove(uuid);
            Globals.Log.info("Close connection for " + uuid);
            if(collector != null){
                collector.disconnect();
            } else {
                // do nothing -- it isn't necessarily an error to disconnect a connection that isn't open
            }
        }
        
        public void addServerContext(UUID uuid, SocketAddress addr, byte[] agentProtocolVersion) throws IOException {
            connectIfNeeded(uuid, addr, agentProtocolVersion);
            originalUUID2collector.get(uuid).setFFContextAgent(true);
        }

        /**
         * Opens at most one connection per recorded UUID, over a plain Socket to the address,
         * which must be an InetSocketAddress. The collector is registered, started, then given
         * connectDelay milliseconds before replay continues.
         */
        public void connectIfNeeded(UUID uuid, SocketAddress addr, byte[] agentProtocolVersion) throws IOException {
            if(originalUUID2collector.containsKey(uuid)) return;

            InetSocketAddress iaddr = ((InetSocketAddress) addr);
            ReplayCollector rc = new ReplayCollector((useOriginalUUIDs ? uuid : UUID.randomUUID()),
                                                     new Socket(iaddr.getAddress(), iaddr.getPort()),
                                                     agentProtocolVersion);
            Globals.Log.info("New ReplayCollector: UUID=" + uuid + " Instance=" + rc.getCollectorInstanceID());

            originalUUID2collector.put(uuid, rc);
            rc.start();

            try {
                // Pause a little to wait longer for server to connect.
                Thread.sleep(connectDelay);
            } catch (InterruptedException ignored) {
                // Keep moving, close enough.
            }
        }

        /**
         * A missing collector is logged with the event and the event is dropped.
         */
        public boolean subscribedToEvent(UUID uuid, IEventNode event) {
            ReplayCollector rc = originalUUID2collector.get(uuid);
            if (rc == null) {
                Globals.Log.error("Event before connectIfNeeded: " + uuid);
                Globals.Log.error(event.toMultiLineString());
                return false;
            }
            return rc.subscribedToEvent(event);
        }

        /**
         * Rebuilds the bundle with the collector's session UUID as its source, replacing the
         * recorded UUID, then sends it through Collector.send.
         */
        public void eventsHappened(EventBundle eventQueue){
            ReplayCollector rc = originalUUID2collector.get(eventQueue.getSource());
            if (rc == null) {
                Globals.Log.error("EventBundle before connectIfNeeded: " + eventQueue.getSource());
                return;
            }
            EventBundle translated_bundle = new EventBundle(rc.getSessionUUID(), eventQueue.getLocalEventTime(), eventQueue.getNumEvents());
            for(IEventNode event : eventQueue.getEvents()) translated_bundle.addEvent(event);
            
            // A null lookup is logged and exits only under pedantic; otherwise the bundle is still
            // sent.
            if (Collector.getCollectorForBundle(translated_bundle) == null) {
                Globals.Log.error("Problem with connection for eventQueue.source=" + eventQueue.getSource() +
                                  " rc.uuid=" + rc.getSessionUUID());
                if (pedantic) {
                    Globals.Log.error("Forcing ReplayTool shutdown (avoid replay shutdown by running with --no-pedantic)");
                    System.exit(1);
                }
            }
            Collector.send(translated_bundle);
        }
    }

    // Pretend to be an Agent.
    public static class ReplayCollector extends Collector
    {
        /**
         * Set true at the end of installSsl, and set false by disconnect or by the first
         * communication error; flushEvents waits on it.
         */
        private volatile boolean connected;
        /**
         * Toggled by SetEventSubscriptions commands in publish; request-log events pass
         * subscribedToEvent only while it is true.
         */
        private volatile boolean requestLogsEnabled = false;
        private volatile boolean isFactFinderContextAgent = false;
        /**
         * Set by TraceSessionStarted and cleared by TraceSessionStopped inside subscribedToEvent;
         * the request-log rewriter reads it to find trace data.
         */
        private UUID traceSessionUUID = null;

        /**
         * After the superclass constructor, the protocol version and instance id are overwritten,
         * and the emitter is switched to real blobs.
         */
        public ReplayCollector(UUID collectorInstanceID, Socket socket, byte[] protocolVersion)
            throws IOException
        {
            super(socket);

            this.protocolVersion = protocolVersion;
            this.collectorInstanceID = collectorInstanceID;
            emitter.useRealBlobs = true;
        }

        public void setFFContextAgent(boolean isFFContextAgent) {
            isFactFinderContextAgent = isFFContextAgent;
        }

        public UUID getCollectorInstanceID() {
            return collectorInstanceID;
        }

        public UUID getTraceSessionUUID() {
            return traceSessionUUID;
        }

        /**
         * The payload is byte 1, each key's code from the emitter, then byte 0. It is sent after a
         * little-endian 1 and the payload length, so a 10-byte payload goes out as ints 1 and 10
         * and then the bytes. The send lock keeps this from interleaving with other writes.
         */
        public void sendKeyDefinition(Iterable<String> keys) {
            synchronized(getSendLock()){
                try{
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                    buffer.write(1);
                    for(String key : keys) emitter.getKeyCode(key, buffer);
                    buffer.write(0);
                    byte[] supercompact = buffer.toByteArray();
                    
                    ByteOrder.writeAsLittleEndianInt(1, out);
                    ByteOrder.writeAsLittleEndianInt(supercompact.length, out);
                    out.write(supercompact);
                    out.flush();
                } catch(IOException ex) { ex.printStackTrace(); }
            }
        }

        /**
         * Emits each node into one buffer and deflates the whole thing; an IOException is logged
         * and yields null, which the caller stores as the blob.
         */
        public byte[] createTraceBlob(Iterable<IEventNode> septs) {
            synchronized(getSendLock()){
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    for (IEventNode sept : septs) {
                        emitter.emit(sept, buffer);
                    }
                    return IOUtils.deflate(buffer.toByteArray());
                } catch (IOException ex) {
                    Globals.Log.error("Problem recreating trace blob: ", ex);
                    return null;
                }
            }
        }

        /**
         * Trace start and stop events only update traceSessionUUID and are never sent; all other
         * types are sent except request logs while disabled.
         */
        public boolean subscribedToEvent(IEventNode event) {
            String type = event.getType();
            if ("ClientRequestLog".equals(type) || 
                "ServerRequestLog".equals(type))
                return requestLogsEnabled;
            else if ("TraceSessionStarted".equals(type)) {
                traceSessionUUID = event.getGuidData("TraceSessionId");
                return false;
            } else if ("TraceSessionStopped".equals(type)) {
                traceSessionUUID = null;
                return false;
            } else
                return true;
        }

        /**
         * connected is cleared before the socket closes, so publishDisconnectedEvent skips its
         * error log and the flushEvents wait loop can end.
         */
        public void disconnect(){
            Globals.Log.info("Explicitly disconnecting " + this.getSessionUUID());
            connected = false;
            Closer.close(socket);
        }

        protected void initializeSocketParams() throws IOException {}

        /**
         * Reads and discards the server's banner-sized greeting and 16 further bytes, sends the
         * banner, instance UUID bytes and protocol version, then discards a 4-byte identity reply.
         */
        protected void handshake() throws Exception {
            in.readFully(new byte[AgentUtils.Banner.length]);
            in.readFully(new byte[16]);
            out.write(AgentUtils.Banner);
            out.write(ByteUtils.UUIDtoBytes(this.collectorInstanceID));
            out.write(this.protocolVersion);
            out.flush();
            in.readFully(new byte[4]); // ignore identity response
        }

        /**
         * Wraps the existing socket in a client-mode SSL socket that closes the underlying one,
         * replaces both streams, and only then marks the collector connected.
         */
        protected void installSsl() throws Exception {
            SSLContext context = ZenlaVioSslContext.newSslContext(true);

            context.getDefaultSSLParameters().setNeedClientAuth(false);
            context.getSupportedSSLParameters().setNeedClientAuth(false);
            context.getDefaultSSLParameters().setWantClientAuth(false);
            context.getSupportedSSLParameters().setWantClientAuth(false);

            socket = context.getSocketFactory().createSocket(
                    socket,
                    socket.getRemoteSocketAddress().toString(),
                    socket.getPort(),
                    true
            );
            ((SSLSocket)socket).setUseClientMode(true);

            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            connected = true;
        }

        /**
         * Only compressed protocol versions get a DeflaterOutputStream, wrapped around the current
         * socket's output.
         */
        protected void installDeflater() throws Exception {
            if( ! AgentUtils.isCompressedProtocol(this.protocolVersion) ) return;

            out = new DataOutputStream(new DeflaterOutputStream(socket.getOutputStream()));
        }

        /**
         * Incoming bundles are only scanned for SetEventSubscriptions commands, whose
         * RequestLogData flag turns request-log forwarding on or off.
         */
        protected void publish(IEventBundle events) {
            for(IEventNode event : events.getEvents()){
                if ("Command".equals(event.getType()) &&
                    "SetEventSubscriptions".equals(event.getStringData("Action"))) {
                    if (event.getBooleanData("RequestLogData") != requestLogsEnabled) {
                        requestLogsEnabled = event.getBooleanData("RequestLogData");
                        Globals.Log.info("ReplayCollector set trace mode=" + requestLogsEnabled);
                    }
                }
            }
        }

        /**
         * Logs at most once per connected period, and never for a server-context agent.
         */
        protected void publishDisconnectedEvent(Exception ex){
            if(this.connected){
                if(!isFactFinderContextAgent){
                    Globals.Log.error("ReplayCollector instance " + getCollectorInstanceID() + ": Error communicating with FactFinder " + ex, ex);
                }
                this.connected = false;
            }
        }

        /**
         * Polls every 100 ms while the socket is open and not yet connected. Once connected it
         * flushes normally; if the socket closed first, queued sends are discarded.
         */
        protected void flushEvents(){
            while(!this.socket.isClosed() && !connected){
                try { Thread.sleep(100); }catch(InterruptedException ex){}
            }

            if(this.connected){
                super.flushEvents();
            }else{
                this.pendingSends.clear();
            }
        }
    }
}
