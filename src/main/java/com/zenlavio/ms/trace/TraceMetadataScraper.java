/*
 * Collects trace metadata records, newest first, either by reading the header of every spool trace
 * file in a directory or, in live mode, by combining records built from active sessions with
 * records read from files on disk. A static build method reads a file through SpoolTraceReader and
 * keeps completed results in a shared cache keyed by File. Each time it adds an entry, it prunes
 * entries whose files have gone. Each factory returns an anonymous scraper whose getTraceMetadata
 * lists the directory again on every call, so results match the folder at that moment. Unreadable
 * files are logged and left out, so one bad file does not fail the scan.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.Closer;
import com.zenlavio.util.io.BlueSerializable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TraceMetadataScraper {
	/**
	 * Shared by all scrapers and threads, and holds only traces whose actual end time is set, so a
	 * file still being recorded is read again on every lookup.
	 */
	private static Map<File, TraceMetadata> traceMetadataCache = new ConcurrentHashMap<File, TraceMetadataScraper.TraceMetadata>();

	public abstract List<TraceMetadata> getTraceMetadata();

	/**
	 * Immutable summary of one trace. The session constructor fills remainingTime and leaves
	 * actualEndTime at zero, the file constructor does the opposite, and isInProgress relies on
	 * that split.
	 */
	public static class TraceMetadata implements BlueSerializable {
		public static final long serialVersionUID = -6219439009846706339L;
		public final UUID agentId;
		public final String agentName;
		public final long localStartTime;
		public final long actualEndTime;
		public final UUID traceId;
		public final long fileSizeInBytes;
		public final long expectedDuration;
		public final MachineMatchingPolicy machinePolicy;
		public final Set<String> expectedProtocols;
		public final long remainingTime;

		/**
		 * Used for live sessions: actualEndTime is fixed at zero, and the remainingTime passed by
		 * buildForSession can be negative once a session runs past its duration.
		 */
		protected TraceMetadata(UUID agentId, String agentName,
				long localStartTime, UUID traceId, long fileSizeInBytes,
				long expectedDuration, long remainingTime,
				MachineMatchingPolicy machinePolicy,
				Set<String> expectedProtocols) {
			this.agentId = agentId;
			this.agentName = agentName;
			this.localStartTime = localStartTime;
			this.traceId = traceId;
			this.fileSizeInBytes = fileSizeInBytes;
			this.expectedDuration = expectedDuration;
			this.actualEndTime = 0;
			this.machinePolicy = machinePolicy;
			this.expectedProtocols = expectedProtocols;
			this.remainingTime = remainingTime;
		}

		public TraceMetadata(SpoolTraceReader reader, long fileSizeInBytes) {
			this.agentId = reader.getAgent();
			this.agentName = reader.getAgentName();
			this.localStartTime = reader.getLocalStartTime();
			this.traceId = reader.getTraceSession();
			this.fileSizeInBytes = fileSizeInBytes;
			this.expectedDuration = reader.getExpectedDuration();
			this.actualEndTime = reader.getActualEndTime();
			this.machinePolicy = reader.getMachinePolicy();
			// Copies the protocols into a sorted set before wrapping it read-only, so later
			// changes to the reader's set do not show through.
			this.expectedProtocols = BlueCollections.unmodifiableSet(new TreeSet<String>(
					reader.getExpectedProtocols()));
			// A record read from a file therefore never reports as in progress.
			this.remainingTime = 0;
		}

		public boolean isInProgress() {
			return this.remainingTime != 0 && this.actualEndTime == 0;
		}

		/**
		 * Falls back to the expected duration while no end time is recorded.
		 */
		public long getBestDuration() {
			if (actualEndTime == 0)
				return expectedDuration;
			else {
				long actualLength = actualEndTime - localStartTime;
				// An actual length within 3000 of the expected one reports the expected value, so
				// expected 10000 with actual 11500 gives 10000. Otherwise 1000 is added and the
				// result truncated to a multiple of 1000: actual 12345 gives 13000, and an exact
				// 15000 gives 16000.
				if (Math.abs(actualLength - expectedDuration) < 3000)
					return expectedDuration;
				else
					return (1000L + actualLength) / 1000L * 1000L;
			}
		}

		public String getFileSizeInKB() {
			return getFileSizeInKB(fileSizeInBytes);
		}

		public static String getFileSizeInKB(long fileSizeInBytes) {
			// Rounds up to whole kilobytes: 0 bytes gives 0 KB, 1 byte gives 1 KB, 1024 gives 1 KB
			// and 1025 gives 2 KB.
			long fileSizeInKB = (1023L + fileSizeInBytes) / 1024L;
			return fileSizeInKB + " KB";
		}
	}

	/**
	 * Builds a record from a running session, using the current length of its trace file.
	 * Remaining time is the duration minus the time elapsed since start, so a duration of 60000
	 * started 15000 ago gives 45000.
	 */
	public static TraceMetadata buildForSession(
			final TraceModeManager.TraceSession traceSession) {
		return new TraceMetadata(traceSession.getAgentSession(),
				traceSession.getAgentName(), traceSession.getStartTime(),
				traceSession.getTraceSessionId(), traceSession.getTraceFile()
						.length(), traceSession.getDuration(),
				(traceSession.getDuration() - (System.currentTimeMillis() - traceSession
						.getStartTime())), traceSession.getMachinePolicy(),
				traceSession.getExpectedProtocols());
	}

	public static TraceMetadata build(File file) {
		// Cached entries are completed traces, so they are returned without reopening the file.
		if (traceMetadataCache.containsKey(file))
			return traceMetadataCache.get(file);
		else {
			try {
				SpoolTraceReader reader = new SpoolTraceReader(file);
				try {
					TraceMetadata result = new TraceMetadata(reader, file.length());

					// cache the metadata only if the trace was completed
					if (result.actualEndTime != 0) {
						traceMetadataCache.put(file, result);

						// garbage-collect this cache every time we put something into it:
						gcTraceMetadata();
					}
					return result;
				} finally {
					// The reader is closed whether building the record succeeds or throws.
					Closer.close(reader);
				}
			} catch (IOException ex) {
				Globals.Log.warn(
						"Can't read headers from " + file + ": " + ex, ex);
				// buildForDir treats null as a file to leave out.
				return null;
			}
		}
	}

	private static void gcTraceMetadata() {
		// Iterates a copy of the keys so entries can be removed inside the loop. Any cached file
		// that no longer exists is dropped, which keeps deleted traces from piling up in the
		// cache.
		for (File f: new HashSet<File>(traceMetadataCache.keySet())) {
			if (!f.exists())
				traceMetadataCache.remove(f);
		}
	}

	/**
	 * Sorts in place by ascending start time and then reverses, giving newest first; records with
	 * equal start times end up in the reverse of their ascending order.
	 */
	private static List<TraceMetadata> sort(List<TraceMetadata> rslts) {
		Collections.sort(rslts, new Comparator<TraceMetadata>() {
			@Override
			public int compare(TraceMetadata o1, TraceMetadata o2) {
				return o1.localStartTime < o2.localStartTime ? -1
						: o1.localStartTime > o2.localStartTime ? 1 : 0;
			}
		});
		Collections.reverse(rslts);
		return rslts;
	}

	public static TraceMetadataScraper buildForSnapshot(
			final File snapshotRoot) {
		return buildForDir(snapshotRoot);
	}

	public static TraceMetadataScraper buildForDir(final File tracesDir) {
		// No trace IDs are skipped.
		return buildForDir(tracesDir, BlueCollections.EMPTY_SET);
	}

	public static TraceMetadataScraper buildForDir(final File tracesDir,
			final Set<UUID> uuidsToSkip) {
		final Set<String> fileNamesToSkip = new HashSet<String>();
		// Turns each trace ID into the exact file name its trace is stored under, so the skip
		// check below matches whole names.
		for (UUID uuidToSkip : uuidsToSkip) {
			fileNamesToSkip.add(uuidToSkip.toString()
					+ TraceModeConstants.SpoolTraceExtension);
		}
		return new TraceMetadataScraper() {
			@Override
			public List<TraceMetadata> getTraceMetadata() {
				List<TraceMetadata> rslts = new ArrayList<TraceMetadata>();

				for (File file : tracesDir.listFiles()) {
					// The suffix test ignores case, but the skip test compares the file name
					// exactly.
					if (file.isFile()
							&& file.getName().toLowerCase().endsWith(
									TraceModeConstants.SpoolTraceExtension)
							&& !fileNamesToSkip.contains(file.getName())) {
						final TraceMetadata traceMetadata = build(file);
						if (traceMetadata != null)
							rslts.add(traceMetadata);
					}
				}
				return sort(rslts);
			}
		};
	}

	public static TraceMetadataScraper buildForLive(
			final TraceModeManager tmm, final File tracesDir) {
		return new TraceMetadataScraper() {
			@Override
			public List<TraceMetadata> getTraceMetadata() {
				List<TraceModeManager.TraceSession> sessions = tmm.getActiveTraceSessions();
				Set<UUID> liveTraceIds = getLiveUUIDs(sessions);
				// Files of traces still recording are skipped, so each live trace appears once, as
				// its session record.
				TraceMetadataScraper ms = buildForDir(tracesDir, liveTraceIds);
				List<TraceMetadata> rslt = ms.getTraceMetadata();

				// Live sessions are ordered newest first and placed ahead of all finished traces,
				// which are themselves newest first.
				Collections.sort(sessions, new Comparator<TraceModeManager.TraceSession>() {
					@Override
					public int compare(TraceModeManager.TraceSession o1, TraceModeManager.TraceSession o2) {
						return o1.getStartTime() < o2.getStartTime() ? -1 : o1
								.getStartTime() > o2.getStartTime() ? 1 : 0;
					}
				});

				Collections.reverse(sessions);
				List<TraceMetadata> liveList = new ArrayList<TraceMetadata>();
				for (TraceModeManager.TraceSession session : sessions) {
					liveList.add(buildForSession(session));
				}
				liveList.addAll(rslt);
				return liveList;
			}

			private Set<UUID> getLiveUUIDs(List<TraceModeManager.TraceSession> sessions) {
				HashSet<UUID> rslt = new HashSet<UUID>();
				for (TraceModeManager.TraceSession session : sessions)
					rslt.add(session.getTraceSessionId());
				return rslt;
			}
		};
	}

}
