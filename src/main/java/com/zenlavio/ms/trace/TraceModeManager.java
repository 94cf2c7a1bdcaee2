/*
 * Runs trace recording for agents, with at most one session per agent UUID. startTrace creates a
 * TraceSession, which opens a spool writer and registers itself in the agent map. The session then
 * tells the agent that tracing started, switches full-volume events on for its machine and
 * schedules its own stop after its duration. While any session exists, a LiveDataHandler passes
 * request log events from the live source to the matching session's writer, and it stops a session
 * when its agent disconnects. Stopping removes and closes the session, the last stop retires the
 * handler, and registered listeners are notified after starts, stops and deletions.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.FullVolumeEventBuilder;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.EventDispatcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TraceModeManager {

	private final File tracesDir;
	private final ModelGraph liveModelGraph;
	private final ZenlaVioEventSource liveData;
	private final ZenlaVioEventListener sendCommandsHere;
	private final ZenlaVioEventListener sendFFInternalEventsHere;
	/**
	 * The handler currently allowed to act; replacing or clearing it makes any earlier handler
	 * ignore events.
	 */
	private ZenlaVioEventListener liveListener;
	private final FullVolumeEventBuilder fullVolumeEventBuilder;

	/**
	 * Keyed by agent UUID, not by trace ID. Sessions add themselves from their constructor, and
	 * entries are removed only in doStopTrace.
	 */
	private final Map<UUID, TraceSession> agentUuid2session;
	private final EventDispatcher listeners = new EventDispatcher();

	public TraceModeManager(File tracesDir, ModelGraph liveModelGraph,
			ZenlaVioEventSource liveData,
			ZenlaVioEventListener sendCommandsHere,
			ZenlaVioEventListener sendFFInternalEventsHere, FullVolumeEventBuilder fullVolumeEventBuilder) {

		this.tracesDir = tracesDir;
		this.liveModelGraph = liveModelGraph;
		this.sendFFInternalEventsHere = sendFFInternalEventsHere;
		// Makes sure the traces folder exists before any session writes into it.
		DirUtils.ensureDirectory(tracesDir);
		this.liveData = liveData;
		this.sendCommandsHere = sendCommandsHere;
		agentUuid2session = new ConcurrentHashMap<UUID, TraceSession>();
		this.fullVolumeEventBuilder = fullVolumeEventBuilder;
	}

	public File getTracesDir() {
		return tracesDir;
	}

	public List<TraceSession> getActiveTraceSessions() {
		return new ArrayList<TraceSession>(agentUuid2session.values());
	}

	public boolean areAnyTracesLive() {
		return !agentUuid2session.isEmpty();
	}

	public synchronized void startTrace(final String agentName,
			final UUID agentUuid, final long traceTime,
			final MachineMatchingPolicy machinePolicy,
			final Set<String> expectedProtocols, final String machineId) throws IOException {

		// The live handler is installed before the first session registers, so events arriving
		// after registration are already routed.
		if (agentUuid2session.isEmpty())
			turnOnData();

		// only one trace session per agent; the session registers itself
		if (!agentUuid2session.containsKey(agentUuid)) {
			// The constructor puts itself in the map, so the new object needs no assignment. A
			// second start for an agent that already has a session is ignored, but listeners are
			// still notified.
			new TraceSession(agentName, agentUuid, traceTime, machinePolicy,
					expectedProtocols, machineId);
		}
		this.listeners.eventHappened();
	}

	public TraceSession getSession(UUID agentUuid) {
		return agentUuid2session.get(agentUuid);
	}

	public synchronized void stopTrace(TraceSession session) {
		// Compares identity so that a timer from an older session cannot stop a newer session the
		// same agent started later.
		if (session == getSession(session.agent))
			stopTrace(session.agent);
	}

	public synchronized void stopTrace(UUID sessionUuid) {
		doStopTrace(sessionUuid);
		this.listeners.eventHappened();
	}

	private void doStopTrace(UUID sessionUuid) {
		// Removing before the emptiness check lets the last stop switch off live handling.
		Closer.close(agentUuid2session.remove(sessionUuid));
		if (agentUuid2session.isEmpty())
			turnOffData();
	}

	public synchronized void stopAllTraces() {
		// Iterates a copy because doStopTrace removes from the map. A failure for one trace is
		// logged and the rest still stop, followed by a single notification.
		for(UUID uuid : new HashSet<UUID>(agentUuid2session.keySet())) {
			try {
				doStopTrace(uuid);
			} catch(Exception ex) {
				Globals.Log.error("Exception stopping trace: " + ex, ex);
			}
		}
		this.listeners.eventHappened();
	}

	public void deleteTrace(UUID sessionUuid) {
		// Builds the same file name TraceSession writes to, so the argument must be a trace
		// session ID, not an agent UUID.
		DirUtils.thoroughlyDelete(new File(tracesDir, sessionUuid.toString()
				+ TraceModeConstants.SpoolTraceExtension));
		this.listeners.eventHappened();
	}

	/**
	 * maxTimeAllowed is compared with each trace's start time in milliseconds. Every trace started
	 * earlier is deleted, except one that is still recording.
	 */
	public void trimAfterStorageQuota(long maxTimeAllowed) throws IOException {
		TraceMetadataScraper scraper = TraceMetadataScraper.buildForDir(tracesDir);
		for(TraceMetadataScraper.TraceMetadata meta : scraper.getTraceMetadata()) {
			if(meta.localStartTime < maxTimeAllowed && !isLiveTrace(meta.traceId)) {
				deleteTrace(meta.traceId);
			}
		}
	}

	private boolean isLiveTrace(UUID traceId) {
		// Scans the sessions by trace session ID, since the map is keyed by agent.
		for (TraceSession session : agentUuid2session.values())
			if (session.getTraceSessionId().equals(traceId))
				return true;
		return false;
	}

	public void addTraceListener(BlueEventListener listener) {
		this.listeners.add(listener);
	}

	private void turnOnData() {
		// Clearing first means any earlier handler stops acting even if it is still attached to
		// the live source.
		turnOffData();
		liveListener = new LiveDataHandler();
		liveData.addListener(liveListener);
	}

	private void turnOffData() {
		liveListener = null;
	}

	private class LiveDataHandler implements ZenlaVioEventListener,
			DataDictionary {
		@Override
		public void eventsHappened(IEventBundle events) {
			// Ignores events once this handler has been replaced, or cleared by turnOffData.
			if (this != liveListener)
				return;

			// The bundle source is the agent UUID, matching the map key.
			final TraceSession session = agentUuid2session.get(events
					.getSource());
			if (session == null)
				return;
			for (IEventNode ev : events.getEvents()) {
				if ("ServerRequestLog".equals(ev.getType())
						|| "ClientRequestLog".equals(ev.getType())) {
					session.handleLog(ev, events.getLocalEventTime());
				} else if( "AgentDisconnected".equals(ev.getType()) ) {
				    // Stops through the synchronized path, which also notifies listeners.
				    stopTrace(session.agent);
				}
			}
		}
	}

	/**
	 * One recording for one agent. Its trace ID is fresh per session, so repeated traces of the
	 * same agent get separate files.
	 */
	public class TraceSession implements Closeable {
		private final UUID traceSessionID;
		private final UUID agent;
		private final long startTime;
		private final File traceFile;
		private final long duration;
		private final SpoolTraceWriter outFile;
		private final String agentName;
		private final MachineMatchingPolicy machinePolicy;
		private final Set<String> expectedProtocols;
		private final String machineId;

		/**
		 * Volatile so that the flag set at the end of close is seen by other threads.
		 */
		private volatile boolean closed;

		public TraceSession(String agentName, UUID agent,
				long duration, MachineMatchingPolicy machinePolicy,
				Set<String> expectedProtocols, String machineId) throws IOException {
			this.agentName = agentName;
			this.duration = duration;
			this.machinePolicy = machinePolicy;
			this.expectedProtocols = expectedProtocols;
			traceSessionID = UUID.randomUUID();
			this.agent = agent;
			// The start time is taken here rather than passed in; startTrace's traceTime arrives
			// as the duration.
			startTime = System.currentTimeMillis();
			this.machineId = machineId;
			traceFile = new File(tracesDir, traceSessionID.toString()
					+ TraceModeConstants.SpoolTraceExtension);

			// The writer is opened before the session registers, so if opening throws, no map
			// entry is left and the exception reaches startTrace.
			outFile = new SpoolTraceWriter(traceFile, traceSessionID, agent,
					agentName, startTime, duration, machinePolicy,
					expectedProtocols);
			agentUuid2session.put(agent, this);

			// send to the agent that it is in Trace mode now
			sendFFInternalEventsHere.eventsHappened(EventBundle.singleton(agent,
					AgentUtils.makeTraceSessionStarted(traceSessionID),
					startTime));
			// Turns full-volume events on for this machine for the life of the session; close
			// sends the matching off command.
			sendCommandsHere.eventsHappened(EventBundle.singleton(agent,
					fullVolumeEventBuilder.buildFullVolumeEventFor(machineId, true),
					startTime));
			// Fires once after the duration and goes through stopTrace(TraceSession), which does
			// nothing if this session was already stopped or replaced.
			BlueTimer.runOnceInFuture(new TimerTask() {
				@Override
				public void run() {
					stopTrace(TraceSession.this);
				}
			}, duration);
			Globals.Log.info("Trace mode started on " + agentName);
		}

		public MachineMatchingPolicy getMachinePolicy() {
			return machinePolicy;
		}

		public Set<String> getExpectedProtocols() {
			return BlueCollections.unmodifiableSet(expectedProtocols);
		}

		public long getStartTime() {
			return startTime;
		}

		public File getTraceFile() {
			return traceFile;
		}

		public long getDuration() {
			return duration;
		}

		public String getAgentName() {
			return agentName;
		}

		public UUID getAgentSession() {
			return agent;
		}

		private void handleLog(IEventNode n, long currentTime) {
			outFile.handleLog(n, currentTime, liveModelGraph.getRequestIdManager());
		}

		public boolean isClosed() {
			return closed;
		}

		@Override
		public void close() {
			// Runs its body only on the first call. The full-volume off command goes out before
			// the writer closes, and the stopped event goes out after.
			if(!closed) {
				long currentTime = System.currentTimeMillis();
				// send to the agent that it is no longer in Trace mode
				sendCommandsHere.eventsHappened(EventBundle.singleton(agent,
						fullVolumeEventBuilder.buildFullVolumeEventFor(machineId, false),
						currentTime));
				Closer.close(outFile);

				sendFFInternalEventsHere.eventsHappened(EventBundle.singleton(agent,
						AgentUtils.makeTraceSessionStopped(traceSessionID),
						currentTime));
				Globals.Log.info("Trace mode stopped on " + agentName);
				// Set last, so if a step above throws, a later close repeats the whole sequence.
				closed = true;
			}
		}

		public UUID getTraceSessionId() {
			return traceSessionID;
		}
	}
}
