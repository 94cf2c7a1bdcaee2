/*
 * Base for RMI socket factories that carry connections through a tunnel, with a map from virtual
 * port number to TunnelingServerSocket as its shared state. createServerSocket registers a
 * listener, and serverSocketClosed removes it again. handOff passes an incoming tunnel socket to
 * whichever listener holds its port. The banner and exact-length read helpers let subclasses run
 * the handshake on raw sockets. Every access to the map is synchronized on the map itself.
 */
package com.zenlavio.ms.server;

import com.zenlavio.util.Closer;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TunnelingSocketFactoryCommon
	extends RMISocketFactory
	implements TunnelingServerSocket.CloseNotifyListener, Serializable
{
	// Banners exchanged at the start of each tunnel connection,
	// followed by one of the KEEPALIVE/INIT_CLIENT/INIT_SERVER op bytes


	public static final byte[] 	clientBanner = 	
									{ 0x38, (byte)0xfa, 0x77, 0x23, 0x42, 0x6c, 0x75, 0x65, 0x52, 0x4d, 0x49, 0x43, 0x6c, 0x69 ,0x65 ,0x6e 
									, 0x74, 0x0d, 0x0a, 0x0d, 0x0a };		// 8.w#BlueRMIClient
	
	public static final byte[] 	serverBanner = 	
									{ 0x38, (byte)0xfa, 0x77, 0x23, 0x42, 0x6c, 0x75, 0x65, 0x52, 0x4d, 0x49, 0x53, 0x65, 0x72 ,0x76 ,0x65 
									, 0x72, 0x0d, 0x0a, 0x0d, 0x0a };		// 8.w#BlueRMIServer	
	public  static final int	KEEPALIVE = 0;
	public  static final int	INIT_CLIENT = 1;
	public  static final int	INIT_SERVER = 2;
	private final transient Map<Integer, TunnelingServerSocket>	listeners = new HashMap<Integer, TunnelingServerSocket>();
	/**
	 * Holds the last anonymous port handed out, so the next allocation starts one above it.
	 */
	private transient int		lastAnonymousPort = 1023;	// [.createServerSocket(0) == .createServerSocket(1024)]

	public TunnelingSocketFactoryCommon(int lastAnonymousPort)
	{
		// Storing the argument minus one makes it the first anonymous port returned. For example,
		// super(10000) stores 9999, so createServerSocket(0) first yields 10000.
		this.lastAnonymousPort = lastAnonymousPort - 1;
	}

	@Override protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	/**
	 * failAccept runs on each listener before anything is closed. The listeners are copied into a
	 * separate list so the closes happen after the map is cleared, not while iterating its values.
	 */
	public void shutdown() {
		synchronized (this.listeners) {
			List<TunnelingServerSocket> list = new ArrayList<TunnelingServerSocket>();
			for (TunnelingServerSocket ss: this.listeners.values()) {
				ss.failAccept();
				list.add(ss);
			}
			this.listeners.clear();
			for (TunnelingServerSocket ss : list) {
				Closer.close(ss);
			}
		}
	}

	@Override public ServerSocket createServerSocket(int port) throws IOException {
		Globals.Log.trace("TSF.createServerSocket(" + port + ")");
		TunnelingServerSocket ts = null;
		synchronized(listeners) {
			// Port 0 asks for an anonymous port. Allocating it and registering the listener under
			// the same lock keeps two concurrent calls from picking the same free port.
			if (port == 0) {
				port = allocateAnonymousPort();
				Globals.Log.trace("TSF.createServerSocket(0=" + port + ")");
			}
			ts = new TunnelingServerSocket(port, this);
			listeners.put(port, ts);
		}
		return ts;
	}

	/**
	 * The caller must hold the listeners lock, as createServerSocket does. Ports already in the
	 * map are skipped, and the counter wraps past 65535 back to 1024. For example, with last =
	 * 65535 the increment gives 65536, which resets to 1024.
	 */
	protected int allocateAnonymousPort() {
		do {
			++lastAnonymousPort;
			if(lastAnonymousPort >= 65536) {
				lastAnonymousPort = 0x400;
			}
		} while (this.listeners.get(lastAnonymousPort) != null);
		return lastAnonymousPort;
	}

	public void serverSocketClosed(TunnelingServerSocket ss) {
		synchronized(listeners) {
			listeners.remove(ss.getLocalPort());
		}
	}

	/**
	 * Ownership of the socket passes either to the listener registered on the port or to Closer,
	 * which closes it when no listener exists. The boolean only reports which of the two happened.
	 */
	protected boolean handOff(Socket sock, int port) {
		TunnelingServerSocket ss = null;
		synchronized(listeners) {
			ss = listeners.get(port);
			if (ss != null) {
				ss.giveSocket(sock);
				return true;
			}
		}
		Globals.Log.error("TSF[" + sockDesc(sock) + "] port " + port + " has no one listening");
		Closer.close(sock);
		return false;
	}

	protected void sendBanner(Socket sock, byte[] array) throws IOException {
		sock.getOutputStream().write(array);
		sock.getOutputStream().flush();
	}

	/**
	 * Reads exactly expected.length bytes, blocking until they arrive. A stream that ends early
	 * raises EOFException rather than returning false.
	 */
	protected boolean matchBanner(Socket sock, byte[] expected) throws IOException {
		byte[] actual = new byte[expected.length];
		readFully(sock, actual);
		return Arrays.equals(expected, actual);
	}

	protected void readFully(Socket sock, byte[] dst) throws IOException {
		readFully(sock, dst, dst.length);
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. For example, with len 2 and a
	 * first read of 1 byte, count becomes 1 and the next read asks for the remaining 1. len must
	 * not exceed dst.length.
	 */
	protected void readFully(Socket sock, byte[] dst, int len) throws IOException {
		int count = 0;
		while ((len - count) > 0) {
			int rdlen = sock.getInputStream().read(dst, count, len - count);
			if (rdlen < 0) {
				throw new EOFException("Short read: " + count + " of " + len + " bytes");
			}
			count += rdlen;
		}
	}

	/**
	 * Null-safe, so log lines can describe a socket that was never obtained.
	 */
	protected String sockDesc(Socket s) {
		return (s == null) ? "null" : s.getInetAddress().getHostAddress();
	}
}
