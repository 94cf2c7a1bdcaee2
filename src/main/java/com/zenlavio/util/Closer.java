package com.zenlavio.util;

import com.zenlavio.ms.rmi.RFile;

import java.net.HttpURLConnection;

/**
 * Quiet clean-up for finally blocks: closes streams, readers, sockets, zip files and the like, and
 * disconnects HTTP connections; remote files are closed on their server. Null is ignored and failures while closing are swallowed, so a
 * clean-up never hides the exception that brought the caller into its finally block.
 */
public class Closer
{
	private Closer() {}

	public static void close(AutoCloseable closeable)
	{
		if(closeable == null) return;
		try
		{
			closeable.close();
		}
		catch(Exception e)
		{
			// nothing to do: the resource is being discarded
		}
	}

	public static void close(RFile remoteFile)
	{
		if(remoteFile == null) return;
		try
		{
			remoteFile.close();
		}
		catch(Exception e)
		{
			// nothing to do: the server side is released or gone
		}
	}

	public static void disconnect(HttpURLConnection connection)
	{
		if(connection == null) return;
		try
		{
			connection.disconnect();
		}
		catch(RuntimeException e)
		{
			// nothing to do: the connection is being discarded
		}
	}
}
