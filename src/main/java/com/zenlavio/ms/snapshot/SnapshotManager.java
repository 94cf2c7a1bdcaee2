/*
 * Keeps an in-memory index of snapshot metadata for the snapshot folders under the server data
 * directory and tells all clients when that index changes. The constructor first unpacks any .fff
 * archives into folders, then starts a timer that rebuilds the index at once and every refresh
 * interval. It then queues background jobs that convert .ndat files and regenerate .smodel files.
 * The index is keyed by folder name, size and modification time, so any change to a folder's
 * contents or timestamp shows up as one removed key and one added key.
 */
package com.zenlavio.ms.snapshot;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.appex.AppExplorerViewState;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.rmi.MsServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.query.QdatConverter;
import com.zenlavio.ms.storage.query.SmodelWriter;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.SuffixFilter;
import com.zenlavio.util.UnZipper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.ArrayUtils;

public class SnapshotManager {
	
	public static final String SnapshotDirectory = "snapshots";
	
	public static final long CheckDirEvery = 30 * 1000; //30 seconds
	
	/**
	 * Null in test mode, so getInstance returns null there; otherwise the manager watches the
	 * "snapshots" folder under the server data directory and rescans it every 30000 ms.
	 */
	private static final SnapshotManager GlobalInstance = GlobalsConfig.TestMode ?
			null :
			new SnapshotManager(
					new File(Globals.getServerDataDirectory(), SnapshotManager.SnapshotDirectory),
					CheckDirEvery);
	public static SnapshotManager getInstance() {
		return GlobalInstance;
	}
	
	/**
	 * Identifies a snapshot folder by name plus its total size and modification time at the moment
	 * of the scan; hashCode uses only the name, which stays consistent with equals because equal
	 * keys have equal names.
	 */
	private static class DirKey {
		private final String name;
		private final long size;
		private final long lastModified;
		
		public DirKey(File dir) {
			this(dir.getName(), DirUtils.getDirSize(dir), dir.lastModified());
		}
		
		private DirKey(String name, long size, long lastModified) {
			this.name = name;
			this.size = size;
			this.lastModified = lastModified;
		}
		/**
		 * A key goes stale when the folder is gone, is no longer a directory, or its walked size
		 * or modification time differs from the recorded values.
		 */
		public boolean stillValid(File parentDir) {
			File dir = new File(parentDir, name);
			boolean isDir = dir.exists() && dir.isDirectory();
			if (!isDir) {
				return false;
			}
			boolean sizeSame = DirUtils.getDirSize(dir) == size; //Have to actually walk the dir for this.
			boolean timeSame = dir.lastModified() == lastModified;
			return sizeSame && timeSame;
		}
		
