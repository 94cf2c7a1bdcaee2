package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.rmi.RProgress;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Rebuilds a ModelGraph for a time range. Since it is Closeable, whoever obtains one is
 * responsible for closing it.
 */
public interface IModelRecreator extends Closeable
{
	// progress will be null if not used
	public abstract ModelGraph find(RProgress progress) throws IOException;
	
	/**
	 * @param destinationDir A directory to write any necessary files to.
	 */
	public abstract void addFilesToDir(File destinationDir) throws IOException;
	
	
	
	
	public IStorageFileReader[] getAppropriateReaders() throws IOException;
}
