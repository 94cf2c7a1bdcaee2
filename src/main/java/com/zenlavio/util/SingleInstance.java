package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Ensures only a single instance of a given program is running at once.
 * 
 */
public class SingleInstance {

	private final File lockFile;
	private final RandomAccessFile fileHandle;
	private final FileChannel fileChannel;
	private FileLock lock;

	private byte[] masterCookie;
	private ServerSocket lsock;
	private Thread thread;

	/**
	 * Create a new SingleInstance using the specified lock filename created in
	 * the current directory. This lock filename is to be used for
	 * synchronization and must not be used for anything else.
	 * 
	 * @param lockFilename
	 *            The name of the lock file to be used.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public SingleInstance(String lockFilename) throws FileNotFoundException, IOException {
		// A relative name resolves against the working directory.
		lockFile = new File(lockFilename);
		fileHandle = new RandomAccessFile(lockFile, "rw");
		fileChannel = fileHandle.getChannel();

		/*
		 * We lock the full 4 bytes as a means of synchronizing against other
		 * apps, which read the 4 bytes as an int.
		 */

		try {
			// tryLock returns null when another process holds the range. It throws
			// OverlappingFileLockException when this JVM already does. Either way this instance is
			// not the first.
			lock = fileChannel.tryLock(0, 4, false);
		} catch (OverlappingFileLockException e) {
			lock = null;
		}

