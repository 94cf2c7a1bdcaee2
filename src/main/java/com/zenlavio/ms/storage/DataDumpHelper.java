/*
 * Static helpers behind DataDump. analyze unzips an archive into a temporary directory and checks
 * its FFF type. For ndat or qdat data it counts events per source by event type and local time.
 * dump sends .fff files to dumpSnapshotFile and any other path to dumpDirectory. dumpSnapshotFile
 * unzips the file and either dumps the data files inside it or replays a black-box reader at the
 * view state's best-known time. dumpDirectory replays each ndat and qdat file into the listener.
 * Temporary directories are closed in finally blocks.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.blackbox.MultiplexBlackBoxReader;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DeleteableFile;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.UnZipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper code for {@code DataDump}.
 *
 */
public class DataDumpHelper
{
	/**
	 * Only static methods are used, so no instance is made.
	 */
	private DataDumpHelper()
	{
	}

    /**
     * Return key => value map where key is the source of the event and value is
     * a map from (event type, event time) to number of events seen during playback.
     */
    public static Map<String, Map<Pair<String, String>, Integer>> analyze(String filePath, boolean startingGraph, UUID uuidArg) throws Exception
    {
        // Inner maps are TreeMaps ordered by Pair, first by type and then by time as a string, so
        // "1000" sorts before "999".
        Map<String, Map<Pair<String, String>, Integer>> metaData = new HashMap<>();

        File sourceFile = new File(filePath);
        DeleteableFile tempDir = getTempDirectory();
        try {
        // The path is always unzipped, so analyze expects an archive. Black-box types are rejected
        // below with UnsupportedOperationException.
        UnZipper.unzip(sourceFile, tempDir);
        FFFHelper.FFFType fffType = FFFHelper.getFFFType(tempDir);

        Globals.Log.info("fff type: " + fffType.toString());

        if (fffType == FFFHelper.FFFType.Ndat || fffType == FFFHelper.FFFType.Qdat) {
            // File.listFiles gives no guaranteed order, so files are processed in whatever order
            // the file system returns.
            File[] dataFiles = getNdatAndQdatFileListing(tempDir);
            for (int i=0; i < dataFiles.length; ++i) {

                // NDAT file:
                if (StorageConstants.isNDAT(dataFiles[i].getName())) {

                    Globals.Log.info("processing .ndat file #" + (1 + i) + ": " + dataFiles[i].getName());
                    NewStorageReader reader =
                        new NewStorageReader(dataFiles[i], !startingGraph);

                    try {
                        IEventBundle data = reader.getNextEvent();
                        while (data != null) {
                        	UUID uuid = data.getSource();
                        	// With a UUID given, bundles from other sources are not counted.
                        	if (uuidArg != null && !uuidArg.equals(uuid)) {
                        		// The reader must advance before continue, or the loop would see
                        		// the same bundle forever.
                        		data = reader.getNextEvent();
                        		continue;
                        	}
                        	if (!metaData.containsKey(uuid.toString())) {
                        		metaData.put(uuid.toString(), new TreeMap<Pair<String, String>, Integer>());
                        	}
                            long time = data.getLocalEventTime();

                            // count each event by type and time
                            for (IEventNode event : data.getEvents()) {
                                String type = event.getType();

                                Map<Pair<String, String>, Integer> m = metaData.get(uuid.toString());
                                // Example: two "X" events in one bundle at local time 1200 leave
                                // (X, "1200") mapped to 2.
                                if (!m.containsKey(Pair.of(type, Long.toString(time)))) {
                                    m.put(Pair.of(type, Long.toString(time)), 0);
                                }
                                int val = m.get(Pair.of(type, Long.toString(time))).intValue();
                                m.put(Pair.of(type, Long.toString(time)), val + 1);
                            }
                            data = reader.getNextEvent();
                        }
                    } finally {
                        Closer.close(reader);
                    }
                }
                // QDAT file:
                else if (StorageConstants.isQDAT(dataFiles[i].getName())) {

                    Globals.Log.info("processing .qdat file #" + (1 + i) + ": " + dataFiles[i].getName());
                    QdatReader reader = new QdatReader(dataFiles[i]);
                    try {
                    	// Counts are keyed by each bundle's own source, because uuid is reassigned
                    	// to it inside the loop.
                    	for (UUID uuid : reader.getAllSessions()) {
                    		QdatReader.SessionBlock session = reader.loadSession(uuid);
	                        IEventBundle data = session.consumeCurrentBundle();
	                        while (data != null) {
	                        	uuid = data.getSource();
	                        	if (uuidArg != null && !uuidArg.equals(uuid)) {
	                        		// The session must advance before continue, or the same bundle
	                        		// would repeat.
	                        		data = session.consumeCurrentBundle();
	                        		continue;
	                        	}
	                        	if (!metaData.containsKey(uuid.toString())) {
	                        		metaData.put(uuid.toString(), new TreeMap<Pair<String, String>, Integer>());
	                        	}
	                            long time = data.getLocalEventTime();
	
	                            // count each event by type and time
	                            for (IEventNode event : data.getEvents()) {
	                                String type = event.getType();
	
	                                Map<Pair<String, String>, Integer> m = metaData.get(uuid.toString());
	                                if (!m.containsKey(Pair.of(type, Long.toString(time)))) {
	                                    m.put(Pair.of(type, Long.toString(time)), 0);
	                                }
	                                int val = m.get(Pair.of(type, Long.toString(time))).intValue();
	                                m.put(Pair.of(type, Long.toString(time)), val + 1);
	                            }
	                            data = session.consumeCurrentBundle();
	                        }
                    	}
                    } finally {
                        Closer.close(reader);
                    }
                }
            }
        } else {
            throw new UnsupportedOperationException("analyzing metadata for blackbox .fff files is not currently supported");
        }
        } finally {
            // tempDir is closed even when unzipping, reading or the type check throws.
            Closer.close(tempDir);
        }

        return(metaData);
    }

