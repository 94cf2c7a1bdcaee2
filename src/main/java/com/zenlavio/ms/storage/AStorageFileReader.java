/*
 * Holds the start time and continuity flag shared by storage file readers, and orders readers by
 * ascending start time; subclasses must set startTime and continuity.
 */
package com.zenlavio.ms.storage;

/**
 * Base class from which implementations of {@link IStorageFileReader} can inherit
 * some common functionality.
 *
 */
public abstract class AStorageFileReader
	implements IStorageFileReader
{
    @Override
    public int compareTo(IStorageFileReader readerAnon)
    {
        // The argument must be an AStorageFileReader, or this cast throws ClassCastException.
        AStorageFileReader reader =
            (AStorageFileReader )(readerAnon);
        
        return Long.valueOf(startTime).compareTo(reader.startTime);
    }
    
    @Override
    public boolean wasContinuousFromLast()
    {
        return continuity;
    }

    @Override
    public long getFileStartTime()
    {
        return startTime;
    }
    
    protected long startTime;
    protected boolean continuity = false;
}
