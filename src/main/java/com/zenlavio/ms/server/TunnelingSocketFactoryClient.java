package com.zenlavio.ms.server;

import com.zenlavio.util.Closer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Level;

/**
 * This class implements a socket factory with support for reverse
 * connections over RMI. It should be used on the client side of an
 * RMI firewall pair.
 */
public class TunnelingSocketFactoryClient extends TunnelingSocketFactoryCommon {
    public TunnelingSocketFactoryClient(final String masterHost, final int masterPort, final String uniqueName) throws IOException {
        super(20000);
        this.uniqueName = uniqueName;
        this.reinitialize(masterHost, masterPort);
    }

    /**
     * Reinitializes the remote side: stops the current reverse reader,
     * connects a new reverse socket to the given master and starts a new
     * reverse reader.
     *
     * @param masterHost the hostname of the master
     * @param masterPort the port number of the master
     * @throws IOException if the reverse socket cannot be set up
     */
    public void reinitialize(final String masterHost, final int masterPort) throws IOException {
        // The old reader is stopped and its socket closed before the master fields change, so the
        // old thread never reads against the new master. This runs without the lock, as the
        // reader's reconnect path needs it before it can end.
        this.shutdownReverseReader();
        synchronized (this) {
            this.masterHost = masterHost;
            this.masterPort = masterPort;
            Globals.Log.trace("TSFC[" + masterHost + ":" + masterPort + "] init as " + this.uniqueName);
            // The socket is connected before the reader starts. If connecting throws, no reader thread
            // runs.
            this.connectReverseSocket();
            this.reverseReader = new Thread(new ReverseReader());
            this.reverseReader.setName("TSFC-Reverse");
            // As a daemon thread, the reader does not keep the JVM alive.
            this.reverseReader.setDaemon(true);
            this.reverseReader.start();
        }
    }

    public synchronized void connectReverseSocket() throws IOException {
        try {
            this.reverseSocket = this.internalCreateSocket(this.masterHost, this.masterPort);
            Globals.Log.trace("TSFC[" + this.masterHost + ":" + this.masterPort + "] reverse now connected");
        }
        catch (final ConnectException ex) {
            throw new java.rmi.ConnectException("Could not connect tunnel", ex);
        }
        this.sendBanner(this.reverseSocket, clientBanner);
        // The registration frame is type byte 2, then one length byte, then the unique name as
        // UTF-8.
        this.reverseSocket.getOutputStream().write(new byte[]{2, (byte)this.uniqueName.length()});
        this.reverseSocket.getOutputStream().write(this.uniqueName.getBytes("UTF-8"));
        this.reverseSocket.getOutputStream().flush();
        // The master must answer with its banner before the reverse socket is used.
        if (!this.matchBanner(this.reverseSocket, serverBanner)) {
            throw new IOException("Invalid response banner");
        }
    }

    @Override
    public void shutdown() {
        this.shutdownReverseReader();
        super.shutdown();
    }

    private void shutdownReverseReader() {
        Thread joinThread = null;
        // The interrupt and close happen under the lock, but the join happens outside it. The
        // reader's reconnect path synchronizes on this object, so joining while holding the lock
        // could wait forever. Closing the socket unblocks a reader that is stuck in a read.
        synchronized (this) {
            if (this.reverseReader != null) {
                this.reverseReader.interrupt();
                joinThread = this.reverseReader;
                this.reverseReader = null;
            }
            Closer.close(this.reverseSocket);
        }
        if (joinThread != null) {
            // wait for the reader thread to finish
            try {
                joinThread.join();
            }
            catch (final InterruptedException e) {
            }
        }
        this.reverseSocket = null;
    }

