/*
 * Builds a model graph for the time window in TwoPassQueryParams from the .qdat and .ndat files in
 * the storage directory. It does so either by running TwoPassQuery in this JVM or by serializing
 * the params to a temp file and launching TwoPassQuery as a separate Java process that writes the
 * model to a second temp file. getFilteredCandidateNames picks the files whose numeric base name
 * lies in the window. getAppropriateReaders opens those files as readers sorted and trimmed to the
 * window, and addFilesToDir copies them elsewhere. debug_runInProcess and setStartingModelGraph
 * only take effect if called before find.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.storage.AStorageFileReader;
import com.zenlavio.ms.storage.IModelRecreator;
import com.zenlavio.ms.storage.IStorageFileReader;
import com.zenlavio.ms.storage.NewStorageReader;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.io.UserCancelledException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class QdatModelRecreator implements IModelRecreator {
	private final TwoPassQueryParams params;
	private final File tempDir;
	private boolean runInProcess;
	private ModelGraph startingModelGraph;

	public QdatModelRecreator(TwoPassQueryParams params) {
		this.params = params;
		// Outside a running server there is no storage temp dir, so the JVM's default temp
		// directory is used instead.
		tempDir = MsMain.getServer() == null ?
			new File(System.getProperty("java.io.tmpdir")) :
				MsMain.getServer().getNewStorage().getTempDir();
		runInProcess = false;
	}

	/***
	 * Runs the queries in-process.  This should be used only for debugging
	 */
	public void debug_runInProcess(boolean val) {
		this.runInProcess = val;
	}

	/**
	 * Use the specified ModelGraph as a starting point. This also makes the
	 * query run in-process.
	 */
	public void setStartingModelGraph(ModelGraph newGraph) {
		this.startingModelGraph = newGraph;
		// The child process gets only the serialized params, so a starting graph held in memory
		// can only be applied in-process.
		this.runInProcess = true;
	}

	@Override
	public void close() throws IOException {}

	@Override
	public ModelGraph find(RProgress progress) throws IOException {
		// A fresh random UUID gives each call its own pair of temp file names, so concurrent
		// queries sharing tempDir do not overwrite each other's files.
		final UUID guid = UUID.randomUUID();
		final File paramsFile = new File(tempDir, guid.toString() + ".params");
		final File modelFile = new File(tempDir, guid.toString() + ".model");
		try {
			if (runInProcess) {
				TwoPassQuery tq = new TwoPassQuery(params);

				if (startingModelGraph != null) {
					tq.setStartingModelGraph(startingModelGraph);
				}

				return tq.query();
			} else { // else run out of process
				// The adapter relays the child process's progress and records whether the user
				// cancelled it.
				final LaunchedProcessProgressAdapter a = new LaunchedProcessProgressAdapter(progress);
				IOUtils.serializeToFile(params, paramsFile);
				try {
					BlueProcessBuilder.execJavaAndWait(
						TwoPassQuery.class,
						Arrays.asList(
							paramsFile.getCanonicalPath(), modelFile.getCanonicalPath()),
						a);
				}
				catch (IOException e) {
					// An IOException after a cancel is rethrown as UserCancelledException so
					// callers can tell a cancel apart from a real failure.
					if (a.cancelled) {
						throw new UserCancelledException();
					}
					else {
						throw e;
					}
				}

				// A missing or zero-length model file means the child process ended without
				// writing an answer, even if it exited without an IOException.
				if (!modelFile.exists() || modelFile.length() == 0) {
					throw new IOException("TwoPassQuery failed to provide answer");
				}

				return RmiModel.unbyteifyModelGraph(modelFile);
			}
		} finally {
			// Both temp files are removed on success and on failure; by this point the returned
			// graph has already been deserialized from modelFile.
			DirUtils.thoroughlyDelete(paramsFile);
			DirUtils.thoroughlyDelete(modelFile);
		}
	}

	/**
	 * Always runs TwoPassQuery out of process, whatever runInProcess says, and hands back the
	 * result file itself rather than a graph, so the caller owns that file and must delete it.
	 */
	public File findFile(RProgress progress) throws IOException {
		final UUID guid = UUID.randomUUID();
		final File paramsFile = new File(tempDir, guid.toString() + ".params");
		final File modelFile = new File(tempDir, guid.toString() + ".model");
		// Set only on the success path; the finally block uses it to decide whether modelFile
		// survives.
		boolean returned = false;
		try {
			// run out of process.

			final LaunchedProcessProgressAdapter a = new LaunchedProcessProgressAdapter(progress);
			IOUtils.serializeToFile(params, paramsFile);
			try {
				BlueProcessBuilder.execJavaAndWait(
					TwoPassQuery.class,
					Arrays.asList(
						paramsFile.getCanonicalPath(), modelFile.getCanonicalPath()),
					a);
			}
			catch (IOException e) {
				if (a.cancelled) {
					throw new UserCancelledException();
				}
				else {
					throw e;
				}
			}

			if (!modelFile.exists() || modelFile.length() == 0) {
				throw new IOException("TwoPassQuery failed to provide answer");
			}

			returned = true;
			return modelFile;
		} finally {
			// The model file is kept only when it is the return value.
			DirUtils.thoroughlyDelete(paramsFile);
			if (!returned) {
				DirUtils.thoroughlyDelete(modelFile);
			}
		}
	}

	@Override
	public void addFilesToDir(File dir) throws IOException {
		final String[] files = getFilteredCandidateNames();
		for (int i = 0; i < files.length; i++) {
			if (StorageConstants.isQDAT(files[i])) {
				IOUtils.copyFile(
					new File(params.storageDir, files[i]), new File(dir, files[i]));

				// The .smodel sidecar shares the base name of the qdat, so "1476676140000.qdat"
				// pairs with "1476676140000.smodel"; a qdat without a sidecar is still copied on
				// its own.
				File smodelFile = new File(dir,
					org.jfree.io.IOUtils.getInstance().stripFileExtension(files[i]) + ".smodel");
				File sourceSmodelFile = new File(params.storageDir, smodelFile.getName());
				if (sourceSmodelFile.exists()) {
					// copy smodel file, if available
					IOUtils.copyFile(
						sourceSmodelFile,
						smodelFile);
				}
			} else if (StorageConstants.isNDAT(files[i])) {
				File ndatFile = new File(dir, files[i]);
				IOUtils.copyFile(
					new File(params.storageDir, files[i]), ndatFile);
				// The copied .ndat is converted inside the target directory by a separate Java
				// process, with the flags passed through as given.
				BlueProcessBuilder.execJavaAndWait(
					QdatConverter.class,
					Arrays.asList(ndatFile.getCanonicalPath(), "--delete", "--smodel"));
			}
		}
	}

	@Override
	public IStorageFileReader[] getAppropriateReaders() {
		ArrayList<AStorageFileReader> readers = new ArrayList<AStorageFileReader>();
		String[] files = getFilteredCandidateNames();
		for (String s : files) {
			// A file that fails to open is logged and skipped, so one bad file does not abort the
			// whole set.
			try {
				if (StorageConstants.isQDAT(s)) {
					readers.add(new QdatReader(new File(params.storageDir, s)));
				} else if (StorageConstants.isNDAT(s)) {
					readers.add(new NewStorageReader(new File(params.storageDir, s), false));
				}
			} catch (Exception e) {
				Globals.Log.warn("Error reading file " + s + ": " + e);
			}
		}
		// The two trimming loops below look at neighbours by list position, so they depend on this
		// ordering. Each loop requires at least two readers, so one reader always survives. For
		// files starting at 10:00, 11:00 and 12:00 with a left edge of 11:30, the 10:00 reader is
		// closed because 11:00 is already before 11:30, while 11:00 stays because 12:00 is not.
		Collections.sort(readers);
		// discard stuff before
		while (readers.size() >= 2 &&
				readers.get(1).getFileStartTime() < params.timeSelection.getLeftTime()) {
			Closer.close(readers.remove(0));
		}
		// discard stuff after
		while (readers.size() >= 2 &&
				readers.get(readers.size() - 1).getFileStartTime() > params.timeSelection.getRightTime()) {
			// A trailing reader is dropped only when it starts after the right edge; removed
			// readers are closed, since the caller only receives the survivors.
			Closer.close(readers.remove(readers.size() - 1));
		}
		return readers.toArray(new IStorageFileReader[0]);
	}

	public String[] getFilteredCandidateNames() {
		ArrayList<String> al = new ArrayList<String>();
		String[] candidateNames = getCandidateNames();
		for (String cand : candidateNames) {
			addFileIfInRange(al, cand);
		}
		return al.toArray(new String[] {});
	}

	/**
	 * Convert an incoming name like "1476676140000.qdat" into a long like
	 * 1476676140000 and check whether it's inside the time range represented by
	 * the QDATs that we want to replay.
	 */
	private void addFileIfInRange(ArrayList<String> al, String cand) {
		// Only the text before the first dot is parsed. A name whose base is not a number is
		// logged and left out rather than failing the whole listing.
		String base = StringUtils.substringBefore(cand, ".");
		try {
			long test = Long.parseLong(base);
			// The left bound is lowered by roundDownToHour, so a file that starts earlier in the
			// same hour as the window's left edge still qualifies; the right bound is used
			// exactly.
			if (test >= DateUtils.roundDownToHour(params.timeSelection.getLeftTime()) &&
					test <= params.timeSelection.getRightTime()) {
				al.add(cand);
			}
		} catch (NumberFormatException e) {
			Globals.Log.warn("QdatModelRecreator skipping file: " + cand);
		}
	}

	private String[] getCandidateNames() {
		// Only names that StorageConstants classes as QDAT or NDAT are listed; the time filtering
		// happens later in addFileIfInRange.
		return params.storageDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return StorageConstants.isQDAT(name) ||
					StorageConstants.isNDAT(name);
			}
		});
	}
}
