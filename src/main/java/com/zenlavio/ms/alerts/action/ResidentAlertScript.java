/*
 * Keeps one long-running script process per script configuration and feeds each fired alert to its
 * stdin. exec looks up or creates the runner under the class lock. Each runner queues its work on
 * its own single-thread executor, which starts the process on demand and writes the alert.
 * Periodic and per-configuration cleanup recycle processes older than the configured lifetime by
 * closing their stdin and destroying them 30 seconds later. A shutdown hook destroys the live
 * processes at JVM exit.
 */
package com.zenlavio.ms.alerts.action;

import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.FiredAlert;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueExecutors;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CommandParser;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.PeriodicTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class ResidentAlertScript {
	public static final String RestartProcessesInMinutesKey = "com.zenlavio.ms.alerts.restartResidentScriptsEveryNMinutes";
	public static final int DefaultRestartProcessesInMinutes = 60;

	private static long getMaxProcessLifetime() {
		// The lifetime is converted from configured minutes to milliseconds; the default of 60
		// gives 3,600,000.
		return DateUtils.OneMinuteInMillis * Globals.getConfigInt(RestartProcessesInMinutesKey, DefaultRestartProcessesInMinutes);
	}

	private static final long ExitingProcessTimeout = 1000 * 30;  // give it this long to exit before we nuke it

	static {
		// since the default life time is an hour, we shouldn't need to cleanup more often than that
		long cleanupInterval = getMaxProcessLifetime()/2;
		new PeriodicTask("AlertScript Cleanup", new Runnable() {
			@Override
			public void run() { cleanup(); }
		}, cleanupInterval, cleanupInterval);
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run () {
				try {
					Globals.Log.info("Shutting down all ResidentAlertScripts...");
					shutdown();
					Globals.Log.info("Successfully shut down all ResidentAlertScripts");
				} catch (Throwable th) {
					// ignored during shutdown
				}
			}
		}, "ResidentAlertScript shutdown"));
	}

	// synchronized methods on this class handle our concurrency

	private static final Map<AlertConfiguration.ScriptConfiguration, ResidentAlertScript> Config2ResidentScript = new HashMap<AlertConfiguration.ScriptConfiguration, ResidentAlertScript>();

	/**
	 * Called from the shutdown hook; it holds the class lock so exec cannot add a runner while the
	 * map is being iterated.
	 */
	private static synchronized void shutdown() {
		for (ResidentAlertScript script : Config2ResidentScript.values())
			script.destroyImmediately();
	}

	/**
	 * This only queues a check on each runner's executor; the actual recycling happens there, one
	 * step at a time with alert writes.
	 */
	private static synchronized void cleanup() {
		for (ResidentAlertScript script : Config2ResidentScript.values())
			script.handleCleanup();
	}

	public static synchronized void cleanup(AlertConfiguration.ScriptConfiguration script) {
		ResidentAlertScript runner = Config2ResidentScript.get(script);
		if (runner != null) {
			runner.handleCleanup();
		}
	}

	/**
	 * Runners are keyed by configuration through HashMap's equals and hashCode, so equal
	 * configurations share one process and one executor.
	 */
	public static synchronized void exec(AlertConfiguration.ScriptConfiguration script, FiredAlert event) {
		ResidentAlertScript runner = Config2ResidentScript.get(script);
		if (runner == null) {
			runner = new ResidentAlertScript(script);
			Config2ResidentScript.put(script, runner);
		}
		runner.handleAlert(event);
	}

	/**
	 * A single thread runs the start, write and recycle steps one after another, so they never
	 * interleave on the process and processStartTime fields.
	 */
	private final ExecutorService executor;
	private final AlertConfiguration.ScriptConfiguration configuration;

	private Process process;
	private long processStartTime;

	public ResidentAlertScript(AlertConfiguration.ScriptConfiguration configuration) {
		this.configuration = configuration;
		this.executor = BlueExecutors.newSingleThreadExecutor("Resident Alert Script");
	}

	public void destroyImmediately() {
		if (process != null) {
			Globals.Log.info("Destroying resident alert script: " + configuration.commandLine);
			process.destroy();
		}
	}

	public void handleCleanup() {
		executor.execute(new LoggingRunnable() {
			@Override
			public void doRun() {
				abandonProcessIfNecessary();
			}
		});
	}

	private void abandonProcessIfNecessary() {
		if (process != null) {
			// The age is measured from when this runner last started a process, not from the last
			// alert it handled.
			if (System.currentTimeMillis() - processStartTime > getMaxProcessLifetime()) {
				Globals.Log.info("Recycling resident alert script: " + configuration.commandLine);

				// tell the child to give up; we'll force them to finish ourselves
				Closer.close(process.getOutputStream());

				final Process oldProcess = process;
				BlueTimer.runOnceInFuture(new TimerTask() {
					public void run() {
						oldProcess.destroy();
					}
				}, ExitingProcessTimeout);

				// Clearing the field means the next alert starts a fresh process even while the
				// old one is still exiting.
				process = null;
			}
		}
	}

	private void startProcessIfNecessary() throws IOException {
		checkProcessLiveness();
		if (process == null) {
			processStartTime = System.currentTimeMillis();
			process = BlueProcessBuilder.exec(new CommandParser().split(configuration.commandLine)).getProcess();
		}
	}

	private void checkProcessLiveness() {
		if (process == null)
			return;

		try {
			// exitValue throws IllegalThreadStateException while the process is running. A normal
			// return means it has exited, so the field is cleared and startProcessIfNecessary
			// launches a replacement.
			process.exitValue();  // will throw if the process isn't done
			process = null;
		} catch (IllegalThreadStateException expected) {
			// if it's still live, we just keep fiddling with it
		}
	}

	public void handleAlert(final FiredAlert event) {
		executor.execute(new LoggingRunnable() {
			@Override
			public void doRun() throws Exception {
				handleAlertOnExecutionThread(event);
			}
		});
	}

	private void handleAlertOnExecutionThread(FiredAlert event) throws Exception {
		startProcessIfNecessary();
		// stdin stays open after the write so later alerts reach the same process.
		ScriptAlertAction.inputAlertToProcess(event, process);
	}
}