    /**
     * Lives in a separate thread, reads bytes over the reverse socket and
     * hands the reverse socket off for each request to open a forward direction.
     */
    private class ReverseReader implements Runnable {
        @Override
        public void run() {
            byte[] buffer;
            main_loop:
            while (true) {
                try {
                    // Thread.interrupted() clears the flag. It is checked at the start of every
                    // pass.
                    if (Thread.interrupted())
                        break main_loop;
                    Globals.Log.trace("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":"
                            + TunnelingSocketFactoryClient.this.masterPort + "] read begins");
                    // Each request from the master is a two-byte little-endian port. For example,
                    // bytes {0x2E, 0x16} decode to 0x162E = 5678.
                    buffer = new byte[2];
                    try {
                        TunnelingSocketFactoryClient.this.readFully(TunnelingSocketFactoryClient.this.reverseSocket, buffer);
                    }
                    catch (final IOException e) {
                        // An interrupt here means shutdown already closed the socket. Otherwise
                        // the socket is closed here, and in both cases the reader stops.
                        if (!Thread.interrupted()) {
                            Closer.close(TunnelingSocketFactoryClient.this.reverseSocket);
                            TunnelingSocketFactoryClient.this.reverseSocket = null;
                        }
                        break main_loop;
                    }
                    // a zero port is a keepalive
                    final int port = (buffer[1] & 0xff) << 8
                            | buffer[0] & 0xff;
                    // A zero port is a keepalive and needs no action.
                    if (port == 0)
                        Globals.Log.trace("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":"
                                + TunnelingSocketFactoryClient.this.masterPort + "] read ends: keepalive");
                    else {
                        Globals.Log.trace("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":"
                                + TunnelingSocketFactoryClient.this.masterPort + "] read ends: got client looking for port " + port);
                        // we've been asked for a new connection, and we've been
                        // told that port. Give
                        // the reverse socket to the ServerSocket given, and
                        // reopen a new reverse
                        // socket back to the server side.
                        TunnelingSocketFactoryClient.this.handOff(TunnelingSocketFactoryClient.this.reverseSocket, port);
                        // The current reverse socket now belongs to the requested port. A fresh
                        // one is opened and registered exactly as in connectReverseSocket, so the
                        // master can send further requests.
                        TunnelingSocketFactoryClient.this.reverseSocket = TunnelingSocketFactoryClient.this.internalCreateSocket(TunnelingSocketFactoryClient.this.masterHost,
                                TunnelingSocketFactoryClient.this.masterPort);
                        TunnelingSocketFactoryClient.this.sendBanner(TunnelingSocketFactoryClient.this.reverseSocket, TunnelingSocketFactoryCommon.clientBanner);
                        TunnelingSocketFactoryClient.this.reverseSocket.getOutputStream().write(new byte[]{2, (byte)TunnelingSocketFactoryClient.this.uniqueName.length()});
                        TunnelingSocketFactoryClient.this.reverseSocket.getOutputStream().write(TunnelingSocketFactoryClient.this.uniqueName.getBytes("UTF-8"));
                        TunnelingSocketFactoryClient.this.reverseSocket.getOutputStream().flush();
                        if (!TunnelingSocketFactoryClient.this.matchBanner(TunnelingSocketFactoryClient.this.reverseSocket, TunnelingSocketFactoryCommon.serverBanner)) {
                            throw new IOException("Invalid response banner");
                        }
                    }
                }
                catch (final IOException e) {
                    // An IOException with the interrupt flag set means shutdown is in progress, so
                    // the loop exits without reconnecting.
                    if (Thread.interrupted()) {
                        Globals.Log.trace("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":" + TunnelingSocketFactoryClient.this.masterPort
                                + "] reader interrupted");
                        break main_loop;
                    } else {
                        Globals.Log.error("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":" + TunnelingSocketFactoryClient.this.masterPort
                                + "] Exception while reading from RMI-reverse socket", e);
                        // something wrong with the socket. Close it and
                        // reopen...
                        synchronized (TunnelingSocketFactoryClient.this) {
                            // Closing and reconnecting happen under the lock, so they do not
                            // interleave with reinitialize or shutdown.
                            Closer.close(TunnelingSocketFactoryClient.this.reverseSocket);
                            try {
                                TunnelingSocketFactoryClient.this.connectReverseSocket();
                            }
                            catch (final IOException ex1) {
                                // there's no recovery from this
                                Globals.Log.error("TSFC[" + TunnelingSocketFactoryClient.this.masterHost + ":" + TunnelingSocketFactoryClient.this.masterPort
                                        + "] Could not reconnect RMI-reverse socket", ex1);
                                break main_loop;
                            }
                        }
                    }
                }
            }// main_loop
        }
    }