		@Override
		public int hashCode() {
			return name.hashCode();
		}
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof DirKey)) {
				return false;
			}
			DirKey dirKey = (DirKey) other;
			return name.equals(dirKey.name) &&
				size == dirKey.size &&
				lastModified == dirKey.lastModified;
		}

		public String toString() {
			return name;
		}
		
		public String toChecksum() {
			return size + "" + lastModified + "" + name.replace('.', '_');
		}
	}
	
	private final File snapshotsDir;
	private final Executor snapshotThread;
	/**
	 * Written by the timer thread and read by getAllSnapshots from other threads, hence the
	 * concurrent map.
	 */
	private final Map<DirKey, SnapshotMetadata> file2metadata = new ConcurrentHashMap<DirKey, SnapshotMetadata>();
	

	private BlueTimer timer;
	
	public SnapshotManager(File snapshotsDir, long refreshIntervalMs) {
		this.snapshotsDir = snapshotsDir;
		DirUtils.ensureDirectory(snapshotsDir);

		expandAnyFFFs();
		
		this.timer = new BlueTimer("SnapshotManager");
		
		// Delay 0 means indexing begins on the timer thread while the constructor is still running
		// the conversion steps below.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				refreshIndex();
			}}, 0, refreshIntervalMs);
		
		// A single worker runs the queued conversion jobs one at a time, in the order they were
		// submitted.
		snapshotThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Snapshot Manager Task Thread");
				//Low priority background work.
				t.setPriority(2);
				return t;
			}
		});
		
		convertAnyNdats();
		// Deleting wrong-version .smodel files before the next step makes them count as missing,
		// so they get rewritten.
		deleteInvalidSmodels();
		writeMissingSmodels();
	}

	//Unzips .fff files found in the snapshots directory into snapshot folders.
	private void expandAnyFFFs() {
		for (File f : snapshotsDir.listFiles()) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(".fff")) {
				try {
					UnZipper.unzip(f, new File(snapshotsDir.getCanonicalPath(),
							f.getName().substring(0, f.getName().lastIndexOf('.'))));
					DirUtils.thoroughlyDelete(f);
				} catch (IOException e) {
					Globals.Log.error("Failed to unzip snapshot. " + f, e);
				}
			}
		}
	}
	
	private void convertAnyNdats() {
		for (final File dir : DirUtils.fileList(snapshotsDir.listFiles())) {
			for (final File ndat : DirUtils.fileList(dir.listFiles(new SuffixFilter(".ndat"))) ) {
				// Each .ndat file is converted in a separate Java process, run from the worker
				// thread, with the --delete and --smodel options.
				snapshotThread.execute(new Runnable() {
					public void run() {
						try {
							BlueProcessBuilder.execJavaAndWait(QdatConverter.class,
									Arrays.asList(ndat.getCanonicalPath(), "--delete", "--smodel"));
						} catch (IOException e) {
							Globals.Log.error("Failed to convert ndat to qdat. " + ndat, e);
						}
					}});
			}
		}
	}

	private void deleteInvalidSmodels() {
		for (final File dir : DirUtils.fileList(snapshotsDir.listFiles())) {
			for (final File smodel : DirUtils.fileList(dir.listFiles(new SuffixFilter(".smodel"))) ) {
				if (!SmodelWriter.isSmodelCorrectVersion(smodel)) {
					DirUtils.thoroughlyDelete(smodel);
				}
			}
		}
	}
	
	private void writeMissingSmodels() {
		for (final File dir : DirUtils.fileList(snapshotsDir.listFiles())) {
			File[] qdatFiles = DirUtils.fileList(dir.listFiles(new SuffixFilter(".qdat")));
			// Sorting and then reversing processes the .qdat files in descending name order, so
			// b.qdat is queued before a.qdat.
			Arrays.sort(qdatFiles);
			ArrayUtils.reverse(qdatFiles);
			for (final File qdat : qdatFiles) {
				final File smodel = SmodelWriter.smodelFor(qdat);
				// A model is regenerated when the file is absent, zero bytes long or unreadable.
				if (!smodel.exists() || smodel.length() == 0 || !smodel.canRead()) {
					snapshotThread.execute(new LoggingRunnable() {
						public void doRun() throws Exception {
							BlueProcessBuilder.execJavaAndWait(SmodelWriter.class,
									Arrays.asList(
											qdat.getCanonicalPath()));
						}});
				}
			}
		}
	}
	
	/**
	 * Stale keys are cleared before new ones are added, so a modified folder is dropped and
	 * re-indexed in the same pass and clients get a single broadcast.
	 */
	private void refreshIndex() {
		boolean removedSnapshots  = clearOldMetadata();
		boolean addedSnapshots = ensureMetadataForSnapshotsOnDisk();
		if (removedSnapshots|| addedSnapshots) {
			MsServer.broadcastNewSnapshotMetadataAllClients();
		}
	}
	
	private boolean ensureMetadataForSnapshotsOnDisk() {
		boolean addedSnapshots = false;
		//listFiles can return null.
		if (this.snapshotsDir.listFiles() != null) {
			for (File snapshot : this.snapshotsDir.listFiles()) {
				if (snapshot.isDirectory()) {
					DirKey key = new DirKey(snapshot);
					// Building a fresh key walks each folder every time, so an unchanged folder
					// matches its existing key and is not rebuilt.
					if (!file2metadata.containsKey(key)) { 
						Globals.Log.info("Snapshot " + snapshot.getName() + " added or modified");
						file2metadata.put(key, SnapshotManager.buildMetadata(snapshot));
						addedSnapshots = true;
					}
				}
			}
		}
		return addedSnapshots;
	}
	
	private boolean clearOldMetadata() {
		boolean removedSnapshots = false;
		//Remove snapshots that have been modified or deleted.
		for (DirKey key : new HashSet<>(file2metadata.keySet())) {
			if (!key.stillValid(this.snapshotsDir)) {
				Globals.Log.info("Snapshot file " + key + " modified or removed.");
				file2metadata.remove(key);
				removedSnapshots = true;
			}
		}
		return removedSnapshots;
	}
	
	public void refreshIndexNow() {
		// Runs a one-off refresh on the timer with no delay instead of on the caller's thread.
		timer.schedule(new TimerTask() {
			public void run() {
				refreshIndex();
			}
		}, 0);
	}

	/**
	 * Reads the known files by name and leaves a field null when its file is missing or fails to
	 * load. A failure reading one file is logged and the others are still read. A null file
	 * listing throws while iterating and is caught by the outer handler, which yields metadata
	 * with every field null. The run time and application policy come only from the view state.
	 */
	public static SnapshotMetadata buildMetadata(File sDir) {
		String title = null;
		String notes = null;
		UIConfiguration.ConfigurationData uiConfiguration = null;
		FactFinderViewState viewState = null;
		HistoricalTime timeRan = null;
		ApplicationPolicy appPolicy = null;
		ProfileConfiguration profileConfiguration = null;
		try {
			for (File f : sDir.listFiles()) {
				String name = f.getName();
				try {
					if (SnapshotSaver.TitleFile.equals(name)) {
						title = IOUtils.fileToString(f);
					} else if (SnapshotSaver.NotesFile.equals(name)) {
						notes = IOUtils.fileToString(f);
					} else if (SnapshotSaver.UIConfigurationFile.equals(name)) {
						uiConfiguration = (UIConfiguration.ConfigurationData) IOUtils.deserializeFromFile(f);
					} else if ("ProfileConfiguration.xml".equals(name)) {
						profileConfiguration = (ProfileConfiguration) IOUtils.deserializeFromFile(f);
					} else if (SnapshotSaver.ViewStateFile.equals(name)) {
						try {
							viewState = (FactFinderViewState) IOUtils.deserializeFromFile(f);
						} catch (Exception e) {
							Globals.Log.warn("Couldn't read viewState file from " + sDir.getName() + ": " + e);
						}
					}
				} catch (Exception e) {
					Globals.Log.warn("Couldn't read " + name + " from " + sDir.getName() + ": " + e);
				}
			}
		} catch (Exception e) {
			Globals.Log.warn("Couldn't read SnapshotMetadata from " + sDir.getName() + ": " + e);
		}
		if (viewState != null) {
			timeRan = viewState.getBestKnownTimeSelection();
			AppExplorerViewState aevs = viewState.getAppExplorerViewState();
			if (aevs != null) {
				appPolicy = aevs.getApplicationPolicy();
			}
		}
		return new SnapshotMetadata(sDir, viewState, timeRan, appPolicy, uiConfiguration, profileConfiguration, title, notes);
	}

	public File getSnapshotsDir() {
		return this.snapshotsDir;
	}

	public Set<SnapshotMetadata> getAllSnapshots() {
		// Returns a copy, so callers never see later index changes.
		return new HashSet<>(file2metadata.values());
	}

	public void deleteSnapshot(File sDir) {
		DirUtils.thoroughlyDelete(sDir);
		refreshIndexNow();
	}
}
