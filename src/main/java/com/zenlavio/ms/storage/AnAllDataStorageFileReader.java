package com.zenlavio.ms.storage;

import com.zenlavio.ms.server.ZenlaVioEventListener;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Specialization of {@link IStorageFileReader} which asserts that the stored data
 * includes all data sent by the collector.
 *
 */
public abstract class AnAllDataStorageFileReader
	extends AStorageFileReader
{
    /**
     * Replays only the starting model graph from the .ndat files.
     * 
     * @throws IOException
     *             If the data source doing the replay ran into some I/O problem.
     */
    abstract public void replayStartingGraph(ZenlaVioEventListener listener,
        Set<UUID> sources)
		throws IOException;

    /**
	 * Plays the specified session data from all the files
	 * that contain it
	 * 
	 * @param sessions sessions to play
	 * @param afterDate Only data from after this date will be played.
	 * @throws IOException
	 *             If the data source doing the replay ran into some I/O problem.
	 */
	public abstract void replaySessions(Set<UUID> sessions, long afterDate)
			throws IOException;
}