    /*
     * This section defines the methods needed to be provided to the superclass.
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        // every socket goes through the master: connect to it, tell it the
        // port we want to reach, and wait for its banner before using the
        // socket.

        Globals.Log.trace("TSFC[" + this.masterHost + ":" + this.masterPort + "] createSocket(\"" + host + "\", " + port + ")");

        // The socket connects to the master. The host argument is used only in log messages.
        final Socket result = this.internalCreateSocket(this.masterHost, this.masterPort);
        Globals.Log.trace("TSFC[" + this.masterHost + ":" + this.masterPort + "] createSocket: sending banner for " + host + ":" + port);
        this.sendBanner(result, clientBanner);

        // ask the master to connect this socket to the given port
        result.getOutputStream().write(new byte[]{1, (byte)(port & 0xff), (byte)(port >> 8 & 0xff)});
        // The forward request is type byte 1, then the port low byte, then the high byte. Port
        // 5678 (0x162E) is sent as {1, 0x2E, 0x16}, the same byte order that ReverseReader
        // decodes.
        result.getOutputStream().flush();
        Globals.Log.trace("TSFC[" + this.masterHost + ":" + this.masterPort + "] createSocket: awaiting server banner from " + host + ":" + port);
        if (!this.matchBanner(result, serverBanner)) {
            throw new IOException("Invalid response banner");
        }
        Globals.Log.trace("TSFC[" + this.masterHost + ":" + this.masterPort + "] createSocket: complete to " + host + ":" + port);
        return result;
    }

    @Override
    public int hashCode() {
        // The hash uses only the master host and port, consistent with equals. The unique name and
        // the sockets are ignored.
        return this.masterHost.hashCode() ^ this.masterPort;
    }

    // Creates the underlying plain or SSL socket; subclasses may override
    protected Socket internalCreateSocket(final String host, final int port) throws IOException {
        final Socket socket;

        // RmiGlobals.useSSL is read on every call, so a change to it affects sockets created
        // afterwards.
        if (RmiGlobals.useSSL) {
            socket = SSLSocketFactory.getDefault().createSocket(host, port);
        }
        else {
            socket = new Socket(host, port);
        }

        return socket;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TunnelingSocketFactoryClient
                && this.masterHost.equals(((TunnelingSocketFactoryClient)o).masterHost)
                && this.masterPort == ((TunnelingSocketFactoryClient)o).masterPort;
    }

    private transient String masterHost;
    private transient int masterPort;
    private transient Socket reverseSocket;
    private transient Thread reverseReader;
    private final transient String uniqueName;

    public static void main(final String[] args) throws Exception {
        Globals.Log.setLevel(Level.TRACE);
        // Registered under the name the server demo asks for its reverse socket (createSocket("localhost", 8765)).
        final String unique = "localhost";
        System.setProperty("java.rmi.server.hostname", unique);

        // The demo expects a master listening at localhost:2345. It tests one forward socket and
        // then one reverse accept.
        RmiGlobals.rmiSocketFactory = new TunnelingSocketFactoryClient("localhost", 2345, unique);
        final Socket s = RmiGlobals.rmiSocketFactory.createSocket("localhost", 5678);
        final PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
        out.println("Hello world");
        out.flush();
        s.getOutputStream().flush();
        Closer.close(s);

        final ServerSocket ss = RmiGlobals.rmiSocketFactory.createServerSocket(8765);
        final Socket toRead = ss.accept();
        final BufferedReader br = new BufferedReader(new InputStreamReader(toRead.getInputStream(), "UTF-8"));
        final String line = br.readLine();
        System.out.println("client read: " + line);
        Closer.close(toRead);
        Closer.close(ss);
    }
}
