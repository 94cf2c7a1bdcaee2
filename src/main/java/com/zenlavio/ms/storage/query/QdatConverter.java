/*
 * Converts a storage file read by NewStorageReader into a single .qdat file beside it, and
 * optionally a .smodel file. During replay, QdatEventListener appends every event bundle to a gzip
 * temp file for its source session. writeQdat then writes a header, a session table of offsets and
 * sizes, and the starting model graph, and appends the session temp files in table order. The
 * result goes to a temp file that is renamed into place. close removes temp files that share the
 * input's prefix; main runs the conversion from the command line.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.NewStorageReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.JavaProcessMonitor;
import com.zenlavio.util.SneakyThrow;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class QdatConverter implements Closeable, DataDictionary {
	private final File inFile;
	private final String filePrefix;
	private final File qdatFile;
	/**
	 * Created anew on each conversion; writeQdat and close use it after replay.
	 */
	private QdatEventListener qel;
	
	public QdatConverter(File inFile) throws IOException {
		super();
		// Canonical form gives a real parent directory, where the temp files and outputs are
		// placed.
		this.inFile = inFile.getCanonicalFile();
		filePrefix = getQdatFilePrefix(this.inFile);
		qdatFile = getQdatFile(this.inFile);
	}

	public static String getQdatFilePrefix(File inFile) {
		// The prefix is the name up to the first dot, for example "data.part.ndat" gives "data"; a
		// name without a dot makes substring throw.
		return inFile.getName().substring(0, inFile.getName().indexOf('.'));
	}

	public static File getQdatFile(File inFile) throws IOException {
		return new File(inFile.getParentFile(), getQdatFilePrefix(inFile) + QdatConstants.QdatFileExtension).getCanonicalFile();
	}
	
	/**
	 * close always runs afterwards, so temp files are removed even when the conversion fails.
	 */
	public void convert(boolean saveModelGraph) throws IOException {
		try {
		    reallyConvert(saveModelGraph);
		}
		finally {
			Closer.close(this);
		}
	}

	/**
	 * Listeners are attached before replayAll so they see every event. With smodel, the starting
	 * graph is replayed into the structural listener first.
	 */
	private void reallyConvert(boolean saveModelGraph) throws IOException {
		NewStorageReader rdr = new NewStorageReader(inFile, false);
		StructuralSourceListener ssl = null;
		StructuralModelGraph smg = null;
		qel = new QdatEventListener();
		byte[] initialModelGraph;
		long localStartTime;
		boolean lastContinuousFromFile;
		try {
		    initialModelGraph = rdr.getStartingModelGraphBytes();
		    localStartTime = rdr.getFileStartTime();
		    lastContinuousFromFile = rdr.wasContinuousFromLast();
		    if (saveModelGraph) {
		    	smg = new StructuralModelGraph(rdr.getFileStartTime(), false);
		    	ssl = new StructuralSourceListener(smg, rdr.getFileStartTime());
		    }
		    rdr.addListener(qel);
		    if (saveModelGraph) {
		    	rdr.addListener(ssl);
		    	rdr.replayStartingGraph(ssl);
		    }
		    rdr.replayAll();
		    if (saveModelGraph) {
		    	smg.stasis();
		    }
		}
		finally {
			Closer.close(rdr);
			// Closing the session streams here writes out the gzip trailers, so the temp file
			// lengths that writeQdat reads are final.
			Closer.close(qel);
		}
		writeQdat(lastContinuousFromFile, localStartTime, initialModelGraph);
		if (saveModelGraph) {
			String baseFileName = inFile.getName();
			// The .smodel name uses the same prefix rule as the .qdat name.
			SmodelWriter.writeModelTo(smg, 
					new File(inFile.getParentFile(), baseFileName.substring(0, baseFileName.indexOf('.')) + ".smodel"));
		}
	}
	
	public void close() {
		Closer.close(qel);
		// Deletes every file in the input's directory whose name starts with the prefix and ends
		// in .temp, covering both session temp files and the unfinished .qdat temp.
		for (File file: DirUtils.fileList(inFile.getParentFile().listFiles())) {
			if (file.getName().startsWith(filePrefix) && file.getName().endsWith(".temp"))
				DirUtils.thoroughlyDelete(file);
		}
	}

	private void writeQdat(boolean lastContinuousFromFile, long localStartTime, byte[] initialModelGraph) throws IOException {
		// A TreeMap fixes one UUID order, used for both the table and the appended sections, so
		// each recorded offset points at the right data. Sizes are compressed temp file lengths.
		TreeMap<UUID, Long> sessionID2LogicalFileSize = new TreeMap<UUID, Long>();
		for (UUID sessionID: qel.session2stream.keySet()) {
			sessionID2LogicalFileSize.put(sessionID, qel.getTempFile(sessionID.toString()).length());
		}
		File tempFile = new File(qdatFile.toString() + ".temp");
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
		try {
			dos.write(QdatConstants.QdatPreamble);
			dos.writeInt(QdatConstants.QdatCurrentVersion);
			dos.writeBoolean(lastContinuousFromFile);
			dos.writeLong(localStartTime);
			// Header so far: preamble, version int, continuity boolean, start time long, session
			// count int.
			dos.writeInt(sessionID2LogicalFileSize.size());
			// Offset of the first session section: header, session table (28 bytes per entry) and model graph
			long nextPhysicalSection = QdatConstants.QdatPreamble.length +
					4 +
					1 +
					8 +
					4 +
					28 * sessionID2LogicalFileSize.size() +
					4 +
					initialModelGraph.length;
			// Each table entry is two UUID longs, an offset long and a size int: 28 bytes,
			// matching the figure used above.
			for (UUID uuid: sessionID2LogicalFileSize.keySet()) {
				dos.writeLong(uuid.getMostSignificantBits());
				dos.writeLong(uuid.getLeastSignificantBits());
				dos.writeLong(nextPhysicalSection);
				// The size is stored as an int, while the offset below accumulates as a long.
				dos.writeInt(sessionID2LogicalFileSize.get(uuid).intValue());
				nextPhysicalSection += sessionID2LogicalFileSize.get(uuid);
			}
			dos.writeInt(initialModelGraph.length);
			dos.write(initialModelGraph);
			// Sections follow in the same key order as the table.
			for (UUID uuid: sessionID2LogicalFileSize.keySet()) {
				copy(dos, qel.getTempFile(uuid.toString()));
			}
		}
		finally {
			Closer.close(dos);
		}
		// If the rename fails, an IOException is thrown and the .temp file is left for close to
		// delete.
		if (!tempFile.renameTo(qdatFile)) {
			throw new IOException("Can't rename " + tempFile + " to " + qdatFile);
		}
	}

	private void copy(DataOutputStream dos, File inFile) throws IOException {
		FileInputStream fis = new FileInputStream(inFile);
		try {
			IOUtils.copy(fis, dos);
		}
		finally {
			Closer.close(fis);
		}
	}

	/**
	 * Writes each event bundle to a gzip temp file for its source session UUID and keeps one
	 * EventBufferEmitter per session. Streams and emitters are created together on first use, so
	 * every session with a stream also has an emitter.
	 */
	private class QdatEventListener implements ZenlaVioEventListener, Closeable {
    	private final HashMap<UUID, DataOutputStream> session2stream = new HashMap<UUID, DataOutputStream>();
    	private final HashMap<UUID, EventBufferEmitter> session2emitter = new HashMap<UUID, EventBufferEmitter>();

    	public void eventsHappened(IEventBundle events) {
    		try {
				writeSessionEvents(events, getStream(events.getSource()));
			} catch (IOException e) {
				// Passes the checked IOException through a listener method that cannot declare it.
				SneakyThrow.sneakyThrow(e);
			}
    	}
    	
    	private void writeSessionEvents(IEventBundle events, DataOutputStream dos) throws IOException {
    		// Each bundle record is the local event time, the event count, then each event with
    		// its byte count in front.
    		dos.writeLong(events.getLocalEventTime());
    		dos.writeInt(events.getNumEvents());
    		EventBufferEmitter emitter = session2emitter.get(events.getSource());
    		for (int i = 0; i < events.getNumEvents(); i++) {
    			emitter.emitWithPrecedingByteCount(events.getEvent(i), dos);
    		}
    	}

		/**
		 * Opens the stream and registers the emitter the first time a session appears.
		 */
		private DataOutputStream getStream(UUID uuid) throws IOException {
    		DataOutputStream result = session2stream.get(uuid);
    		if (result == null) {
    			result = openStream(uuid.toString());
    			session2stream.put(uuid, result);
    			session2emitter.put(uuid, new EventBufferEmitter());
    		}
    		return result;
    	}
    	
    	private DataOutputStream openStream(String uiqueSessionID) throws IOException {
    		return new DataOutputStream(
					new BufferedOutputStream(
							new GZIPOutputStream(
							new BufferedOutputStream(
							new FileOutputStream(getTempFile(uiqueSessionID))))));
    	}

    	/**
    	 * Temp name is the prefix, the session UUID and .temp, which matches the pattern close
    	 * deletes.
    	 */
    	public File getTempFile(String uniqueSessionId) {
			return new File(inFile.getParentFile(), filePrefix + "." + uniqueSessionId + ".temp");
		}

		public void close() {
    		for (DataOutputStream dos: session2stream.values()) {
    			Closer.close(dos);
    		}
    	}

    }

	/**
	 * Any failure is logged and the process exits with status 1; success exits with 0 from
	 * realmain.
	 */
	public static void main(String[] args) throws IOException, ParseException {
        GlobalsConfig.RootLoggerName = "QdatConverter";
		JavaProcessMonitor.start();
		try {
	        realmain(args);
		} catch (Throwable e) {
			Globals.Log.error("Error in main: " + e, e);
			JavaProcessMonitor.exitWithStats(1);
		}
	}

	/**
	 * The first argument is the input file; the flags -delete and -smodel are parsed from the
	 * whole argument list.
	 */
	private static void realmain(String[] args) throws Exception {
        File file = new File(args[0]);
        Options options = new Options();
        options.addOption("delete", false, "Delete ndat when done");
        options.addOption("smodel", false, "Create a .smodel file to go with the qdat");
        CommandLineParser parser = new GnuParser();
        CommandLine cmdline = parser.parse(options, args);
        QdatConverter ndat2qdat = new QdatConverter(file);
        try {
        	boolean smodel = cmdline.hasOption("smodel");
        	if (smodel) {
        		// Rules and property keys are loaded only when a .smodel file is wanted, before
        		// conversion begins.
        		Globals.loadRulesAndPropertyMapKeysAndAppList(false);
        	}
            ndat2qdat.convert(smodel);
        } finally {
            Closer.close(ndat2qdat);        	
        }
        if (cmdline.hasOption("delete")) {
        	// Try deleting a few times, pausing after each attempt.
        	for (int i=0; i<10; i++) {
	        	// At most ten attempts, with a two-second pause after each attempt made while the
	        	// file still existed; once it is gone the remaining passes do nothing.
	        	if (file.exists()) {
					DirUtils.thoroughlyDelete(file);
					try {
						Thread.sleep(2 * 1000L);
					} catch (InterruptedException ignored) {
					}
				}
        	}
        }
		JavaProcessMonitor.exitWithStats(0);
	}

	public File getQdatFile() {
		return qdatFile;
	}


}
