/*
 * Builds .smodel files from .qdat files and reads them back. go replays a QdatReader's starting
 * graph and then all its sessions into a StructuralModelGraph and writes the result with
 * writeModelTo. readModelFrom rejects a file whose serializable checksum does not match the
 * current one, and marks the result dirty when either display-rules checksum differs or is
 * missing. main accepts either one .qdat file or a directory of them.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.util.Closer;
import com.zenlavio.util.JavaProcessMonitor;
import com.zenlavio.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A class which can create .smodel files from .qdat files.
 *
 *
 * Format of a .smodel:
 *  * A serialized map of checksums (serializable version and rules files),
 *    followed by the serialized form of the model graph.
 */
public class SmodelWriter {
	public static final String SmodelExtension = ".smodel";

	public static final String VersionUtilsSerializableChecksum =
		"VersionUtilsSerializableChecksum";

	public static class ModelAndChecksumResult {
		public final ModelGraph modelGraph;
		public final boolean isDirty;

		public ModelAndChecksumResult(ModelGraph modelGraph, boolean rulesOutOfDate) {
			super();
			this.modelGraph = modelGraph;
			this.isDirty = rulesOutOfDate;
		}
	}


	private final File inputFile;

	public SmodelWriter(final File inputFile) {
		this.inputFile = inputFile;
	}

	private File constructOutputFile() {
		return smodelFor(inputFile);
	}

	public static File smodelFor(File qdatFile) {
		// The regex is anchored at the end, so "1476676140000.qdat" becomes "1476676140000.smodel"
		// in the same directory.
		return new File(qdatFile.getParentFile(),
				qdatFile.getName().replaceFirst(".qdat$", SmodelExtension));
	}

	public void go() throws IOException {
		long t1 = System.currentTimeMillis();
		Globals.Log.info("Creating smodel file: " + constructOutputFile());
		reallyGo();
		Globals.Log.info("Creating smodel file took " +
				(System.currentTimeMillis() - t1) + " ms");
	}

	/**
	 * Creates the smodel file from path. If it already exists, it will be overwritten.
	 */
	private void reallyGo() throws IOException {
		QdatReader r = new QdatReader(inputFile);

		StructuralModelGraph mg = new StructuralModelGraph(r.getFileStartTime(), false);
		try {
			StructuralSourceListener visitor =
				new StructuralSourceListener(mg, r.getFileStartTime());
			// The visitor gets the starting graph first, by direct delivery, and then every
			// session through the listener list, so session events build on the starting state.
			r.addListener(visitor);

			r.replayStartingGraph(visitor);
			r.replaySessions(r.getAllSessions());
			mg.stasis();
		} finally {
			Closer.close(r);
		}

		Globals.Log.info(ModelGraphStats.getText(mg));
		writeModelTo(mg, constructOutputFile());
	}

	public static ModelAndChecksumResult readModelFrom(File file) throws IOException {
		return readModelFrom(file, true);
	}

