/*
 * Builds one-line text reports of JVM and host figures for the "StatsLogger" log4j logger, and
 * runs as a TimerTask whose run comes from a subclass. createTimer starts it once: the init report
 * is logged at once, and the task then fires after 30 s and every configured period after that.
 * The CPU, thread and GC helpers each keep their previous sample in instance fields and report the
 * change since their last call. Calling a helper outside the timer therefore shortens the next
 * reported interval. Failures in the disk and thread reports are swallowed.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Periodically dump some interesting server stats to the log.
 * 
 */
public abstract class StatsPrinter extends TimerTask {
	public static final String LOGGER_NAME = "StatsLogger";
	protected final Logger StatsLogger = Logger.getLogger(LOGGER_NAME);

	// The amount of time between stats dumps.
	private final static String StatsPeriodConfigKey = "zenlavio.factfinder.perfstats.period";
	/**
	 * 300000 ms, that is five minutes, used when the config key is absent.
	 */
	private final static long DefaultStatsPeriod = 300000;

	// How long after server startup should we actually output stats.
	private final static long SpecialStartupStatsDelay = 30000;

	/**
	 * A second start throws IllegalStateException instead of scheduling this task again.
	 */
	private boolean started = false;

	public String getInitStatsText() {
		// Bytes are divided twice by 1024 in integer arithmetic, giving whole MB, so 2147483648
		// gives 2048. totalMemory is the heap committed at this moment, which is reported as "Init
		// heap".
		long maxHeap_mb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		long initHeap_mb = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		// getMax is -1 when no limit is defined, and integer division turns that into 0.
		long maxNonHeap_mb = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax() / 1024 / 1024;
		int numCpus = Runtime.getRuntime().availableProcessors();
		boolean threadCpu = ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled();
		StringBuilder sb = new StringBuilder();
		sb.append("INIT STATS: ");
		sb.append("startup info: ");
		sb.append("Max heap=" + maxHeap_mb);
		sb.append("  ");
		sb.append("Init heap=" + initHeap_mb);
		sb.append("  ");
		sb.append("Max Non-Heap=" + maxNonHeap_mb);
		sb.append("  ");
		sb.append("cpus=" + numCpus);
		sb.append("  ");
		sb.append("threadCpu=" + threadCpu);
		return sb.toString();
	}

	protected static void createTimer(final StatsPrinter printer) {
		printer.startTimer();
	}

	private void startTimer() {
		if (started) {
			throw new IllegalStateException("Cannot start StatsPrinter Timer more than once.");
		}
		started = true;
		// Initialize to default.
		long statsPeriod = Globals.getConfigLong(StatsPeriodConfigKey, DefaultStatsPeriod);

		Globals.Log.info("Performance statistics will print every " + statsPeriod + " ms");

		StatsLogger.info(getInitStatsText());
		BlueTimer statsTimer = new BlueTimer("Stats");
		// The first report comes 30000 ms after start, then one every statsPeriod ms.
		statsTimer.scheduleAtFixedRate(this, SpecialStartupStatsDelay, statsPeriod);
	}

	/**
	 * Get a description of the server's performance: CPU, memory, etc.
	 * 
	 * @return A description of the current server performance.
	 */
	protected String getPerfText() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMem = Runtime.getRuntime().freeMemory();
		// Used heap is committed heap minus free heap, not measured against the maximum. For
		// example, 512 MB committed with 200 MB free gives Heap=[312/512].
		long usedMem = totalMemory - freeMem;
		long nonHeapUsed = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
		nonHeapUsed /= 1024;
		nonHeapUsed /= 1024;
		long nonHeapCommitted = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted();
		nonHeapCommitted /= 1024;
		nonHeapCommitted /= 1024;
		long usedMem_mb = usedMem;
		usedMem_mb /= 1024;
		usedMem_mb /= 1024;
		long totalMemory_mb = totalMemory;
		totalMemory_mb /= 1024;
		totalMemory_mb /= 1024;
		int numThreads = ManagementFactory.getThreadMXBean().getThreadCount();

