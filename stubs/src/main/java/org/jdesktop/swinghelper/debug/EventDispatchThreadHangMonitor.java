/*
 * Stand-in for org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor (SwingHelper debug
 * tool from java.net, not published in any Maven repository). Written from its use in Globals:
 * a HangLogger is set, the settings come from system properties, then initMonitoring() starts it.
 *
 * An event queue pushed onto the system queue times every event the dispatch thread handles. A
 * daemon timer looks every checkInterval ms; an event running longer than unreasonableDuration ms
 * is reported to the HangLogger with the dispatch thread's stack (again at each check, or at
 * doubling intervals with backoffWarnings), and hangFinished is reported once it ends. With
 * detectDeadlocks the JVM's deadlocked threads are reported too; with waitForFirstWindow checks
 * begin only once a window exists.
 */
package org.jdesktop.swinghelper.debug;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.TimerTask;

public class EventDispatchThreadHangMonitor extends EventQueue
{
	private static final String Prefix = "org.jdesktop.swinghelper.debug.";

	public interface HangLogger
	{
		void hanging(int counter, long timeMillis, String stackMessage);

		void hangFinished(int counter, long timeMillis);

		void deadlockDetected(ThreadInfo[] infos);
	}

	private static volatile HangLogger hangLogger = new HangLogger()
	{
		public void hanging(int counter, long timeMillis, String stackMessage)
		{
			System.err.println("EDT hang #" + counter + " for " + timeMillis + " ms:" + stackMessage);
		}

		public void hangFinished(int counter, long timeMillis)
		{
			System.err.println("EDT hang #" + counter + " finished after " + timeMillis + " ms");
		}

		public void deadlockDetected(ThreadInfo[] infos)
		{
			System.err.println("Deadlock among " + infos.length + " threads");
		}
	};

	private static EventDispatchThreadHangMonitor installed;

	private final long unreasonableDuration = Long.getLong(Prefix + "unreasonableDuration", 500L);
	private final long checkInterval = Long.getLong(Prefix + "checkInterval", 100L);
	private final boolean backoffWarnings = Boolean.parseBoolean(System.getProperty(Prefix + "backoffWarnings", "true"));
	private final boolean detectDeadlocks = Boolean.parseBoolean(System.getProperty(Prefix + "detectDeadlocks", "false"));
	private final boolean waitForFirstWindow = Boolean.parseBoolean(System.getProperty(Prefix + "waitForFirstWindow", "false"));

	// Guarded by this.
	private long eventStart = -1;
	private Thread dispatchThread;
	private int hangCounter;
	private boolean reported;
	private long nextReportAt;
	private long reportGap;

	public static void setHangLogger(HangLogger logger)
	{
		if(logger != null) hangLogger = logger;
	}

	/** Starts monitoring; a second call does nothing. */
	public static synchronized void initMonitoring()
	{
		if(installed != null) return;
		installed = new EventDispatchThreadHangMonitor();
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(installed);
		Timer timer = new Timer("EventDispatchThreadHangMonitor", true);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				installed.check();
			}
		}, installed.checkInterval, installed.checkInterval);
	}

	@Override
	protected void dispatchEvent(AWTEvent event)
	{
		long start = System.currentTimeMillis();
		synchronized(this)
		{
			eventStart = start;
			dispatchThread = Thread.currentThread();
			reported = false;
		}
		try
		{
			super.dispatchEvent(event);
		}
		finally
		{
			int counter = -1;
			synchronized(this)
			{
				if(reported) counter = hangCounter;
				eventStart = -1;
				reported = false;
			}
			if(counter >= 0) hangLogger.hangFinished(counter, System.currentTimeMillis() - start);
		}
	}

	void check()
	{
		if(waitForFirstWindow && Window.getWindows().length == 0) return;
		if(detectDeadlocks)
		{
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			long[] ids = mx.findDeadlockedThreads();
			if(ids != null) hangLogger.deadlockDetected(mx.getThreadInfo(ids, true, true));
		}
		long now = System.currentTimeMillis();
		Thread edt;
		int counter;
		long running;
		synchronized(this)
		{
			if(eventStart < 0) return;
			running = now - eventStart;
			if(running < unreasonableDuration) return;
			if(!reported)
			{
				reported = true;
				hangCounter++;
				reportGap = checkInterval;
			}
			else if(now < nextReportAt)
			{
				return;
			}
			if(backoffWarnings) reportGap *= 2;
			nextReportAt = now + reportGap;
			edt = dispatchThread;
			counter = hangCounter;
		}
		StringBuilder stack = new StringBuilder();
		for(StackTraceElement e : edt.getStackTrace()) stack.append("\n\tat ").append(e);
		hangLogger.hanging(counter, running, stack.toString());
	}
}