	public static void dump(String fileName,
					 		ZenlaVioEventListener eventListener,
					 		boolean startingGraph)
		throws Exception
		{
			File file = new File(fileName);
			// The extension check ignores case, so "DATA.FFF" also takes the snapshot path.
			if (file.getName().toLowerCase().endsWith(".fff")) {
				dumpSnapshotFile(eventListener, startingGraph, file);
			} else {
				// Dump directory containing ndat and/or qdat files.
				dumpDirectory(eventListener, startingGraph, file);
			}
		}

	/**
	 * ndat and qdat archives reuse dumpDirectory on the unzipped directory. Otherwise a black-box
	 * reader feeds bundles straight to the listener, and startingGraph is not used in that branch.
	 */
	public static void dumpSnapshotFile(ZenlaVioEventListener eventListener, boolean startingGraph, File file)
	    throws IOException, FileNotFoundException, Exception
    {
    	DeleteableFile tempDir = getTempDirectory();
    	try {
    	UnZipper.unzip(file, tempDir);
    	FFFHelper.FFFType fffType = FFFHelper.getFFFType(tempDir);

    	if (fffType == FFFHelper.FFFType.Ndat || fffType == FFFHelper.FFFType.Qdat) {
    		dumpDirectory(eventListener, startingGraph, tempDir);
    	} else {
    		// The replay time comes from the view state saved in the archive.
    		HistoricalTime historicalTime =	FFFHelper.getViewState(tempDir).getBestKnownTimeSelection();
    		MultiplexBlackBoxReader reader = null;
    		try {
				reader = new MultiplexBlackBoxReader(tempDir, historicalTime);
    			IEventBundle event;
    			while ((event = reader.readNextEventBundle()) != null) {
    				eventListener.eventsHappened(event);
    			}
    		} finally {
				Closer.close(reader);
    		}
    	}
    	} finally {
    		Closer.close(tempDir);
    	}
    }

	/**
	 * Accepts a directory or a single file; any file that is neither ndat nor qdat is skipped.
	 */
	public static void dumpDirectory(ZenlaVioEventListener eventListener,
					   boolean startingGraph,
					   File directory)
		throws IOException
		{
			File[] dataFiles = getNdatAndQdatFileListing(directory);

			for (int i=0; i < dataFiles.length; ++i) {
				if (StorageConstants.isNDAT(dataFiles[i].getName())) {
					NewStorageReader reader =
						new NewStorageReader(dataFiles[i], !startingGraph);
					try {
						dumpReader(reader, eventListener, startingGraph);
					} finally {
						Closer.close(reader);
					}
				} else if (StorageConstants.isQDAT(dataFiles[i].getName())) {
					QdatReader reader = new QdatReader(dataFiles[i]);
					try {
						dumpReader(reader, eventListener, startingGraph);
					} finally {
						Closer.close(reader);
					}
				}
			}
		}

    private static DeleteableFile getTempDirectory() throws Exception
	{
		// createTempFile reserves a unique name. That file is deleted and recreated as a
		// directory, and a failed mkdir raises an Exception.
		File tempDir = File.createTempFile("temp", "dir");
		DirUtils.thoroughlyDelete(tempDir);
		if (!tempDir.mkdir()) {
			throw new Exception("Failed to create directory");
		}
		DeleteableFile tempDirFile = new DeleteableFile(tempDir);
		return tempDirFile;
	}

    private static File[] getNdatAndQdatFileListing(File directory)
	{
		File[] ndatFiles;
		if (directory.isDirectory()) {
			ndatFiles = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name)
				{
					return (StorageConstants.isNDAT(name) ||
							StorageConstants.isQDAT(name));
				}
			});
		} else {
			// A path that is not a directory is returned as is, without a name check; callers test
			// isNDAT and isQDAT themselves.
			ndatFiles = new File[] { directory };
		}
		return ndatFiles;
	}

	/**
	 * The listener is added before either replay. When requested, the starting graph goes to the
	 * same listener before replayAll.
	 */
	private static void dumpReader(IStorageFileReader reader, ZenlaVioEventListener eventListener,
					 boolean startingGraph) throws IOException
	{
		reader.addListener(eventListener);
		if (startingGraph) {
			reader.replayStartingGraph(eventListener);
		}
		reader.replayAll();
	}
}
