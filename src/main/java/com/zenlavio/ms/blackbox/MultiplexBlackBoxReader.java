/*
 * Merges the rewind streams of every UUID-named subdirectory of a directory into one stream
 * ordered by bundle time. Each subdirectory gets a CompositeBlackBoxReader. A sorted map holds one
 * pending bundle for each reader that has not yet ended, and readNextEventBundle takes the
 * earliest bundle and then refills from the same reader.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class MultiplexBlackBoxReader implements Closeable {

	private final File bbDir;
	/**
	 * Ordered by local event time, then by source UUID when times are equal.
	 */
	private final TreeMap<IEventBundle,UUID> currentEventToLiveUUID;
	private final Map<UUID, CompositeBlackBoxReader> liveUUIDToReader = new HashMap<UUID,CompositeBlackBoxReader>();
	private final TimeSelection timeSelection;
	
	public MultiplexBlackBoxReader(File bbDir, TimeSelection timeSelection) throws IOException {
		this.bbDir = bbDir;
		this.timeSelection = timeSelection;
		
		currentEventToLiveUUID = new TreeMap<IEventBundle, UUID>(new Comparator<IEventBundle>() {
            public int compare(IEventBundle b0, IEventBundle b1) {
            	long t0 = b0.getLocalEventTime();
            	long t1 = b1.getLocalEventTime();
                return t0 > t1 ?  1 :
                	   t0 < t1 ? -1 :
                	   b0.getSource().compareTo(b1.getSource());
            }
        });
		
		// A missing or non-directory path leaves both maps empty, so reads return null at once.
		if (bbDir.isDirectory()) init();
	}
	
	private void init() throws IOException {
		for (File bbSubDir : bbDir.listFiles()) if (bbSubDir.isDirectory()) {
			try {
				// Subdirectories whose names are not UUIDs, or whose readers fail, are logged and
				// skipped; the others still load.
				UUID liveUUID = UUID.fromString(bbSubDir.getName());
				CompositeBlackBoxReader subbb = new CompositeBlackBoxReader(bbSubDir, timeSelection);
				liveUUIDToReader.put(liveUUID, subbb);
				IEventBundle firstEventBundle = subbb.readNextEvent();
				if (firstEventBundle != null) {
					currentEventToLiveUUID.put(firstEventBundle, liveUUID);
				}
			} catch(Exception e) {
				Globals.Log.error("Error working with " + bbSubDir + ": " + e, e);
			}
		}
	}
	
	/** @return an event bundle or null for end-of-file */
	public IEventBundle readNextEventBundle() throws IOException {
		// Null once every reader has ended.
		if (currentEventToLiveUUID.isEmpty()) return null;
		Map.Entry<IEventBundle,UUID> entry = currentEventToLiveUUID.firstEntry();
		IEventBundle currentEventBundle = entry.getKey();
		UUID liveUUID = entry.getValue();
		// The entry is removed before the refill so that the reader's next bundle can take its
		// place; a reader that returns null drops out of the merge.
		currentEventToLiveUUID.remove(currentEventBundle);
		CompositeBlackBoxReader subbb = liveUUIDToReader.get(liveUUID);
		IEventBundle nextEventBundle = subbb.readNextEvent();
		if (nextEventBundle != null) {
			currentEventToLiveUUID.put(nextEventBundle, liveUUID);
		}
		return currentEventBundle;
	}

	public void close() {
		for(CompositeBlackBoxReader bb : liveUUIDToReader.values()) Closer.close(bb);
	}
	
}
