package com.zenlavio.ms.server;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppDiscoveryUtils;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.license.CollectorLicenseManager;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.PeriodicTask;
import com.zenlavio.util.ProcessUUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;

/** Live model. */
public class LiveModel implements ZenlaVioEventListener {

    /** Pings are only sent to collectors of version 5.3 or greater */
    private static final String MinimumCollectorVersionForPing = "5.3";

    /** Configuration parameters for frequency to run application root analyzer */
    private static final String TimerIntervalProperty = "zenlavio.factfinder.appanalyzer.interval";
    private static final long DefaultTimerInterval = 300000L; // default = run once every 5 minutes

    /** Specify how many ms after startup to start one time application discovery analysis */
    private static final String OneTimeAppDiscoveryDelayProperty = "zenlavio.factfinder.appanalyzer.startupdelay";
    /**
     * Initial delay of the periodic discovery task, so by default the first run comes 60000 ms
     * (one minute) after start and later runs follow every interval.
     */
    private static final long DefaultOneTimeAppDiscoveryDelay = 60000L;

    /**
     * The graph is built here, and the fader and source listener share it. Fading is driven by the
     * timestamps of incoming bundles in eventsHappened, not by a timer of its own.
     */
    private final ModelGraph modelGraph;
    private final Fader fader;
    private final SourceListener sourceListener;

    /**
     * Only ever replaced as a whole under this object's lock. Readers get a copy from
     * getDiscoveredAppPoliciesCopy.
     */
    private Set<ApplicationPolicy> discoveredAppPolicies = new HashSet<ApplicationPolicy>(0);

    /**
     * Time of the last fade tick processed. 0 means no bundle has been seen yet.
     */
    private long lastFade;
    /**
     * These accumulate between calls to the getAndClear methods, so each stats line shows the
     * figures since the previous one.
     */
    private int eventCount;
    private int bundleCount;
    

    public LiveModel(CollectorLicenseManager licenseManager) {
        this.modelGraph = new ModelGraph();
        this.fader = new Fader(modelGraph); // but not started
        this.sourceListener = new SourceListener(modelGraph, licenseManager);
        this.lastFade = 0;
        this.eventCount = 0;
        this.bundleCount = 0;
    }

    public void start() {
        subscribeToRewindIndexes();
        startApplicationRootAnalyzer();
        startPeriodicEmptyBundlePublishing();
        startCollectorPinging();
    }

    /**
     * Ping all collectors greater than or equal to version 5.3 every 15 seconds.
     */
    private void startCollectorPinging() {
        // Runs every 15000 ms after a first delay of 15000 ms. Each run schedules the pings at a
        // random offset of 0 to 14999 ms, so they are spread across the period instead of all
        // going out on the boundary.
        PeriodicTask collectorPingTask =
                new PeriodicTask("CollectorPingTask", new LoggingRunnable() {
                    public void doRun() throws Exception {
                        // randomly delay the ping within the next 15 seconds
                        BlueTimer.runOnceInFuture(new TimerTask() {
                            public void run() {
                                for (UUID agentSessionId : getCurrentAgentSessionIds(MinimumCollectorVersionForPing)) {
                                    Collector.sendPing(agentSessionId);
                                }
                            }
                        }, (new Random()).nextInt(15000));
                    }
                }, 15000, 15000);
    }
    
    /**
     * Create the task which sends an empty event bundle periodically to keep persistent clients up
     * to date about what time it is on the server.
     */
    private void startPeriodicEmptyBundlePublishing() {
        // Every 15000 ms the bundle carries the current server time and the server's own process
        // UUID as its source, and no events.
        PeriodicTask emptyBundleTask =
                new PeriodicTask("PeriodicEmptyBundlePublisher", new LoggingRunnable() {
                    public void doRun() throws Exception {
                        // send an empty bundle with "now" as the value
                        MsMain.getServer().publishEvents(
                                // make this seem as if it came from the server
                                new EventBundle(ProcessUUID.get(), System.currentTimeMillis()));
                    }
                }, 15000, 15000);
    }

    /**
     * Hourly (3600000 ms, first run one hour after start) this asks every session returned for
     * black-box use for its index. A failed send for one session is skipped so the others are
     * still asked.
     */
    private void subscribeToRewindIndexes() {
        BlueTimer refreshRweindIndexTimer = new BlueTimer("Refresh Rewind Indexes");
        refreshRweindIndexTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Set<UUID> currentAgentSessions = getCurrentAgentSessionIdsForBlackBox();
                for (UUID sessionId : currentAgentSessions) {
                    try {
                        Collector.send(EventBundle.singleton(sessionId, AgentUtils
                                .makeBlackBoxIndexRequest(), System.currentTimeMillis()));
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }, DateUtils.OneHourInMillis, DateUtils.OneHourInMillis);
    }

    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    @Override
    public void eventsHappened(IEventBundle events) {
        // The counts are taken before batching, so bundles whose processing throws are counted
        // too.
        bundleCount++;
        eventCount += events.getNumEvents();

        // Turn on triggering or event coalescene for filters.
        modelGraph.getModelFilter().startBatch();

        // endBatch sits in finally so the filter is never left in batch mode when fading or the
        // listener throws.
        try {
            // The first bundle seeds the fade clock with its own time, so no catch-up ticks run
            // for time before it.
            if (lastFade == 0) {
                lastFade = events.getLocalEventTime();
            }

            // Catch up one 15000 ms tick at a time. If toFadeTick gives lastFade + 45000, ticks
            // run at +15000, +30000 and +45000, each with its own timestamp.
            while (lastFade < Fader.toFadeTick(events.getLocalEventTime())) {
                /*
                 * This isn't exactly right! If two adjacent ticks come in where the second tick
                 * happens slightly before the 15 second mark then the next second tick will happen
                 * 15 seconds later. This issue will correct itself with the following fade though,
                 * which is my argument for leaving this code like this even though there is a
                 * problem. It is easy to set lastFade to events.getBundleTime() instead but if
                 * there are quite a few ticks then lastFade will not catch up to the correct fade
                 * tick.
                 */
                lastFade += Fader.PeriodInMillis;

                // A failing tick is only logged, so lastFade still advances and the loop always
                // ends.
                try {
                    fader.doFadeTickWork(lastFade);
                } catch (Exception e) {
                    Globals.Log.error("Error during live fading: " + e, e);
                }
            }

            // Events are applied only after fading has caught up to their time.
            sourceListener.eventsHappened(events);
        } finally {
            // Process the changes that occured during this batch.
            modelGraph.getModelFilter().endBatch();
        }
    }

