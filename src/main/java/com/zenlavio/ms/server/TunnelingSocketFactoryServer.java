/*
 * Server end of the tunnel, listening on a master port, over SSL when RmiGlobals.useSSL is set. A
 * daemon thread accepts connections and runs each handshake on AsyncWorkPool. The handshake swaps
 * banners and reads one op byte. INIT_CLIENT plus a two-byte port hands the socket to a virtual
 * listener. INIT_SERVER plus a length-prefixed key stores the socket as a reverse socket.
 * createSocket later takes the reverse socket keyed by the requested host and writes the target
 * port onto it. The reverse-socket map is guarded by this object's monitor, which wait and
 * notifyAll also use.
 */
package com.zenlavio.ms.server;

import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.LoggingRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Level;

public class TunnelingSocketFactoryServer extends TunnelingSocketFactoryCommon
{
	private transient ServerSocket serverSocket;
	/**
	 * Maps a key to an idle reverse socket. createSocket removes each socket as it takes it, so a
	 * socket serves one connection.
	 */
	private transient Map<String, Socket> reverseSockets = new HashMap<String, Socket>();
	private final transient int masterPort;
	private transient Thread acceptThread;

	public TunnelingSocketFactoryServer(int masterPort) throws IOException {
		// Anonymous virtual ports start at 10000.
		super(10000);
		this.masterPort = masterPort;
		Globals.Log.trace("TSFS init: " + masterPort);
		makeServerSocket();

		this.acceptThread = new Thread(new Runnable() {
			public void run() {
				for (;;)
				{
					// Runs once per loop pass, so stale reverse sockets are pruned only as accepts
					// return or fail.
					checkForClosedSockets();

					Globals.Log.trace("TSFS accept begins");
					final Socket s;
					try {
						s = serverSocket.accept();
					} catch (IOException e) {
						// shutdown interrupts this thread and closes the socket, making accept
						// throw. Thread.interrupted then ends the loop. Any other failure waits
						// one second and rebuilds the listening socket, and the thread exits if
						// the rebuild fails.
						if (Thread.interrupted()) {
							return;
						}
						Globals.Log.error("TSFS: Exception while accepting RMI-tunnel socket", e);
						try {
							try { Thread.sleep(1000); } catch (InterruptedException eint) { return; }
							Closer.close(serverSocket);
							makeServerSocket();
						} catch (IOException e2) {
							Globals.Log.error("TSFS: Exception while reinitializing server socket", e2);
							return;
						}
						continue;
					}
					// The handshake runs off the accept thread, so a slow or silent client cannot
					// block further accepts.
					AsyncWorkPool.execute(new LoggingRunnable() {
						public void doRun() throws Exception {
							handshakeWithTsfClient(s);
						}
					});
				}
			}

			private void handshakeWithTsfClient(Socket s) {
				try {
					Globals.Log.trace("TSFS[" + sockDesc(s) + "] accepted, banner read begins");
					if(!matchBanner(s, clientBanner)) {
						Globals.Log.error("TSFS[" + sockDesc(s) + "] invalid banner from client");
						Closer.close(s);
						return;
					}

					sendBanner(s, serverBanner);

					Globals.Log.trace("TSFS[" + sockDesc(s) + "] banner matched, op read begins");

					// read operation
					byte[] arr = new byte[40];
					readFully(s, arr, 1);
					final int proto = arr[0];
					switch(proto) {
					case TunnelingSocketFactoryCommon.INIT_CLIENT:
					{
						readFully(s, arr, 2);
						// Little-endian, matching the byte order createSocket writes. For example,
						// bytes 0x2E,0x16 give 0x162E = 5678.
						final int port = ((arr[1] & 0xFF) << 8) | (arr[0] & 0xFF);
						Globals.Log.trace("TSFS[" + sockDesc(s) + "] got client looking for port " + port);
						handOff(s, port);
					}
					return;

					case TunnelingSocketFactoryCommon.INIT_SERVER:
					{
						readFully(s, arr, 1);
						// The length byte ranges from 0 to 255, and the buffer grows only when the
						// key is longer than 40 bytes.
						final int rvrkeylen = arr[0] & 0xFF;
						if (rvrkeylen > arr.length) {
							arr = new byte[rvrkeylen];
						}

						readFully(s, arr, rvrkeylen);
						final String rvrkey = new String(arr, 0, rvrkeylen, DataUtils.Utf8Charset);
						Globals.Log.trace("TSFS[" + sockDesc(s) + "] got reverse socket: " + rvrkey);
						// A newer socket with the same key replaces and closes the older one.
						// notifyAll wakes createSocket and debug_WaitForReverseSocket, which wait
						// on this monitor.
						synchronized (TunnelingSocketFactoryServer.this) {
							// do we already have one?
							Socket prev = reverseSockets.get(rvrkey);
							if (prev != null) {
								Globals.Log.warn("TSFS[" + sockDesc(s) + "] received a redundant reverse socket");
								Closer.close(prev);
							}
							reverseSockets.put(rvrkey, s);
							TunnelingSocketFactoryServer.this.notifyAll();
						}
					}
					return;

					default:
						Globals.Log.error("TSFS[" + sockDesc(s) + "] Garbage from client:" + arr[0]);
						Closer.close(s);
					}
				} catch (IOException e) {
					Globals.Log.warn("TSFS[" + sockDesc(s) + "] Exception after accepting RMI-tunnel socket", e);
					Closer.close(s);
				}
			}
		});
		this.acceptThread.setName("TSFS-Master");
		// Daemon, so the accept loop does not keep the JVM alive.
		this.acceptThread.setDaemon(true);
		this.acceptThread.start();
	}