		// This call also moves the CPU baseline forward, so each report covers only the time since
		// the previous one.
		String cpuPercentText = getCpuUtil();
		StringBuilder sb = new StringBuilder();
		sb.append("PERF STATS: ");
		sb.append("CPU=" + cpuPercentText);
		sb.append(" ");
		sb.append("Heap=[" + usedMem_mb + "/" + totalMemory_mb + "]");
		sb.append(" ");
		sb.append("Non-Heap=[" + nonHeapUsed + "/" + nonHeapCommitted + "]");
		sb.append(" ");
		sb.append("threads=" + numThreads);
		sb.append(" ");
		// The gc figure is milliseconds of collection time across all collectors since the
		// previous call, not a percentage.
		sb.append("gc=" + getGcPercent());
		return sb.toString();
	}

	/**
	 * Gets text describing overall system: including load avg, mem, swap disk
	 * used
	 * 
	 * @return
	 */
	protected String getSysText() {
		StringBuilder sb = new StringBuilder();
		sb.append("SYS  STATS:");

		String loadAvgText = "";
		String memText = "";

		// If this JVM is running on Sun's, then use its extended stuff
		if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
			OperatingSystemMXBean opsb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			// A value of -1 means no load average is available, and the load text is then left
			// out. The %04.2f format gives, for example, 0.50.
			if (opsb.getSystemLoadAverage() != -1) {
				loadAvgText = " 1MLoadAvg=" + String.format("%04.2f", opsb.getSystemLoadAverage());
			}

			long freeMem = opsb.getFreePhysicalMemorySize();
			long totalMem = opsb.getTotalPhysicalMemorySize();
			// For example, 8 GB total with 3 GB free gives PhysMem=[5120/8192].
			long usedMem_mb = (totalMem - freeMem) / 1024 / 1024;
			long totalMem_mb = totalMem / 1024 / 1024;

			long freeSwap = opsb.getFreeSwapSpaceSize();
			long totalSwap = opsb.getTotalSwapSpaceSize();
			long usedSwap_mb = (totalSwap - freeSwap) / 1024 / 1024;
			long totalSwap_mb = totalSwap / 1024 / 1024;

			memText = " PhysMem=[" + usedMem_mb + "/" + totalMem_mb + "]" + " Swap=[" + usedSwap_mb + "/"
					+ totalSwap_mb + "]";
		}

		// Disk info
		String diskText = "";
		try {

			diskText += " InstallDisk-" + getDiskString(new File(".").getCanonicalFile());
			// The data disk is reported only once the server and its storage exist. If an
			// exception occurs, whatever disk text was built before it is kept.
			if (MsMain.getServer() != null && MsMain.getServer().getNewStorage() != null) {
				File datadirDisk = MsMain.getServer().getNewStorage().getStorageDir().getCanonicalFile();
				diskText += " DataDirDisk-" + getDiskString(datadirDisk);
			}

		} catch (Exception e) {
			// treat this as non-fatal
		}

		sb.append(loadAvgText + memText + diskText);
		return sb.toString();
	}

	private String getDiskString(File f) {
		File t = f;
		// Climbs parent links to the top of the path, for example from /opt/app to /, and measures
		// that root.
		while (t.getParentFile() != null) {
			t = t.getParentFile();
		}
		long total = t.getTotalSpace();
		// Space that is not usable by this JVM, including reserved space, counts as used.
		long used = total - t.getUsableSpace();
		long totalMB = total / 1024 / 1024;
		long usedMB = used / 1024 / 1024;

		return t.getAbsolutePath() + "=[" + usedMB + "/" + totalMB + "]";
	}

	/**
	 * Per-thread CPU nanoseconds seen on the previous call. The map is replaced each call, so
	 * threads that have ended drop out.
	 */
	private Map<Long, Long> threadId2CpuTime = new HashMap<Long, Long>();

	/**
	 * Gets the per-thread statistics as a string or null if can't be done.
	 * 
	 * 
	 * @return
	 */
	protected String getThreadTextOrNull() {
		try {
			Map<Long, Long> nowTimes = new HashMap<Long, Long>();
			ThreadMXBean b = ManagementFactory.getThreadMXBean();

			// give us this many slots to hold all active threads since JVM can
			// spawn and destroy them.
			Thread[] active = new Thread[Thread.activeCount() + 10];
			Thread.enumerate(active);

			// Sum up time by first N characters in name
			Map<String, Long> name2Time = new HashMap<String, Long>();

			for (Thread dt : active) {
				if (dt == null) {
					continue;
				}

				long threadID = dt.getId();
				String name = dt.getName().toLowerCase();
				if (name == null) {
					name = "null";
				}

				// Threads are grouped by the first four characters of their lowercased names, so
				// "pool-1-thread-3" and "pool-2-thread-1" both add to "pool".
				int MAX_CHARS = 4;
				if (name.length() < MAX_CHARS) {
					// short name is just regular name
				} else {
					// truncate to first N characters
					name = name.substring(0, MAX_CHARS);
				}

				long nowTime = b.getThreadCpuTime(threadID);
				// A thread not seen on the previous call contributes all the CPU time it has used
				// since it started.
				long delta = nowTime - last(threadID);

				long currTime = 0;
				if (name2Time.containsKey(name)) {
					currTime = name2Time.get(name);
				}
				name2Time.put(name, (currTime + delta));

				nowTimes.put(threadID, nowTime);
			}

			this.threadId2CpuTime = nowTimes;

			HashMap<String, Long> shortened = new HashMap<String, Long>();
			for (Map.Entry<String, Long> entry : name2Time.entrySet()) {
				// Nanoseconds are converted to whole ms, and groups with less than 1 ms are left
				// out.
				long ms = entry.getValue() / 1000000;
				if (ms > 0) {
					shortened.put(entry.getKey(), ms);
				}
			}

			ArrayList<Map.Entry<String, Long>> sorted = new ArrayList<Map.Entry<String, Long>>(shortened.entrySet());
			Collections.sort(sorted, new Comparator<Map.Entry<String, Long>>() {
				@Override
				public int compare(Map.Entry<String, Long> e1, Map.Entry<String, Long> e2) {
					return (e2.getValue().compareTo(e1.getValue()));
				}
			});

			StringBuilder sb = new StringBuilder();
			sb.append("THRD STATS: ");

			sb.append(CollectionUtils.toSimpleCommaSeparatedList(sorted));
			return sb.toString();
		} catch (Exception e) {
			// Ignore this as a non-fatal exception.
			return null;
		}
	}

	private long last(long threadID) {
		Long lastTime = threadId2CpuTime.get(threadID);
		if (lastTime == null) {
			return 0;
		} else {
			return lastTime;
		}
	}

	private long lastWall = System.currentTimeMillis();
	private long lastCpu = 0;

	private String getCpuUtil() {
		String CPUpercent = "?";

		// If this JVM is running on Sun's, then use its extended stuff
		if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
			OperatingSystemMXBean opsb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			long nowCpu = opsb.getProcessCpuTime();
			long nowWall = System.currentTimeMillis();
			// A value of -1 means process CPU time is unsupported, so "?" is shown and the
			// baselines stay unchanged.
			if (nowCpu != -1) {
				long cpuDelta = nowCpu - lastCpu;
				long wallDelta = nowWall - lastWall;
				// CPU nanoseconds are truncated to ms before the division, and several busy cores
				// can give more than 100. For example, 6000 ms of CPU over 3000 ms of wall time
				// gives 200. The first call starts from lastCpu 0.
				double percent = 100.0 * (cpuDelta / 1000 / 1000) / wallDelta;
				CPUpercent = "" + (int) percent;
				lastCpu = nowCpu;
				lastWall = nowWall;
			}
		}

		return CPUpercent;
	}

	/**
	 * The last cumulative collection time for each collector. The first call adds each collector's
	 * whole time since JVM start.
	 */
	private final Map<GarbageCollectorMXBean, Long> gc2lastTime = new HashMap<GarbageCollectorMXBean, Long>();

	private String getGcPercent() {
		long totalGcMs = 0;
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long t = bean.getCollectionTime();
			if (t == -1) {
				continue; // can't do this calculation, ignore.
			}
			Long last = gc2lastTime.get(bean);
			gc2lastTime.put(bean, new Long(t));
			if (last != null) {
				t -= last;
			}
			totalGcMs += t;
		}
		return "" + totalGcMs;
	}
}