    public int getAndClearEventCount() {
        int value = eventCount;
        eventCount = 0;
        return value;
    }

    public int getAndClearBundleCount() {
        int value = bundleCount;
        bundleCount = 0;
        return value;
    }

    @SuppressWarnings("unchecked")
    public HashSet<UUID> getCurrentAgentSessionIdsForBlackBox() {
        return getCurrentAgentSessionIds(null);
    }

    @SuppressWarnings("unchecked")
    public HashSet<UUID> getCurrentAgentSessionIds(final String minimumCollectorVersion) {
        final ObjectHolder<HashSet<UUID>> responseHolder = new ObjectHolder<HashSet<UUID>>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // defer to the model to give us the set
                responseHolder.set(modelGraph
                        .getCurrentFullVolumeAgentSessions(minimumCollectorVersion));
            }
        });
        HashSet<UUID> agentSessionId = responseHolder.get();
        return agentSessionId == null ? new HashSet<UUID>() : agentSessionId;
    }

    /**
     * When this UI method is called it builds a map of agent session id to the last events by
     * type for connected Machines in the live model.
     */
    @SuppressWarnings("unchecked")
    public HashMap<UUID, HashMap<String, IEventNode>> getPDCandidateMap() {
        final ObjectHolder<HashMap<UUID, HashMap<String, IEventNode>>> responseHolder = new ObjectHolder<HashMap<UUID, HashMap<String, IEventNode>>>();

        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                HashMap<UUID, HashMap<String, IEventNode>> candidateMap = new HashMap<UUID, HashMap<String, IEventNode>>();

                // Only connected machines that have a session id get an entry. An empty model
                // gives an empty map, never null.
                for (Machine agent : modelGraph.getAgentSessionIdToMachineMap().values()) {
                    // skip disconnected agents and those without a session id
                    if (!agent.isAgentConnected() || agent.getAgentSessionId() == null)
                        continue;
                    UUID currentAgentID = agent.getAgentSessionId();
                    HashMap<String, IEventNode> candidates = agent.getCopyOfAllLastEventsByType();
                    candidateMap.put(currentAgentID, candidates);
                }
                responseHolder.set(candidateMap);
            }
        });

        HashMap<UUID, HashMap<String, IEventNode>> candidateMap = responseHolder.get();
        return candidateMap == null ? new HashMap<UUID, HashMap<String, IEventNode>>()
                : candidateMap;
    }

    /**
     * The task is created only when auto discovery is on. Interval and delay fall back to the
     * defaults when their properties are absent.
     */
    private void startApplicationRootAnalyzer() {
        // Auto app discovery analysis may be disabled.
        if (AppDiscoveryUtils.UseAppAutoDiscovery) {
            final long intervalMs = Globals.getConfigLong(TimerIntervalProperty,
                    DefaultTimerInterval);
            long initialDelayMs = 0;
            initialDelayMs = Globals.getConfigLong(OneTimeAppDiscoveryDelayProperty,
                    DefaultOneTimeAppDiscoveryDelay);
            Globals.Log.info("Application root analyzer will run every " + intervalMs
                    + "ms after an inital delay of " + initialDelayMs + "ms");
            PeriodicTask timerTask = new PeriodicTask("Application discovery",
                    new LoggingRunnable() {
                        public void doRun() throws Exception {
                            // Discovery, storing the set and updating the app model all happen in
                            // one invokeNowOrWait call, so the stored set and the app model change
                            // together.
                            BlueSwingUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    // Get new auto-discovered policies.
                                    Set<ApplicationPolicy> newPolicies = AppDiscoveryUtils
                                            .discoverPolicies(modelGraph);

                                    // Detect policy changes & update app model
                                    changeDiscoveredAppPolicies(newPolicies);
                                    // The same set instance is stored here and handed to the app
                                    // model. Readers outside this class get a copy.
                                    getModelGraph().getAppModel().updateDiscoveredAppPolicies(
                                            newPolicies);
                                }
                            });
                        }

                    }, initialDelayMs, intervalMs);
        } else {
            Globals.Log.info("Application root analyzer is disabled and will not run");
        }
    }

    /**
     * Discovered policies are accessed elsewhere so take an extra precaution and synchronize the
     * setter method to avoid any possible weirdness.
     */
    private synchronized void changeDiscoveredAppPolicies(Set<ApplicationPolicy> discoveredPolicies) {
        discoveredAppPolicies = discoveredPolicies;
    }

    /**
     * The copy is taken under the same lock as the setter, so it is always made from one complete
     * set.
     */
    synchronized public Set<ApplicationPolicy> getDiscoveredAppPoliciesCopy() {
        return new HashSet<ApplicationPolicy>(discoveredAppPolicies);
    }

}