	/**
	 * With readGraph false only the version check runs and null is returned;
	 * isSmodelCorrectVersion relies on this to avoid deserializing the graph.
	 */
	private static ModelAndChecksumResult readModelFrom(File file, boolean readGraph) throws IOException {
		FileInputStream fin = null;
		ObjectInputStream oin = null;
		try {
			fin = new FileInputStream(file);
			oin = new ObjectInputStream(fin);

			HashMap<String, String> checksums;
			try {
				checksums = (HashMap<String, String>) oin.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
			String foundChecksum = checksums.get(VersionUtilsSerializableChecksum);
			String currentChecksum = VersionUtils.getSerializableChecksumString();

			// A missing version entry counts as a mismatch, so such a file is rejected rather than
			// loaded.
			if (foundChecksum == null ||
					VersionUtils.isChecksumMismatch(currentChecksum, foundChecksum)) {
				throw new IOException("Unexpected version string: found " +
					foundChecksum + " but expected " + currentChecksum);
			}

			if (!readGraph) {
				return null;
			}

			// The graph bytes follow the checksum map in the same object stream, matching the
			// order used by writeModelTo.
			ModelGraph ret = RmiModel.unbyteifyModelGraph(oin, file.length());

			// Stale rules do not reject the file; they only set isDirty for the caller to act on.
			boolean rulesDirty = isRulesFileDirty(checksums, "config/CustomizedDisplayRules.properties") ||
				isRulesFileDirty(checksums, "config/SystemDisplayRules.properties");

			return new ModelAndChecksumResult(ret, rulesDirty);
		} finally {
			Closer.close(oin);
			Closer.close(fin);
		}
	}

	public static boolean isSmodelCorrectVersion(File f) {
		try {
			readModelFrom(f, false);
			return true;
		} catch (Exception e) {
			// Any failure, including a missing file, reports the smodel as unusable.
			return false; // assume it's bad
		}
	}

	public static void writeModelTo(ModelGraph mg, File file) throws IOException {
		// The graph is serialized before the output file is opened, so a failure here leaves any
		// existing smodel untouched.
		byte[] bytes = RmiModel.byteifyModelGraph(mg);

		FileOutputStream fout = null;
		ObjectOutputStream oout = null;
		boolean written = false;

		try {
			fout = new FileOutputStream(file);
			oout = new ObjectOutputStream(fout);

			HashMap<String, String> checksums = new HashMap<String, String>();

			checksums.put(VersionUtilsSerializableChecksum,
				VersionUtils.getSerializableChecksumString());

			putChecksum(checksums, "config/CustomizedDisplayRules.properties");
			putChecksum(checksums, "config/SystemDisplayRules.properties");

			oout.writeObject(checksums);
			oout.write(bytes);
			// Closing explicitly before setting written means a failure while flushing still
			// counts as a failed write and triggers the delete below.
			oout.close();
			written = true;
		} finally {
			Closer.close(oout);
			Closer.close(fout);
			// A partly written smodel is not left behind as if it were complete.
			if (!written && fout != null) {
				file.delete();
			}
		}
	}

	/**
	 * Put (or update) the checksum for the given rules file.
	 */
	private static void putChecksum(Map<String, String> checksums, String name) {
		String s = RulesEngine.getRulesEngine().getChecksum(name);
		// A rules file with no checksum is left out of the map, and isRulesFileDirty treats that
		// absence as dirty when the file is read back.
		if (s != null) {
			checksums.put(name, s);
		}
	}

	/**
	 * Compare our current checksum of the given rules file with
	 * the value read from the local model file. A true return value
	 * indicates that the rules file changed since the model file was
	 * written, or that a checksum is missing.
	 */
	private static boolean isRulesFileDirty(Map<String, String> checksums, String name) {
		String currentChecksum = RulesEngine.getRulesEngine().getChecksum(name);
		String prevChecksum    = checksums.get(name);

		return currentChecksum == null || prevChecksum == null ||
			!currentChecksum.equals(prevChecksum);
	}

	public static void main(String[] args) throws Exception {
		GlobalsConfig.RootLoggerName = "SmodelWriter";
		JavaProcessMonitor.start();

		try {
			realmain(args);
		} catch (Throwable t) {
			Globals.Log.error("Error in main: " + t, t);
			// Any throwable ends the process with exit status 1; the success path exits with 0
			// from realmain.
			JavaProcessMonitor.exitWithStats(1);
		}
	}

	private static void realmain(String[] args) throws Exception {
		// Rules must be loaded before any smodel is written, since writeModelTo stores checksums
		// obtained from the RulesEngine.
		Globals.loadRulesAndPropertyMapKeysAndAppList(false);

		File f = new File(args[0]);
		if (f.isDirectory()) {
			for (File qdat : f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return StorageConstants.isQDAT(name);
				}
			})) {
				new SmodelWriter(qdat).go();
			}
		} else {
			new SmodelWriter(f).go();
		}

		JavaProcessMonitor.exitWithStats(0);
	}
}
