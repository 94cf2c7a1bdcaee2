package com.zenlavio.ms.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server-side instance of one of a pair of Sockets used with RMI
 * over firewalls.
 */
public class TunnelingServerSocket extends ServerSocket {
    public TunnelingServerSocket(final int port, final CloseNotifyListener closeListener) throws IOException {
        // Ports below 1024 are rejected as well as those above 65535.
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        this.myPort = port;
        this.givenSockets = new LinkedBlockingQueue<Object>();
        Globals.Log.trace("TSS[" + port + "] init");
        this.closeListener = closeListener;
    }

    @Override
    public Socket accept() throws IOException {
        Socket result = null;
        // Blocks until something is queued. Non-Socket items such as the failAccept marker are
        // skipped, and the wait ends only on a Socket or once acceptFailed is set.
        while (result == null && !acceptFailed) {
            try {
                Object obj = this.givenSockets.take();
                if (obj instanceof Socket)
                    result = (Socket)obj;
                // ignore anything else
            }
            catch (final InterruptedException e) {
                // An interrupt surfaces as a SocketException, which callers see as an IOException.
                throw new SocketException("TunnelingServerSocket was interrupted");
            }
        }
        // Once failAccept has run, accept fails even if a socket was taken in the same pass or
        // sockets are still queued.
        if (acceptFailed) {
            // The taken socket and any still queued are closed, as no caller will receive them.
            Object queued = result;
            do {
                if (queued instanceof Socket) {
                    try {
                        ((Socket)queued).close();
                    }
                    catch (final IOException ignored) {
                        // nothing more can be done with it
                    }
                }
            } while ((queued = this.givenSockets.poll()) != null);
            Globals.Log.error("TSS[" + getLocalPort() + "] accept fails");
            throw new IOException("Reverse connection interrupted");
        }
        return result;
    }

    @Override
    public final int getLocalPort() {
        // Returns the port given to the constructor, not a bound port.
        return this.myPort;
    }

    @Override
    public void close() throws IOException {
        // The listener is told about the close before the underlying socket is closed.
        this.closeListener.serverSocketClosed(this);
        super.close();
    }

    public void giveSocket(final Socket incoming) {
        this.givenSockets.add(incoming);
    }

    /**
     * Causes a call to accept to fail by putting a non-socket on the queue.
     */
    public void failAccept() {
        // The flag is set before the marker is queued, so an accept woken by the marker already
        // sees it.
        this.acceptFailed = true;
        this.givenSockets.add("FAIL");
    }

    private final int myPort;
    private final BlockingQueue<Object> givenSockets;
    private final CloseNotifyListener closeListener;
    private volatile boolean acceptFailed;

    /**
     * Interface to tell us what to do when some {@link TunnelingServerSocket}
     * is closed.
     */
    public interface CloseNotifyListener {
        public void serverSocketClosed(TunnelingServerSocket socket);
    }
}
