/*
 * Reads one .qdat file. The constructor checks the preamble and version, then loads the header: a
 * continuity flag, the file start time, an index from each session UUID to the offset and size of
 * its gzip-compressed block, and a gzip-compressed starting graph. replayStartingGraph decodes the
 * starting graph and hands each bundle straight to the listener it is given. replaySessions loads
 * the requested session blocks and merges their bundles in time order through a priority queue of
 * SessionBlock, passing each bundle to replay, which fans it out to the listeners added with
 * addListener. The RandomAccessFile stays open until close.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.AnAllDataStorageFileReader;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class QdatReader extends AnAllDataStorageFileReader {
	/**
	 * Together with the upper bound in readHeaders, this limits accepted files to version 1 only.
	 */
	private static final int EarliestSupportedVersion = 1;

	private static class BlockInfo {
		public final long offset;
		public final int size;

		public BlockInfo(long offset, int size) {
			this.offset = offset;
			this.size = size;
		}

		@Override
		public String toString() {
			return "" + (size/1024) + "kb @" + offset;
		}
	}

	private RandomAccessFile in;
	private int version;
	private byte[] startingGraph;
	private Map<UUID, BlockInfo> session2block = new HashMap<UUID, BlockInfo>();
	/**
	 * Scratch space reused for each event's bytes in the starting graph; the parser is given the
	 * length, so stale bytes past it are ignored.
	 */
	private byte[] buffer = new byte[4096];

	private final ArrayList<ZenlaVioEventListener> listeners =
		new ArrayList<ZenlaVioEventListener>();

	/**
	 * Counts only events replayed through replaySessions; starting-graph events are not included.
	 */
	private int eventCount;
	private String fileName;
	/**
	 * Incremented once per listener delivery, so with two listeners each bundle counts twice.
	 */
	private int bundleCount;

	public QdatReader(File f) throws IOException {
		this.in = new RandomAccessFile(f, "r");
		this.fileName = f.getName();
		try {
			readHeaders();
		} catch (IOException | RuntimeException e) {
			Closer.close(in);
			throw e;
		}
	}

	/**
	 * Header layout in order: preamble, int version, boolean continuity, long start time, int
	 * session count, then per session two longs for the UUID, a long offset and an int size, and
	 * finally an int length followed by that many starting-graph bytes.
	 */
	private void readHeaders() throws IOException {
		byte[] preamble = new byte[QdatConstants.QdatPreamble.length];
		in.readFully(preamble);
		if (!Arrays.equals(preamble, QdatConstants.QdatPreamble)) {
			throw new IOException("Unexpected bytes in preamble: " + ByteUtils
					.bytesToHexString(preamble));
		}

		this.version = in.readInt();
		if (version < EarliestSupportedVersion || version > 1) {
			throw new IOException("Unexpected file version: " + version + ".");
		}

		this.continuity = in.readBoolean();
		this.startTime = in.readLong();

		int nSessions = in.readInt();
		for (int i = 0; i < nSessions; ++i) {
			UUID uuid = new UUID(in.readLong(), in.readLong());
			BlockInfo bi = new BlockInfo(in.readLong(), in.readInt());

			session2block.put(uuid, bi);
		}

		startingGraph = new byte[in.readInt()];
		in.readFully(startingGraph);
	}

	/**
	 * Frees the starting-graph bytes; replayStartingGraph must not be called afterwards, because
	 * it decodes from them.
	 */
	public void discardStartingGraph() {
		startingGraph = null;
	}

	@Override
	public void replayStartingGraph(ZenlaVioEventListener listener) throws IOException {
		replayStartingGraph(listener, getAllSessions());
	}

	@Override
	public void replayStartingGraph(ZenlaVioEventListener listener, Set<UUID> filteredSessions) throws IOException {
		// Starting-graph records are a UUID, an event count and length-prefixed events, repeated
		// until EOF ends the loop. Every bundle is stamped with the file start time.
		DataInputStream din = new DataInputStream(
				new GZIPInputStream(new ByteArrayInputStream(startingGraph)));
		AnEventBufferParser parser = EventBufferParserFactory.build();

		try {
			while (true) {
				UUID uuid = new UUID(din.readLong(), din.readLong());
				int nEvents = din.readInt();

				EventBundle eb = new EventBundle(uuid, startTime, nEvents);

				for (int i = 0; i < nEvents; ++i) {
					int len = din.readInt();
					growBuffer(len);
					din.readFully(buffer, 0, len);
					IEventNode e = parser.parse(buffer, len);

					eb.addEvent(e);
				}

				// Sessions missing from the file's index are always delivered; indexed sessions
				// are delivered only when they are in filteredSessions.
				if (filteredSessions.contains(uuid) ||
						!getAllSessions().contains(uuid)) {
					listener.eventsHappened(eb);
				}
			}
		} catch (EOFException e) {
			// done reading starting graph
		} finally {
			Closer.close(din);
		}
	}

	public void replaySessions(Set<UUID> sessions) throws IOException {
		replaySessions(sessions, Long.MAX_VALUE);
	}

	/**
	 * Replay the given sessions up to but not including bundles beyond the given
	 * limit time (limitTime).
	 */
	@Override
	public void replaySessions(Set<UUID> sessions, long limitTime) throws IOException {
		// A k-way merge: each session block yields bundles in its own order, and the queue
		// interleaves them by bundle time.
		PriorityQueue<SessionBlock> queue = new PriorityQueue<SessionBlock>();

		for (UUID uuid : sessions) {
			// Every UUID in sessions must be in the index; an unknown one has no BlockInfo here.
			BlockInfo bi = session2block.get(uuid);

			in.seek(bi.offset);
			byte[] data = new byte[bi.size];
			in.readFully(data);
			SessionBlock sb = new SessionBlock(uuid, data);
			if (sb.hasCurrentBundle()) {
				queue.add(sb);
			}
		}

		// Each poll yields the block with the earliest pending bundle. After consuming one, the
		// block is re-added rather than left in place, because a PriorityQueue does not reorder an
		// element whose contents change. At the limit the loop stops for every session, since the
		// blocks still queued hold bundles at least as late.
		SessionBlock b = queue.poll();
		while (b != null) {
			IEventBundle curBundle = b.consumeCurrentBundle();
			// Is the current time in the file past the limit we need to reach?
			if (curBundle.getLocalEventTime() >= limitTime) {
				// if so, stop now
				break;
			}
			for (IEventNode en : curBundle.getEvents()) {
				eventCount++;
			}
			replay(curBundle);

			if (b.hasCurrentBundle()) {
				queue.add(b);
			}

			b = queue.poll();
		}
	}

	public SessionBlock loadSession(UUID uuid) throws IOException {
		BlockInfo bi = session2block.get(uuid);
		in.seek(bi.offset);
		byte[] data = new byte[bi.size];
		in.readFully(data);
		SessionBlock ret = new SessionBlock(uuid, data);
		return ret;
	}

	/**
	 * Decodes one session block bundle by bundle, always holding the next unread bundle in
	 * curBundle; its own parser and buffer keep several blocks independent while they are merged.
	 */
	public static class SessionBlock implements Comparable<SessionBlock> {
		private IEventBundle curBundle;
		private final DataInputStream din;
		private final AnEventBufferParser parser = EventBufferParserFactory.build();
		private byte[] buf = new byte[4096];
		private final UUID session;

		public SessionBlock(UUID session, byte[] data) throws IOException {
			this.session = session;
			din = new DataInputStream(new BufferedInputStream(
				new GZIPInputStream(new ByteArrayInputStream(data))));
			curBundle = advance();
		}

		/**
		 * Bundle records are a long time, an int event count and length-prefixed events. An EOF at
		 * any point, even in mid-record, returns null, which marks the block as exhausted.
		 */
		private IEventBundle advance() throws IOException {
			try {
				long gmt = din.readLong();
				int nEvents = din.readInt();

				EventBundle eb = new EventBundle(session, gmt, nEvents);
				for (int i = 0; i < nEvents; ++i) {
					int len = din.readInt();
					growBuffer(len);
					din.readFully(buf, 0, len);
					IEventNode e = parser.parse(buf, len);

					eb.addEvent(e);
				}

				return eb;
			} catch (EOFException e) {
				return null;
			}
		}

		private void growBuffer(int len) {
			if (buf.length < len) {
				// Grows by at least doubling: a 4096-byte buffer asked for 5000 becomes 8192, and
				// asked for 20000 becomes exactly 20000.
				buf = new byte[Math.max(buf.length * 2, len)];
			}
		}

		public IEventBundle consumeCurrentBundle() throws IOException {
			IEventBundle ret = curBundle;

			curBundle = advance();

			return ret;
		}

		public boolean hasCurrentBundle() {
			return curBundle != null;
		}

		@Override
		public int compareTo(SessionBlock o) {
			// Blocks that still hold a bundle sort ahead of exhausted ones, then by earlier bundle
			// time. Ties fall to reversed UUID order, so the higher UUID comes first.
			if (o == null) return -1;

			if (hasCurrentBundle() && !o.hasCurrentBundle()) {
				return -1;
			} else if (!hasCurrentBundle() && o.hasCurrentBundle()) {
				return 1;
			} else if (!hasCurrentBundle() && !o.hasCurrentBundle()) {
				// neither has a bundle; still give the priority queue a consistent order
				return -session.compareTo(o.session);
			} else {
				if (curBundle.getLocalEventTime() < o.curBundle.getLocalEventTime()) {
					return -1;
				} else if (curBundle.getLocalEventTime() > o.curBundle.getLocalEventTime()) {
					return 1;
				} else {
					return -session.compareTo(o.session);
				}
			}
		}
	}

	public Set<UUID> getAllSessions() {
		return BlueCollections.unmodifiableSet(session2block.keySet());
	}

	private void growBuffer(int len) {
		if (buffer.length < len) {
			buffer = new byte[Math.max(buffer.length * 2, len)];
		}
	}

	@Override
	public void close() {
		Closer.close(in);
	}

	public static void main(String[] args) throws IOException {
		QdatReader r = new QdatReader(new File(args[0]));
		ZenlaVioEventListener v = new ZenlaVioEventListener() {
			@Override
			public void eventsHappened(IEventBundle bundle) {
				for (IEventNode e : bundle.getEvents()) {
					System.out.println(bundle.getSource() + " " +
						bundle.getLocalEventTime() + " " + e);
				}
			}
		};

		r.replayStartingGraph(v);

		System.out.println("-------------------------------------------------");

		// The listener is added only after the starting graph has been replayed to it directly, so
		// each starting-graph bundle is printed once, followed by the session bundles through
		// replay.
		r.addListener(v);

		r.replaySessions(r.getAllSessions());
		System.out.println("-------------------------------------------------");
		Closer.close(r);
	}

	@Override
	public void addListener(ZenlaVioEventListener sv) {
		listeners.add(sv);
	}


	/**
	 * Gets the total number of individual events read by this particular qdat reader
	 * object.
	 */
	@Override
	public int getEventCount() {
		return eventCount;
	}



	@Override
	public void replay(IEventBundle bundle) {
		// A listener that throws is logged, and the remaining listeners still receive the bundle.
		for (ZenlaVioEventListener bv : listeners) {
			try {
				bundleCount++;
				bv.eventsHappened(bundle);
			} catch (Exception e) {
				Globals.Log.error("Error during historical event replay of {" + bundle + "} from "
						+ bundle.getSource() + ": " + e, e);

			}
		}
	}

	@Override
	public void replayAll() throws IOException {
		replaySessions(getAllSessions());
	}

	@Override
	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName2) {
		this.fileName = fileName2;
	}
}
