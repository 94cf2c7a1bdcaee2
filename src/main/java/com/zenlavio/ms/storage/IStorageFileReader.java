/*
 * Reader over one stored event file: an event source that can be closed and ordered against other
 * readers, replaying a starting graph, single bundles or the whole file, and reporting its start
 * time, continuity and event count.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;

import java.io.Closeable;
import java.io.IOException;

public interface IStorageFileReader extends ZenlaVioEventSource, Closeable, Comparable<IStorageFileReader>
{
	public void replayStartingGraph(ZenlaVioEventListener listener) throws IOException;

	public String getFileName();
	
	public void replay(IEventBundle bundle);

	public void replayAll() throws IOException;

	public long getFileStartTime();

	public boolean wasContinuousFromLast();

	public int getEventCount();
}
