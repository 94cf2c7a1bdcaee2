package com.zenlavio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors whose threads carry a name (shown in thread dumps and logs) and are daemons, so an
 * executor that is never shut down does not keep the JVM alive.
 */
public class BlueExecutors
{
	private BlueExecutors() {}

	public static ExecutorService newSingleThreadExecutor(final String name)
	{
		final ThreadFactory named = new NamedThreadFactory(name);
		ThreadFactory daemons = new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = named.newThread(r);
				t.setDaemon(true);
				return t;
			}
		};
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), daemons);
	}
}
