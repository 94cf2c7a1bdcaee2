package com.zenlavio.util;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A temporary file or directory that removes itself, with everything in it, when closed; whatever
 * is still left when the JVM exits is removed then.
 */
public class DeleteableFile extends File implements Closeable
{
	private static final long serialVersionUID = 1L;

	private static final Set<String> pending = new LinkedHashSet<String>();
	static
	{
		Runtime.getRuntime().addShutdownHook(new Thread("DeleteableFile cleanup")
		{
			@Override
			public void run()
			{
				String[] paths;
				synchronized(pending)
				{
					paths = pending.toArray(new String[0]);
					pending.clear();
				}
				for(String path : paths) DirUtils.thoroughlyDelete(new File(path));
			}
		});
	}

	public DeleteableFile(File file)
	{
		super(file.getPath());
		synchronized(pending)
		{
			pending.add(getPath());
		}
	}

	@Override
	public void close()
	{
		synchronized(pending)
		{
			pending.remove(getPath());
		}
		DirUtils.thoroughlyDelete(this);
	}
}
