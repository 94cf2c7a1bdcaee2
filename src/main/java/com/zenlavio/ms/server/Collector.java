/*
 * Runs one thread per collector TCP connection: it handshakes, optionally switches the socket to
 * server-side SSL and an inflating input, then reads bundles of length-prefixed events in a loop
 * and publishes them to the server under a random per-connection session UUID. Outbound bundles
 * addressed to that session UUID are queued and written by pool tasks. The handshake, the stream
 * swaps and every write share sendLock, so nothing is written while the streams are being
 * replaced. Two static maps link session UUIDs and collector-reported instance IDs to live
 * connections, and run removes this connection's entries when the thread ends.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.handlers.AnAutoTraceLogHandler;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.ByteOrder;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.ProcessUUID;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Collector extends Thread {

    private static final String UseSslConfigKey = "zenlavio.factfinder.ms.server.useSSL";

    private static class FailedCollectorHandshakeException extends Exception {
    }

    /**
     * The address check and the new connection are separate steps; when no current session has
     * this remote address, a socket is opened and a Collector thread is started on it.
     */
    public static void directConnectTo(InetSocketAddress address) throws IOException {
        if (isConnected(address)) {
            Globals.Log.debug("Not bothering with directConnectTo " + address);
            return;
        }
        new Collector(new Socket(address.getAddress(), address.getPort())).start();
    }

    /**
     * Keyed by sessionUuid, which is the source of every bundle this connection publishes, so
     * send, sendPing and the session lookups route replies back to the right socket.
     */
    private static final Map<UUID, Collector> SessionUuid2Collector = new ConcurrentHashMap<UUID, Collector>();
    /**
     * Keyed by the instance ID the collector reports in the handshake; a plain HashMap, so all
     * access goes through CollectorUuidMapLock.
     */
    private static final Map<UUID, Collector> CollectorUuid2Collector = new HashMap<UUID, Collector>();
    private static final Object CollectorUuidMapLock = new Object();
    private final SocketAddress remoteAddress;
    private final UUID sessionUuid = UUID.randomUUID();
    protected DataInput in;
    protected OutputStream out;
    /**
     * Holds both the 4-byte length prefixes and event bodies; it only grows.
     */
    private byte[] buffer = new byte[8 * 1024];
    private final AnEventBufferParser parser = EventBufferParserFactory.build();
    protected final EventBufferEmitter emitter = new EventBufferEmitter();
    private final Object sendLock = new Object();
    protected Socket socket;
    protected byte[] protocolVersion;
    protected UUID collectorInstanceID;
    protected final ConcurrentLinkedQueue<IEventBundle> pendingSends = new ConcurrentLinkedQueue<IEventBundle>();
    /**
     * Per-connection counter stamped into trace events by massage, starting at 1.
     */
    private long traceEventId = 1;

    /**
     * The session is registered before start, so send can queue to it at once; the queued writes
     * wait on sendLock until the handshake and stream setup finish.
     */
    public Collector(Socket socket) throws IOException {
        super("Collector " + socket.getRemoteSocketAddress().toString());

        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        remoteAddress = socket.getRemoteSocketAddress();
        SessionUuid2Collector.put(sessionUuid, this);

        initializeSocketParams();
    }

    protected void initializeSocketParams() throws IOException {
        // A read blocked for more than 60 seconds throws, ending the read loop and publishing a
        // disconnected event.
        socket.setSoTimeout(60 * 1000);
        socket.setTcpNoDelay(true);
    }

    public void run() {
        try {
            doRun();
        } finally {
            Closer.close(socket);
            SessionUuid2Collector.remove(sessionUuid);
            synchronized (CollectorUuidMapLock) {
                // Only remove the instance-ID entry if it points to this connection: a rejected
                // duplicate never registered, and must not evict the connection that owns the ID.
                if (CollectorUuid2Collector.get(collectorInstanceID) == this) {
                    CollectorUuid2Collector.remove(collectorInstanceID);
                }
            }
        }
    }

    private void doRun() {
        // Holding sendLock here keeps pool flushes from writing between handshake bytes or onto
        // the plain stream while SSL replaces it.
        synchronized (sendLock) {
            try {
                handshake();
                publishConnectedEvent();
            } catch (FailedCollectorHandshakeException e) {
                // The handshake already logged its reason, and no connected event was published,
                // so none of the disconnect handling applies.
                return;
            } catch (Exception e) {
                Globals.Log.error("Error during Collector handshake with " + remoteAddress + ": " + e, e);
                return;
            }
            try {
                installSsl();
                installDeflater();
            } catch (Exception e) {
                // A connected event was already published, so failures from here on publish a
                // matching disconnected event.
                publishDisconnectedEvent(e);
                return;
            }
        }
        try {
            // The loop ends only through an exception such as end of stream, a timeout or a bad
            // length.
            while (true) {
                readAndPublishEvents();
            }
        } catch (Exception e) {
            publishDisconnectedEvent(e);
        }
    }

    /**
     * Sends the banner plus this process's UUID, then reads the peer's banner, a 16-byte instance
     * UUID and a 4-byte protocol version. It answers with the same version to accept, or
     * ChangeDurableID to reject a duplicate ID.
     */
    protected void handshake() throws Exception {
        out.write(AgentUtils.Banner);
        out.write(ProcessUUID.getAsBytes());
        out.flush();

        byte[] receivedBanner = new byte[AgentUtils.Banner.length];
        in.readFully(receivedBanner);

        if (!Arrays.equals(AgentUtils.Banner, receivedBanner)) {
            Globals.Log.error("Invalid banner during Collector handshake with "
                    + remoteAddress + ": " + ByteUtils.bytesToHexString(receivedBanner));
            throw new FailedCollectorHandshakeException();
        }

        byte[] uuidBytes = new byte[16];
        in.readFully(uuidBytes);
        collectorInstanceID = ByteUtils.bytesToUUID(uuidBytes);

        protocolVersion = new byte[4];
        in.readFully(protocolVersion);

        // Two reserved version values mean the collector is refusing the connection, so it is
        // dropped without a reply.
        if (Arrays.equals(AgentUtils.ProtocolVersionCollectorConnectionLimitReached,
                protocolVersion)) {
            Globals.Log.warn("Collector has reached its connection limit: "
                    + collectorInstanceID);
            throw new FailedCollectorHandshakeException();
        }

        if (Arrays.equals(AgentUtils.ProtocolVersionCollectorAlreadyConnected,
                protocolVersion)) {
            Globals.Log.debug("Already connected to this Collector.");
            throw new FailedCollectorHandshakeException();
        }

        if (!AgentUtils.isSupportedProtocol(protocolVersion)) {
            throw new FailedCollectorHandshakeException();
        }

        boolean accepted;

        synchronized (CollectorUuidMapLock) {
            Collector collector = CollectorUuid2Collector.get(collectorInstanceID);
            if (collector == null) {
                CollectorUuid2Collector.put(collectorInstanceID, this);
                accepted = true;
            } else {
                Globals.Log.warn("Received a collector connection with an already used ID " +
                        collectorInstanceID);
                send(EventBundle.singleton(collector.getSessionUUID(),
                        AgentUtils.makeGenerateNewCollectorIdentityEvent(), System.currentTimeMillis()));
                accepted = false;
            }
        }

        final byte[] response = accepted ? protocolVersion :
                AgentUtils.ProtocolVersionChangeDurableID;

        out.write(response);
        out.flush();

        if (!accepted) {
            throw new FailedCollectorHandshakeException();
        }
    }

    protected Object getSendLock() {
        return sendLock;
    }

    private void publishConnectedEvent() {
        EventNode node = AgentUtils.makeConnectedEvent(
                protocolVersion, collectorInstanceID, remoteAddress);
        publish(EventBundle.singleton(sessionUuid, node, System.currentTimeMillis()));
    }

    protected void installSsl() throws Exception {
        // SSL is on unless the config key is explicitly false.
        if (!Globals.getConfigBoolean(UseSslConfigKey, true)) return;

        SSLContext context = ZenlaVioSslContext.newSslContext(false);

        // Wraps the already-connected socket as the server side of the TLS handshake, requiring a
        // client certificate. The autoClose argument is true, so closing the SSL socket also
        // closes the underlying one.
        socket = context.getSocketFactory().createSocket(
                socket, socket.getRemoteSocketAddress().toString(),
                socket.getPort(), true);
        ((SSLSocket)socket).setUseClientMode(false);
        ((SSLSocket)socket).setNeedClientAuth(true);

        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * Only input is inflated; outbound bytes stay uncompressed. When SSL was installed, socket is
     * the SSL socket, so decompression runs on decrypted data.
     */
    protected void installDeflater() throws Exception {
        if (!AgentUtils.isCompressedProtocol(protocolVersion)) return;

        in = new DataInputStream(new InflaterInputStream(socket.getInputStream()));
    }

    protected void readAndPublishEvents() throws IOException {
        // The frame is a 4-byte event count decoded by AgentUtils.getLittleEndian, then that many
        // events. A count of 0 or less skips the loop and publishes an empty bundle.
        in.readFully(buffer, 0, 4);
        final int bundleLength = AgentUtils.getLittleEndian(buffer);
        final EventBundle bundle = new EventBundle(sessionUuid,
                System.currentTimeMillis(), bundleLength);
        for (int i = 0; i < bundleLength; i++) {
            IEventNode node = readEvent();
            // The parser may return null for an event; that event is dropped, so the bundle can
            // hold fewer events than the count.
            if (node != null) bundle.addEvent(massage(node));
        }
        publish(bundle);
    }

    /**
     * Request-log and auto-trace events are copied and given the next TraceEventId, with the
     * parser's key dictionary attached to the copy. All other events pass through unchanged.
     */
    private IEventNode massage(IEventNode node) {
        if (shouldAddTraceEventId(node)) {
            EventNode node1 = EventNode.copyOf(node, true, false);
            node1.setDataDictionaryFromWire(parser.getCopyOfKeyDictionary());
            node1.addLongData("TraceEventId", traceEventId++);
            return node1;
        }
        return node;
    }

    private boolean shouldAddTraceEventId(IEventNode node) {
        String type = node.getType();
        return "ServerRequestLog".equals(type) || "ClientRequestLog".equals(type) ||
                AnAutoTraceLogHandler.isAutoTraceEventType(type);
    }

    private IEventNode readEvent() throws IOException {
        in.readFully(buffer, 0, 4);
        final int nodeLength = AgentUtils.getLittleEndian(buffer);
        // A negative length, for example from a corrupt frame, aborts the connection instead of
        // being read.
        if (nodeLength < 0) {
            throw new IOException("Invalid event length from Collector " + remoteAddress +
                    ": " + nodeLength);
        }
        int read = 0;
        // The buffer grows only as bytes arrive, not up front from the declared length. For
        // nodeLength 20000 with an 8192 buffer, reads are 8192, then 8192 after growth to 16384,
        // then 3616 after growth to 32768.
        while (read < nodeLength) {
            growBufferIfNecessary(Math.min(nodeLength, read + 1));
            final int chunk = Math.min(nodeLength, buffer.length) - read;
            in.readFully(buffer, read, chunk);
            read += chunk;
        }
        return parser.parse(buffer, nodeLength);
    }

    protected void publishDisconnectedEvent(Exception e) {
        Globals.Log.error("Error communicating with Collector " + remoteAddress +
                ": " + e, e);
        publish(EventBundle.singleton(sessionUuid,
                AgentUtils.makeDisconnectedEvent(remoteAddress), System.currentTimeMillis()));
    }

    protected void publish(IEventBundle bundle) {
        // Bundles are dropped silently while no server instance is set.
        if (MsMain.getServer() != null)
            MsMain.getServer().publishEvents(bundle);
    }

    private void growBufferIfNecessary(int nLength) {
        if (nLength > buffer.length) {
            // Capacity doubles, or jumps to the needed length plus 1024 if doubling is not enough:
            // 8192 needing 20000 becomes 21024.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, nLength + 1024));
        }
    }

    public UUID getSessionUUID() {
        return sessionUuid;
    }

    public static Collector getCollectorForBundle(IEventBundle bundle) {
        return SessionUuid2Collector.get(bundle.getSource());
    }

    /**
     * Queues the bundle on the connection that owns its source session and schedules a flush. A
     * flush drains everything queued, so a later task may find the queue empty; order follows the
     * queue.
     */
    public static void send(IEventBundle bundle) {
        final Collector c = SessionUuid2Collector.get(bundle.getSource());
        if (c != null) {
            c.pendingSends.add(bundle);
            AsyncWorkPool.execute(new Runnable() {
                public void run() {
                    c.flushEvents();
                }
            });
        } else {
            Globals.Log.warn("Request to send event to unknown collector: " + bundle.getSource());
        }
    }

    public static void sendPing(final UUID uuid) {
        final Collector c = SessionUuid2Collector.get(uuid);
        if (c != null) {
            AsyncWorkPool.execute(new Runnable() {
                public void run() {
                    c.sendPing();
                }
            });
        } else {
            if (Globals.Log.isDebugEnabled())
                Globals.Log.debug("Request to send ping to unknown collector: " + uuid);
        }
    }

    /**
     * On a write failure the socket is closed, so the reading thread's blocked read fails and that
     * thread does the cleanup.
     */
    protected void flushEvents() {
        synchronized (sendLock) {
            try {
                reallyFlushEvents();
            } catch (Exception e) {
                Globals.Log.error("Error sending events to Collector " + remoteAddress +
                        ": " + e, e);
                Closer.close(socket);
            }
        }
    }

    private void sendPing() {
        synchronized (sendLock) {
            try {
                long now = System.currentTimeMillis();
                // Pings go straight to sendBundle and do not pass through pendingSends.
                sendBundle(EventBundle.singleton(sessionUuid, AgentUtils.makePingRequest(now), now));
            } catch (Exception e) {
                Globals.Log.error("Error sending ping event to Collector " + remoteAddress +
                        ": " + e, e);
                Closer.close(socket);
            }
        }
    }

    private void reallyFlushEvents() throws IOException {
        IEventBundle bundle;
        while ((bundle = pendingSends.poll()) != null) {
            sendBundle(bundle);
        }
    }

    /**
     * Mirrors the inbound frame: a little-endian event count, then each emitted event as a length
     * plus its bytes. Callers hold sendLock.
     */
    private void sendBundle(IEventBundle bundle) throws IOException {
        ByteOrder.writeAsLittleEndianInt(bundle.getNumEvents(), out);
        for (IEventNode node : bundle.getEvents()) {
            byte[] nodeBytes = emitter.emit(node);
            ByteOrder.writeAsLittleEndianInt(nodeBytes.length, out);
            out.write(nodeBytes);
        }
    }

    public static class OutboundListener implements ZenlaVioEventListener {
        /**
         * Every bundle is handed to send; bundles whose source is not a live session are only
         * logged.
         */
        public void eventsHappened(IEventBundle bundle) {
            Collector.send(bundle);
        }
    }

    public static SocketAddress getSocketAddressForSession(UUID session) {
        Collector c = SessionUuid2Collector.get(session);
        return c == null ? null : c.remoteAddress;
    }

    public static boolean isConnected(InetSocketAddress address) {
        // A linear scan over the live sessions comparing InetSocketAddress equality.
        for (Collector c : SessionUuid2Collector.values()) {
            if (address.equals(c.remoteAddress)) return true;
        }
        return false;
    }

    public static boolean alreadyConnectedToCollector(UUID collectorInstanceUuid) {
        for (Collector c : SessionUuid2Collector.values()) {
            if (collectorInstanceUuid.equals(c.collectorInstanceID)) return true;
        }

        return false;
    }

    public static void terminateAllSessions() {
        // Iterates over a copied key set, because sessions are removed from the map as their
        // threads end.
        for (UUID agentSessionId : new ArrayList<UUID>(SessionUuid2Collector.keySet())) {
            terminateSession(agentSessionId);
        }
    }

    public static void terminateSession(final UUID agentSessionId) {
        // Runs on the pool and only closes the socket. The Collector's own run then removes the
        // map entries and publishes the disconnect.
        AsyncWorkPool.execute(
                new Runnable() {
                    public void run() {
                        Collector c = SessionUuid2Collector.get(agentSessionId);

                        if (c == null) {
                            Globals.Log.error("Unable to locate collector for connection termination. SessionId=" + agentSessionId);
                        } else {
                            Globals.Log.info("Terminating connection to collector. SessionId=" + agentSessionId);
                            Closer.close(c.socket);
                        }
                    }
                }
        );
    }

}