	private synchronized void makeServerSocket() throws IOException {
		serverSocket = internalCreateServerSocket(masterPort);
	}

	protected ServerSocket internalCreateServerSocket(int masterPortNumber) throws IOException {
		if (RmiGlobals.useSSL) {
			return SSLServerSocketFactory.getDefault().createServerSocket(masterPortNumber);
		}
		return new ServerSocket(masterPortNumber);
	}

	/**
	 * The accept thread is cleared and interrupted under the lock, but joined only after the lock
	 * is released. checkForClosedSockets and makeServerSocket on that thread need this monitor, so
	 * joining while holding it could block forever. super.shutdown then releases the virtual
	 * listeners.
	 */
	@Override
	public void shutdown() {
		Globals.Log.info("TSFS shutting down");
		Thread t = null;
		synchronized (this) {
			if (this.acceptThread != null) {
				t = this.acceptThread;
				this.acceptThread = null;
				t.interrupt();
			}

			Closer.close(this.serverSocket);
			for(Socket sock: this.reverseSockets.values()) {
				Closer.close(sock);
			}
			this.reverseSockets.clear();
		}

		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException intex) {
			}
		}
		super.shutdown();
	}

	/**
	 * Blocks with no timeout until a reverse socket with this key exists, ignoring interrupts.
	 */
	public synchronized void debug_WaitForReverseSocket(String tag) throws IOException {
		while((reverseSockets.get(tag)) == null) {
			try {
				this.wait();
			} catch (InterruptedException intex) {
			}
		}
	}

	@Override public Socket createSocket(String host, int port) throws IOException {
		Globals.Log.trace("TSFS.createSocket(\"" + host + "\", " + port + ")");
		Socket tfsSock = null;
		synchronized(this) {
			long start = System.currentTimeMillis();
			// Here host is only a key into reverseSockets. The wait is capped at the time left of
			// 120 s, with a minimum of 1 ms. After each wakeup the call fails once elapsed time
			// plus 6000 ms exceeds 120000. For example, a wakeup at 115000 ms gives 121000 and
			// throws. tfsSock is still null in these messages.
			while((tfsSock = reverseSockets.get(host)) == null) {
				try {
					this.wait(Math.max(1, 120*1000 - (System.currentTimeMillis() - start)));
					if(System.currentTimeMillis() - start + 6000 > 120*1000) {
						throw new ConnectException("createSocket[" + sockDesc(tfsSock) + "] timeout exceeded");
					}
				} catch (InterruptedException intex) {
					throw new ConnectException("createSocket[" + sockDesc(tfsSock) + "] was interrupted");
				}
			}
			reverseSockets.remove(host);
		}
		try {
			// The target port goes out as two little-endian bytes; for example, 8765 = 0x223D is
			// sent as 0x3D, 0x22.
			byte[] portbuf = new byte[] {(byte)(port & 0xFF), (byte)((port >> 8) & 0xFF)};
			tfsSock.getOutputStream().write(portbuf);
			tfsSock.getOutputStream().flush();
		} catch (IOException e) {
			Closer.close(tfsSock);
			throw new ConnectException(e.toString());
		}
		return tfsSock;
	}

	@Override
	public int hashCode() {
		// Identity rests on the master port alone, which equals also uses.
		return this.masterPort;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TunnelingSocketFactoryServer && this.masterPort == ((TunnelingSocketFactoryServer)o).masterPort;
	}

	/**
	 * Writes two zero bytes to each stored socket as a liveness probe. A write error closes the
	 * socket, and every closed socket is removed through the iterator.
	 */
	private synchronized void checkForClosedSockets()
	{
		Globals.Log.trace("TSFS: checking for closed sockets");

		for(Iterator<Map.Entry<String, Socket>> it = reverseSockets.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Socket> en = it.next();
			byte[] ka = new byte[] { 0,  0 };
			try {
				en.getValue().getOutputStream().write(ka);
			} catch (IOException e) {
				Closer.close(en.getValue());
			}
			if(en.getValue().isClosed()) {
				Globals.Log.trace("Socket[" + sockDesc(en.getValue()) + "] from " + en.getKey() + " has been closed, will be removed");
				it.remove();
			} else {
				Globals.Log.trace("Socket[" + sockDesc(en.getValue()) + "] from " + en.getKey() + " is still open");
			}
		}
	}

	/**
	 * Manual test. It accepts one tunnelled connection on virtual port 5678 and reads a line. It
	 * then blocks in createSocket until a reverse socket keyed "localhost" arrives or the wait
	 * times out, and writes a reply.
	 */
	public static void main(String[] args) throws Exception {
		Globals.Log.setLevel(Level.TRACE);
		TunnelingSocketFactoryServer tsfserv = new TunnelingSocketFactoryServer(2345);
		RmiGlobals.rmiSocketFactory = tsfserv;
		ServerSocket ss = RmiGlobals.rmiSocketFactory.createServerSocket(5678);
		Socket as = ss.accept();
		BufferedReader br = new BufferedReader(new InputStreamReader(as.getInputStream(), "UTF-8"));
		String str = br.readLine();
		System.out.println("server read: " + str);
		Closer.close(as);
		Closer.close(ss);

		Socket cs = RmiGlobals.rmiSocketFactory.createSocket("localhost", 8765);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(cs.getOutputStream(), "UTF-8"));
		pw.println("Back at ya");
		pw.flush();
		cs.getOutputStream().flush();
		Closer.close(cs);
	}
}