		// Record layout, big-endian: bytes 0-3 magic int, 4-7 listening port, 8-23 cookie. send
		// reads the 20 bytes starting at offset 4.
		if (lock != null) {
			masterCookie = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(masterCookie);
			// Port 0 picks a free port, the backlog is 5, and getByName(null) binds to loopback,
			// so only local processes can connect.
			lsock = new ServerSocket(0, 5, InetAddress.getByName(null));

			ByteBuffer out = ByteBuffer.allocate(24);
			out.putInt(0x42535357);
			out.putInt(lsock.getLocalPort());
			out.put(masterCookie);
			// Rewind so all 24 bytes are written. The channel was just opened, so the record
			// starts at offset 0.
			out.rewind();
			if (fileChannel.write(out) != 24) {
				throw new IOException("short write");
			}
		}
	}

	/**
	 * De-allocate resources on this SingleInstance.
	 */
	public void destroy() {
		Closer.close(fileChannel);
		Closer.close(fileHandle);

		// Only the first instance deletes the lock file, so later instances leave the first one's
		// record in place.
		if (lock != null) {
			try {
				lock.release();
			} catch (IOException ignore) {
			}

			DirUtils.thoroughlyDelete(lockFile);
		}

		if (thread != null) {
			// Interrupt comes before the socket is closed. When accept then fails, the receive
			// thread sees the flag and exits instead of counting a failure.
			thread.interrupt();
		}

		Closer.close(lsock);
	}

	/**
	 * If isFirst returns true, other instances may communicate with this
	 * instance using SingleInstance#send and SingleInstance#receive.
	 * 
	 * @return true if this instance is the first instance.
	 */
	public boolean isFirst() {
		return lock != null;
	}

	/**
	 * Blocks until a message from another instance of the application calling
	 * SingleInstance#send arrives, then returns that message. Returns null if
	 * the sender did not present the expected cookie. This function can be
	 * called from at most one thread on this instance.
	 * 
	 * @see SingleInstance#send used to send messages for receipt by this
	 *      function.
	 * @return the message sent to this application via another application (or
	 *         instance) calling SingleInstance#send.
	 * @throws IOException
	 */
	public String[] receive() throws IOException {
		if (lock == null) {
			throw new IllegalStateException();
		}

		String[] obj = null;

		// Blocks for one connection per call.
		Socket sock = lsock.accept();

		try {
			byte[] cookie = new byte[16];
			// A single read may return fewer than 16 bytes. The rest stays zero, the match fails,
			// and null is returned.
			sock.getInputStream().read(cookie);
			// On a cookie mismatch nothing is deserialized and null is returned, which the
			// delegate receives as is.
			if (Arrays.equals(masterCookie, cookie)) {
				ObjectInputStream in = new ObjectInputStream(sock.getInputStream());
				try {
					obj = (String[]) in.readObject();
				} catch (ClassNotFoundException ignore) {
					/* The other side should not have sent this message. */
				} finally {
					Closer.close(in);
				}
			}

		} finally {
			Closer.close(sock);
		}
		return obj;
	}

	/**
	 * The receipt delegate is called on another thread when another instance
	 * makes an attempt to run the application. This other instance may pass
	 * Strings using the SingleInstance#send method.
	 */
	public interface Delegate {

		/**
		 * Called asynchronously when another instance attempts to run the
		 * application the receive thread running this delegate is running
		 * within. When running the application is attempted on another
		 * instance, that instance provides a message to be received.
		 * 
		 * @param arg
		 *            The Strings passed by the other instance.
		 */
		void onInstanceReceived(String[] arg);
	}

	/**
	 * Start a thread for the purpose of receiving messages from other
	 * instances.
	 * 
	 * @param del
	 */
	public void startReceiveThread(final Delegate del) {
		thread = new Thread(new Runnable() {
			public void run() {
				// Counts consecutive failures only. Any success resets it, and 20 in a row ends
				// the thread.
				int failureCount = 0;
				while (!Thread.interrupted()) {
					try {
						String[] received = receive();
						failureCount = 0;
						del.onInstanceReceived(received);
					} catch (IOException except) {
						// Thread.interrupted also clears the flag. After destroy, it tells a
						// shutdown apart from a real receive error.
						if (!Thread.interrupted()) {
							Globals.Log.warn("Could not receive instance (failureCount=" + failureCount + ")", except);

							failureCount++;
							if (failureCount == 20) {
								Globals.Log.error("Too many instance-receiving failures");
								return;
							}
						} else {
							break;
						}
					}
				}
			}
		});
		thread.setName("SingleInstance receiver [" + lockFile.toString() + "]");
		// A daemon thread, so it never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Send a message to the primary instance on this physical machine.
	 * 
	 * @param msg
	 *            The message to be sent.
	 * @throws IOException
	 */
	public void send(String[] msg) throws IOException {
		// The check after each sleep allows 11 attempts, roughly 11 seconds. This covers a first
		// instance that has not yet written its record or started listening.
		int tries = 10;

		ByteBuffer in = ByteBuffer.allocate(20);
		Socket sock = null;
		ObjectOutputStream oin = null;

		try {
			byte[] cookie = null;

			for (;;) {
				// Skips the magic int. Seeking the file handle also moves the shared channel
				// position that read uses.
				fileHandle.seek(4);
				in.rewind();
				// Fewer than 20 bytes means the record is not written yet, so retry.
				if (fileChannel.read(in) == 20) {
					in.rewind();
					int port = in.getInt();
					cookie = new byte[16];
					in.get(cookie);
					try {
						sock = new Socket(InetAddress.getByName(null), port);
						break;
					} catch (ConnectException ignore) {
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
				if (tries--<=0) {
					break;
				}
			}
			// Reported as "short read" for both a missing record and a refused connection.
			if (sock == null) {
				throw new IOException("short read");
			}
			// The raw cookie goes first and the serialized array after it, the order receive reads
			// them in.
			sock.getOutputStream().write(cookie);
			oin = new ObjectOutputStream(sock.getOutputStream());
			oin.writeObject(msg);

		} finally {
			Closer.close(sock);
			Closer.close(oin);
		}
	}

	/*
	 * ----------------------------------------------------------------------
	 * Test code....
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("main called: " + Thread.currentThread());
		// Run twice in the same directory: the first run listens, the second sends its arguments.
		SingleInstance instance = new SingleInstance("si-lock");
		if (instance.isFirst()) {
			System.out.println("i am the first!");
			instance.startReceiveThread(new Delegate() {
				public void onInstanceReceived(String[] arg) {
					if (arg == null) {
						System.out.println("received null");
					} else {
						System.out.print("received: ");
						SingleInstance.printArray(arg);
					}
				}
			});
			for (int i = 0; i < 4; ++i) {
				System.out.println("still in main");
				Thread.sleep(1000);
			}
			System.out.println("destroying...");
			instance.destroy();
			System.out.println("done.");
		} else {
			System.out.println("i am calling the first!");
			instance.send(args);
			instance.destroy();
		}
	}

	/**
	 * print out some array.
	 * 
	 * @param o
	 */
	static public void printArray(Object[] o) {
		for (int i = 0; i < o.length; i++) {
			// A null element throws NullPointerException.
			System.out.print((i == 0 ? "" : ", ") + o[i].toString());
		}
		System.out.println();
	}

}
