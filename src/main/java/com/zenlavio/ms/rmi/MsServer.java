/*
 * Serves one logged-in client session over RMI. It answers model queries, trace and snapshot
 * requests, configuration reads and changes, collector tuning and support-data capture, mostly by
 * delegating to the server singleton from MsMain.getServer() or to static configuration holders.
 * Historical model requests try a shared cache first, then the black box, then two-pass storage
 * files, under a class-wide limit on concurrent queries. Every constructed instance joins the
 * static allServers registry, and broadcasts fan out pushes from that registry through
 * AsyncWorkPool. A failed RemoteException push, or a subscription disconnect, calls disconnect(),
 * which removes the instance from the registry and logs the login context out.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppDiscoveryUtils;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.support.data.InstallationInfo;
import com.zenlavio.factfinder.support.data.MSVersionInfo;
import com.zenlavio.factfinder.ui.trace.ProtocolResultDecoder;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.license.License;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.ms.alerts.FiredAlert;
import com.zenlavio.ms.alerts.action.EmailAlertAction;
import com.zenlavio.ms.alerts.action.ScriptAlertAction;
import com.zenlavio.ms.auth.FactFinderPrincipal;
import com.zenlavio.ms.auth.MsUsersConfiguration;
import com.zenlavio.ms.auth.UserProfileManager;
import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.dashboards.MsDashboardsConfiguration;
import com.zenlavio.ms.dashboards.sla.MsSlaDashboardsConfiguration;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.ms.server.AgentPDHelper;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.ms.server.license.AutoTraceConfig;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.ms.snapshot.SnapshotManager;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.ms.snapshot.SnapshotSaver;
import com.zenlavio.ms.storage.AutoTraceQuery;
import com.zenlavio.ms.storage.DataAvailabilityHelper;
import com.zenlavio.ms.storage.DefaultDataAvailabilityHelper;
import com.zenlavio.ms.storage.FFFHelper;
import com.zenlavio.ms.storage.NdatDataAvailabilityHelper;
import com.zenlavio.ms.storage.NewStorageWriter;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.storage.cache.CacheManager;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.SmodelWriter;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.ms.trace.TraceQueryFacade;
import com.zenlavio.ms.txgroups.MsTxGroupsConfiguration;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;
import com.zenlavio.ms.vmmap.VMMap;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.DeleteableFile;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.LaunchedProcessDescription;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.OSUtils;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.StaleConfigException;
import com.zenlavio.util.UnZipper;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.Zipper;
import com.zenlavio.util.extension.ExtensionManager;
import com.zenlavio.util.io.UserCancelledException;
import com.zenlavio.util.io.XstreamSerializable;
import com.zenlavio.web.api.rest.MapResource;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.security.AccessControlException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MsServer extends BlueUnicastRemoteObject implements RServer {
    /**
     * Extension factories shared by every instance, keyed by the name a client passes to
     * getExtensionObject; ConcurrentHashMap.put means registering a second factory under an
     * existing name replaces the first.
     */
    private static final ConcurrentHashMap<String, MsServerRemoteObjectExtensionFactory> RegisteredExtensions = new ConcurrentHashMap<String, MsServerRemoteObjectExtensionFactory>();

    /**
     * The factory is not called here; its create method runs on each getExtensionObject lookup,
     * receiving the calling server instance.
     */
    public static void registerRmiExtension(String name, MsServerRemoteObjectExtensionFactory factory) {
        RegisteredExtensions.put(name, factory);
    }

    /**
     * Count of historical model queries, live and snapshot, in progress across all clients; only
     * read and written inside the two synchronized static methods below, so it is guarded by the
     * class monitor.
     */
    private static int OutstandingQueries = 0;
    private static final String OutstandingQueryLimitConfigKey = "zenlavio.factfinder.ms.query.concurrency";
    /**
     * Read once when the class loads; with the key unset the limit is 1000 concurrent queries.
     */
    private static final int OutstandingQueryLimit = Globals.getConfigInt(OutstandingQueryLimitConfigKey, 1000);

    /**
     * Refuses without incrementing once the count has reached the limit: with the default of 1000,
     * the 1001st concurrent query gets an IOException. Callers invoke this before their try block,
     * so a refused query never reaches the matching decrement.
     */
    private static synchronized void incrementOutstandingQueries() throws IOException {
        if (OutstandingQueries >= OutstandingQueryLimit) {
            throw new IOException("Too many queries: " + OutstandingQueries);
        }
        OutstandingQueries++;
    }

    /**
     * Must run exactly once per successful increment; both callers do so in a finally block so
     * failing queries still release their slot.
     */
    private static synchronized void decrementOutstandingQueries() {
        OutstandingQueries--;
    }

    /**
     * Used as a concurrent set of live sessions; the value is always TRUE and carries no meaning.
     */
    private static final ConcurrentHashMap<MsServer, Boolean> allServers = new ConcurrentHashMap<MsServer, Boolean>();

    /**
     * Returns a separate HashSet so callers can iterate while disconnect() removes entries from
     * allServers concurrently.
     */
    private static Set<MsServer> getAllServers() {
        HashSet<MsServer> result = new HashSet<MsServer>();
        for (MsServer server : allServers.keySet()) {
            if (server != null) {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * Works on a copy because each disconnect() removes its server from allServers during the
     * loop.
     */
    public static void disconnectAllConsoles() {
        Globals.Log.info("Disconnecting all RServers...");
        Set<MsServer> toHalt = getAllServers();
        for (MsServer server : toHalt) {
            server.disconnect();
        }
        toHalt.clear();
    }

    /*
     * Lifecycle
     */
    private final ConcurrentHashMap<ModelSubscription, Boolean> liveSubscriptions = new ConcurrentHashMap<ModelSubscription, Boolean>();
    /**
     * Principal taken from the login subject; authAdmin, profile lookups, toString and snapshot
     * authorship all read it.
     */
    private final FactFinderPrincipal user;
    private final LoginContext loginContext;
    private final RClient client;
    /**
     * Captured once while the constructor runs inside the remote login call; "unknown" when no RMI
     * call context is active.
     */
    private final String clientHost;
    /**
     * Random per instance, so two sessions of the same user from the same host stay
     * distinguishable in getConnectedRClients.
     */
    private final UUID clientSession = UUID.randomUUID();
    private final long creationTime = System.currentTimeMillis();
    private final ClientType clientType;

    public MsServer(LoginContext loginContext, RClient client, ClientType clientType) throws RemoteException {
        this.loginContext = loginContext;
        this.clientType = clientType;
        user = FactFinderPrincipal.get(loginContext.getSubject());
        log("logged in successfully");

        // Idempotent across instances; only the first session to connect installs the trace
        // listener and poller.
        setupTraceUpdater();

        this.client = client;

        this.clientHost = getClientHostOrUnknown();

        allServers.put(this, Boolean.TRUE);
    }

    /**
     * getClientHost only succeeds on a thread servicing an RMI call; anywhere else it throws
     * ServerNotActiveException and the session is labelled "unknown".
     */
    private static String getClientHostOrUnknown() {
        try {
            return getClientHost();
        } catch (ServerNotActiveException e) {
            Globals.Log.error("Error getting client name: " + e, e);
            return "unknown";
        }
    }

    /**
     * Throws an unchecked AccessControlException, so admin-only methods call it first and stop
     * before logging or changing anything for non-admin users.
     */
    private void authAdmin() {
        if (!user.isAdmin()) {
            throw new AccessControlException("User " + user.getName() + " does not have permission to perform this operation");
        }
    }

    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public Remote getExtensionObject(String name) throws RemoteException {
        MsServerRemoteObjectExtensionFactory factory = RegisteredExtensions.get(name);
        // Unknown names give null rather than an exception.
        return factory == null ? null : factory.create(this);
    }

    @Override
    public Properties getServerProperties() throws RemoteException {
        // Copied into a fresh Properties object so the caller receives a snapshot instead of the
        // live global table.
        Properties result = new Properties();
        result.putAll(Globals.getProperties());
        return result;
    }

    @Override
    public int getClientInactivityTimeoutInMinutes() throws RemoteException {
        return MsServerConfiguration.getCurrentCopy().getClientInactivityTimeoutInMinutes();
    }

    @Override
    public FactFinderPrincipal getUser() throws RemoteException {
        return user;
    }

    @Override
    public String getHostName() throws RemoteException {
        try {
            // Resolves the server's own host name, not the client's; null when the local host
            // cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Dropping one subscription ends the whole session: disconnect() then closes every other
     * subscription and logs the user out.
     */
    public void disconnectSubscription(ModelSubscription sub) {
        liveSubscriptions.remove(sub);
        disconnect();
    }

    @Override
    public RModelSubscription subscribeToLiveModel() throws RemoteException {
        log("subscribed to live model");
        ModelSubscription result = new ModelSubscription(this);
        // Registered so disconnect() can find and close it later.
        liveSubscriptions.put(result, Boolean.TRUE);
        return result;
    }

    @Override
    public StorageDirTools.StorageFileInfo[] getAvailableData() throws RemoteException {
        return StorageDirTools.getStorageFileInfo(MsMain.getServer().getNewStorage().getStorageDir());
    }

    @Override
    public RmiModel getHistoricalModel(final HistoricalTime time, final SubmodelQuery query, boolean allowBlackBoxUse,
            RProgress progress) throws IOException, RemoteException {
        // Counted against the class-wide query limit; the slot is released whether the query
        // returns or throws.
        incrementOutstandingQueries();
        try {
            return realGetHistoricalModel(time, query, allowBlackBoxUse, progress);
        } finally {
            decrementOutstandingQueries();
        }
    }

    /**
     * Tries three sources in order and returns from the first that applies: the shared cache, the
     * black box, then the two-pass storage files. Cache entries under StorageEntry always hold
     * whole-model bytes, so a sub-model request that hits the cache is answered by slicing the
     * cached whole model.
     */
    private RmiModel realGetHistoricalModel(HistoricalTime time, final SubmodelQuery query, boolean allowBlackBoxUse,
            RProgress progress) throws IOException, RemoteException {
        log("asked for historical model: " + time);

        // Looked up by time alone, which is why only whole-model results are ever written under
        // this key.
        byte[] cachedContents = MsMain.getServer().getCacheManager().query(CacheManager.StorageEntry, time);

        // See if this query is a cache hit!
        if (cachedContents != null) {
            progress.setString("Loading (cached)...");
            if (query.isWholeModelQuery()) {
                Globals.Log.info("Historical query cache hit for whole model.");
                return RmiModel.createFromBytes(cachedContents);
            } else {
                Globals.Log.info("Historical query cache hit for sub-model.");
                ModelGraph graph = RmiModel.unbyteifyModelGraph(cachedContents);
                return RmiModel.createFromBytes(query.slice(graph));
            }
        }

        QdatModelRecreator recreator = null;
        // The black box is used only when the caller allows it, the server configuration allows
        // rewind, and the helper confirms it can cover the whole requested time range.
        if (allowBlackBoxUse && MsServerConfiguration.getCurrentCopy().allowsRewind()) {
            DefaultDataAvailabilityHelper dh = new DefaultDataAvailabilityHelper(true);
            if (dh.willSatisifyTimeRangeFromBlackBox(time.getLeftTime(), time.getRightTime())) {
                ModelGraph modelGraph = dh.getBlackBoxAtTime(progress, time).find(progress);
                if (query.isWholeModelQuery()) {
                    // Application policies are discovered only for whole-model black-box results
                    // and sent along with the bytes.
                    Set<ApplicationPolicy> applicationList = AppDiscoveryUtils.discoverPoliciesIfAllowed(modelGraph);
                    byte[] bytes = RmiModel.byteifyModelGraph(modelGraph);
                    // Cached before returning; the write runs asynchronously so the caller is not
                    // delayed.
                    putWholeModelInCache(time, bytes);
                    return RmiModel.createFromBytes(bytes, applicationList);
                } else {
                    return RmiModel.createFromBytes(query.slice(modelGraph));
                }
            }
        }

        /*
         * This stuff is the two-pass storage stuff.
         */
        TwoPassQueryParams params;

        // Default inputs cover only files already in the storage directory.
        params = new TwoPassQueryParams(MsMain.getServer().getNewStorage().getStorageDir(), time, query);

        // For sub-model queries whose range ends after the start of the file currently being
        // written, the writer's pass-1 inputs are merged so the open period is included. Example:
        // writer started at 10:00, query ends at 10:15, so the current-hour data joins the
        // parameters; a query ending exactly at 10:00 does not qualify because the comparison is
        // strict.
        if (!query.isWholeModelQuery()) {
            NewStorageWriter currentWriter = MsMain.getServer().getNewStorage().getCurrentWriter();
            if (currentWriter != null) {
                if (time.getRightTime() > currentWriter.getStartTime()) {
                    TwoPassQueryParams params2 = currentWriter.getPass1QueryInputs(query);
                    // A null result from the writer leaves the default parameters in place.
                    if (params2 != null) {
                        params = new TwoPassQueryParams(params.storageDir, params.timeSelection, params.query,
                                params2.currentHourMachineId2SessionIds, params2.currentHourModelSessions,
                                params2.currentHourMachineIdsInView, params2.currentHourFile,
                                params2.currentHourExtraSubmodelData);
                    }
                }
            }
        }

        // The finally block closes the recreator and deletes the produced model file even when the
        // query fails; the bytes are read into memory before deletion, so the returned model does
        // not depend on the file.
        File modelFile = null;
        try {
            recreator = new QdatModelRecreator(params);
            modelFile = recreator.findFile(progress);
            byte[] bytes = IOUtils.fileToBytes(modelFile);
            // Sub-model results are not cached because the cache key carries no query and would
            // later be served as a whole model.
            if (query.isWholeModelQuery()) {
                putWholeModelInCache(time, bytes);
            }
            return RmiModel.createFromBytes(bytes);
        } finally {
            Closer.close(recreator);
            DirUtils.thoroughlyDelete(modelFile);
        }

    }

    /**
     * Hands the cache write to the async pool so the query thread returns at once; the copies
     * exist only to give the anonymous class final captures.
     */
    private void putWholeModelInCache(HistoricalTime time, byte[] bytes) {
        final HistoricalTime copyTime = time;
        final byte[] copyBytes = bytes;
        AsyncWorkPool.execute(new LoggingRunnable() {
            @Override
            public void doRun() throws Exception {
                MsMain.getServer().getCacheManager().add(CacheManager.StorageEntry, copyTime, copyBytes);
            }
        });
    }

    @Override
    public void startTrace(final UUID agentId, final long durationMillis) throws IOException, RemoteException {
        final ObjectHolder<IOException> exep = new ObjectHolder<IOException>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // Maps the agent session to its machine in the live model so the trace gets the
                // machine's name, matching policy, protocol names and ID.
                Machine machine = MsMain.getServer().getLiveModel().getModelGraph()
                        .getMachineByAgentSessionId(agentId);

                try {
                    MsMain.getServer()
                            .getTraceModeManager()
                            .startTrace(machine.getName(), agentId, durationMillis,
                                    machine.createMachineMatchingPolicy(),
                                    machine.getAllRequestProtocolNames(), machine.getMachineID());
                    log("started a trace on " + machine.getName());
                } catch (IOException e) {
                    exep.set(e);
                }
            }
        });
        // Reached only after the Swing task has finished, so the holder is already populated if
        // the start failed.
        if (exep.get() != null) {
            throw exep.get();
        }
    }

    @Override
    public void stopTrace(final UUID agentId) throws RemoteException {
        log("stopped a trace");
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                MsMain.getServer().getTraceModeManager().stopTrace(agentId);
            }
        });
    }

    @Override
    public void stopAllTraces() throws RemoteException {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                MsMain.getServer().getTraceModeManager().stopAllTraces();
                log("stopped all traces");
            }
        });
    }

    @Override
    public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() throws RemoteException {
        // Built fresh on each call from the live trace manager and its traces directory.
        return TraceMetadataScraper
                .buildForLive(MsMain.getServer().getTraceModeManager(), MsMain.getServer().getTraceModeManager()
                        .getTracesDir()).getTraceMetadata();
    }

    @Override
    public void deleteTrace(final UUID traceId) throws RemoteException {
        // Deleting a trace is admin-only, while stopping traces is open to any user.
        authAdmin();
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                MsMain.getServer().getTraceModeManager().deleteTrace(traceId);
                log("deleted a trace: " + traceId);
            }
        });
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patternsToSessionIdLists,
            TLongHashSet requestsToTrace) throws IOException, RemoteException {
        log("queried multi trace data");
        // Constructed with false, the same argument saveSnapshot passes as its allowBlackBoxUse
        // flag.
        DefaultDataAvailabilityHelper helper = new DefaultDataAvailabilityHelper(false);
        return MultiTraceQuery.query(helper, patternsToSessionIdLists, requestsToTrace);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySinglePatternTraces(
            Map<String, String> pattern, Map<UUID, TLongArrayList> sessionIdsToRequestIds, String agentTextPattern,
            long maxResults) throws IOException, RemoteException {
        log("queried single trace data");
        DefaultDataAvailabilityHelper helper = new DefaultDataAvailabilityHelper(false);
        // The returned map always has exactly one entry, keyed by the caller's pattern.
        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> result = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
        result.put(
                pattern,
                TraceQueryFacade.query(helper, sessionIdsToRequestIds, agentTextPattern, maxResults));
        return result;
    }

    @Override
    public TLongHashSet queryFullTraceSessionRequestIds(Map<UUID, TLongArrayList> mcIdsToAgentIds) throws IOException,
    RemoteException {
        log("queried trace metadata");
        DefaultDataAvailabilityHelper helper = new DefaultDataAvailabilityHelper(false);
        return TraceQueryFacade.queryRequestIds(helper, mcIdsToAgentIds);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceSinglePattern(
            Map<String, String> pattern, HistoricalTime time, Map<UUID, TLongArrayList> sessionIdsToRequestIds,
            String agentTextPattern, long maxResults) throws IOException, RemoteException {
        log("queried single autotrace data");
        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> result = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
        // Autotrace data is read straight from the storage directory through whole-model two-pass
        // parameters for the given time range, without the cache or black box.
        TwoPassQueryParams params = new TwoPassQueryParams(MsMain.getServer().getNewStorage().getStorageDir(), time,
                new SubmodelQuery.WholeModel());
        result.put(
                pattern,
                AutoTraceQuery.querySinglePattern(new QdatModelRecreator(params), sessionIdsToRequestIds, maxResults));
        return result;

    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceMulti(HistoricalTime time,
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patternsToSessionIdLists,
            TLongHashSet requestsToTrace) throws IOException, RemoteException {
        log("queried autotrace metadata");
        TwoPassQueryParams params = new TwoPassQueryParams(MsMain.getServer().getNewStorage().getStorageDir(), time,
                new SubmodelQuery.WholeModel());
        return AutoTraceQuery.queryMultiTraces(new QdatModelRecreator(params), patternsToSessionIdLists,
                requestsToTrace);
    }

    @Override
    public RFile getTraceFile(UUID traceId) throws IOException, RemoteException {
        log("downloaded a trace file");
        DefaultDataAvailabilityHelper helper = new DefaultDataAvailabilityHelper(false);
        // The trace is streamed to the client through a RemoteFile wrapping the helper's input
        // stream.
        return new RemoteFile(helper.getTraceInputStream(traceId));
    }

    /*
     * Configuration stuff
     */
    @Override
    public AlertConfiguration getAlertConfiguration() throws RemoteException {
        // Returns a copy, so client edits do not touch the live configuration until they come back
        // through changeAlertConfiguration.
        return MsMain.getServer().getAlertManager().getAlertConfigurationCopy();
    }

    /**
     * Same shape as every configuration setter below: admin check, change with both the old copy
     * the client edited and the new one, push to every connected client, then log. An exception
     * from the change skips both the broadcast and the log line.
     */
    @Override
    public void changeAlertConfiguration(AlertConfiguration oldConfig, AlertConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsMain.getServer().getAlertManager().changeConfiguration(oldConfig, newConfig);
        broadcastNewAlertConfigurationToAllClients();
        log("changed the alert configuration");
    }

    @Override
    public UsersConfiguration getUsersConfiguration() throws RemoteException {
        return MsUsersConfiguration.getCurrentCopy();
    }

    @Override
    public void changeUsersConfiguration(UsersConfiguration oldConfig, UsersConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsUsersConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewUsersConfigurationToAllClients();
        log("changed the users configuration");
    }

    @Override
    public ProfileConfiguration getProfileConfiguration() throws RemoteException {
        // Profiles are per principal, so each user reads their own.
        return UserProfileManager.getConfigForProfile(user);
    }

    @Override
    public void changeProfileConfiguration(ProfileConfiguration oldConfig, ProfileConfiguration newConfig)
            throws IOException, RemoteException {
        // No auth necessary: users only change their own profile.
        UserProfileManager.changeConfigForProfile(user, oldConfig, newConfig);
        // Only sessions belonging to the same principal are notified, including other logins of
        // that user.
        broadcastNewProfileConfigToUser(user);
    }

    @Override
    public AppListConfiguration getAppListConfiguration() throws RemoteException {
        return MsAppListConfiguration.getCurrentCopy();
    }

    @Override
    public void changeAppListConfiguration(AppListConfiguration oldConfig, AppListConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsAppListConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewAppListConfigurationToAllClients();
        log("changed the app list configuration");
    }

    @Override
    public TxGroupsConfiguration getTxGroupsConfiguration() throws RemoteException {
        return MsTxGroupsConfiguration.getCurrentCopy();
    }

    @Override
    public void changeTxGroupsConfiguration(TxGroupsConfiguration oldConfig, TxGroupsConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsTxGroupsConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewTxGroupsConfigurationToAllClients();
        log("changed the tx groups configuration");
    }

    @Override
    public DiscoveryConfiguration getDiscoveryConfiguration() throws RemoteException {
        return MsDiscoveryConfiguration.getCurrentCopy();
    }

    @Override
    public void changeDiscoveryConfiguration(DiscoveryConfiguration oldConfig, DiscoveryConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsDiscoveryConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewDiscoveryConfigurationToAllClients();
        log("changed the discovery configuration");
    }

    @Override
    public VMwareConfiguration getVMwareConfiguration() throws RemoteException {
        return MsVMwareConfiguration.getCurrentCopy();
    }

    @Override
    public void changeVMwareConfiguration(VMwareConfiguration oldConfig, VMwareConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsVMwareConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewVMwareConfigurationToAllClients();
        log("changed the VMware configuration");
    }

    @Override
    public ServerConfiguration getServerConfiguration() throws RemoteException {
        return MsServerConfiguration.getCurrentCopy();
    }

    @Override
    public void changeServerConfiguration(ServerConfiguration oldConfig, ServerConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsServerConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewServerConfigurationToAllClients();
        log("changed the server configuration");
    }

    @Override
    public DashboardsConfiguration getDashboardsConfiguration() throws RemoteException {
        return MsDashboardsConfiguration.getCurrentCopy();
    }

    @Override
    public void changeDashboardsConfiguration(DashboardsConfiguration oldConfig, DashboardsConfiguration newConfig)
            throws IOException, RemoteException {
        authAdmin();
        MsDashboardsConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewDashboardConfigurationToAllClients();
        log("changed the dashboard configuration");
    }

    @Override
    public SlaDashboardsConfiguration getSlaDashboardsConfiguration() throws RemoteException {
        return MsSlaDashboardsConfiguration.getCurrentCopy();
    }

    @Override
    public void changeSlaDashboardsConfiguration(SlaDashboardsConfiguration oldConfig,
            SlaDashboardsConfiguration newConfig) throws IOException, RemoteException {
        authAdmin();
        MsSlaDashboardsConfiguration.changeConfiguration(oldConfig, newConfig);
        broadcastNewSlaDashboardsConfigurationToAllClients();
        log("changed the sla dashboard configuration");
    }

    @Override
    public String verifyVMwareConfiguration(VMwareConfiguration config) throws RemoteException {
        authAdmin();
        log("testing a VMware configuration...");
        // A null result means the connection test succeeded; otherwise it carries the failure text
        // that is logged and returned.
        String result = new VMMap(MsMain.getServer()).connectionIsValid(config);
        log("VMware connection " + (result == null ? "succeeded" : "failed: " + result));
        return result;
    }

    /*
     * Collector Tuning
     */
    @Override
    public CollectorLicenseConfiguration getCollectorLicenseConfiguration() throws RemoteException {
        // Returns a copy; getVersionInfo also reads collector data through this method.
        return MsMain.getServer().getCollectorLicenseManager().getCollectorLicenseConfigurationCopy();
    }

    @Override
    public void setAllCollectorsFullVolume(boolean fullVolume) throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().setVolumeForAll(fullVolume);
        log("set all collectors to full volume");
    }

    @Override
    public void setCollectorsFullVolume(Set<String> machineIds, boolean fullVolume) throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().setVolumeForSet(machineIds, fullVolume);
        // The log line records only the number of machine IDs, not the IDs themselves.
        log("set " + machineIds.size() + " collectors to " + (fullVolume ? "full" : "low") + " volume");
    }

    @Override
    public void setOneCollectorFullVolume(String machineId, boolean fullVolume) throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().setVolumeForOne(machineId, fullVolume);
        log("set " + machineId + " to " + (fullVolume ? "full" : "low") + " volume");
    }

    @Override
    public void changeGlobalAutoTraceConfig(AutoTraceConfig oldConfig, AutoTraceConfig newConfig) throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().setGlobalAutoTraceConfig(oldConfig, newConfig);
        log("changed the default AutoTrace config");
    }

    @Override
    public void changeCollectorAutoTraceConfig(String machineID, AutoTraceConfig oldConfig, AutoTraceConfig newConfig)
            throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().setCollectorAutoTraceConfig(machineID, oldConfig, newConfig);
        log("changed " + machineID + " AutoTrace config");
    }

    @Override
    public void deleteCollectorLicenseEntries(Set<String> machineIds) throws RemoteException {
        authAdmin();
        MsMain.getServer().getCollectorLicenseManager().deleteLicenseEntries(machineIds);
        // Picks singular or plural wording from the set size, then lists the IDs comma-separated.
        log("deleted license " + (machineIds.size() == 1 ? "entry" : "entries") + " for "
                + CollectionUtils.toSimpleCommaSeparatedList(machineIds));
    }

    /**
     * Gathers machine IDs from two sources: machines in the live model that report the IP, whose
     * agent sessions are also terminated, and license entries whose last connection came from that
     * IP. The union is deleted and returned. An ID found in both passes is logged once because
     * Set.add returns false the second time.
     */
    @Override
    public Set<String> deleteCollectorThatMayBeConnected(IPv4 ip) throws RemoteException {
        authAdmin();
        Set<String> result = new HashSet<String>();

        for (Map.Entry<UUID, Machine> entry : MsMain.getServer().getLiveModel().getModelGraph()
                .getAgentSessionIdToMachineMap().entrySet()) {
            Machine machine = entry.getValue();
            if (machine.getIPv4s().contains(ip)) {
                String machineID = machine.getMachineID();
                if (result.add(machineID)) {
                    Globals.Log.info("Added Machine ID to remove: " + machineID);
                }
                Collector.terminateSession(entry.getKey());
            }
        }
        for (Map.Entry<String, CollectorLicenseConfiguration.LicenseEntry> entry : MsMain.getServer()
                .getCollectorLicenseManager().getCollectorLicenseConfigurationCopy().getLicenseEntryMap().entrySet()) {
            SocketAddress sock = entry.getValue().getLastConnectionAddress();
            // Only socket addresses that carry an InetSocketAddress with a resolved address can
            // match; other types are skipped.
            if (sock instanceof InetSocketAddress) {
                InetSocketAddress inet4Sock = (InetSocketAddress)sock;
                // Matches by text, so the IPv4 string form must equal getHostAddress exactly.
                if (inet4Sock.getAddress() != null && ip.toString().equals(inet4Sock.getAddress().getHostAddress())) {
                    String machineID = entry.getKey();
                    if (result.add(machineID)) {
                        Globals.Log.info("Added MachineID to remove: " + machineID);
                    }
                }
            }
        }

        MsMain.getServer().getCollectorLicenseManager().deleteLicenseEntries(result);

        // Return all machine IDs that were deleted.
        return result;
    }

    /*
     * Display Rules
     */

    @Override
    public RulesEngine getRulesEngine() throws RemoteException {
        return RulesEngine.getRulesEngine();
    }

    @Override
    public Collection<PropertyMapKey> getPropertyMapKeys() throws RemoteException {
        // Copied into a new HashSet so the caller gets a collection detached from the key manager.
        return new HashSet<PropertyMapKey>(PropertyMapKeyManager.getInstance().getAllKeys());
    }

    @Override
    public com.zenlavio.license.License getLicense() throws RemoteException {
        return MsMain.getServer().getLicense();
    }

    @Override
    public PortNames getPortNames() throws RemoteException {
        return PortNames.getPortNames();
    }

    @Override
    public ProtocolResultDecoder getProtocolResultDecoder() throws RemoteException {
        return ProtocolResultDecoder.getInstance();
    }

    /*
     * Discovery
     */
    @Override
    public void discoverCollectorsNow() throws RemoteException {
        authAdmin();
        MsMain.getServer().getDiscoveryManager().discoverNow();
        log("discovered collectors now");
    }

    /*
     * Snapshots
     */
    @Override
    public Set<SnapshotMetadata> getSnapshotMetadata() throws RemoteException {
        return SnapshotManager.getInstance().getAllSnapshots();
    }

    @Override
    public void deleteSnapshot(String snapshotName) throws RemoteException {
        // Logged before the name is checked, so an invalid name is still logged and then rejected
        // by snapshotDir.
        log("deleted snapshot " + snapshotName);
        File dir = snapshotDir(snapshotName);
        SnapshotManager.getInstance().deleteSnapshot(dir);
    }

    @Override
    public List<TraceMetadataScraper.TraceMetadata> getSnapshotTraceMetadata(String snapshotName)
            throws RemoteException {
        log("got snapshot trace metadata from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        return TraceMetadataScraper.buildForSnapshot(dir).getTraceMetadata();
    }

    @Override
    public StorageDirTools.StorageFileInfo[] getSnapshotAvailableData(String snapshotName) throws IOException,
            RemoteException {
        log("got snapshot available data from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        // FFFHelper picks the helper for the directory; a whole-model query is passed because
        // enumeration spans everything stored.
        DataAvailabilityHelper helper = FFFHelper.getDataAvailabilityHelper(dir, new SubmodelQuery.WholeModel());
        return helper.enumerateAvailableData();
    }

    @Override
    public RmiModel getSnapshotHistoricalModel(String snapshotName, final HistoricalTime time, SubmodelQuery query,
            RProgress progress) throws IOException, RemoteException {
        // Shares the class-wide query limit with live historical queries.
        incrementOutstandingQueries();
        try {
            return realGetSnapshotHistoricalModel(snapshotName, time, query, progress);
        } finally {
            decrementOutstandingQueries();
        }
    }

    /**
     * Lowers the thread's priority by one below normal for the query and restores the old value in
     * the finally block. The cache is keyed by snapshot name and time and is consulted and filled
     * only for whole-model queries. Unlike live queries, policies are discovered for every result,
     * whole or sliced.
     */
    private RmiModel realGetSnapshotHistoricalModel(final String snapshotName, final HistoricalTime time,
            SubmodelQuery query, RProgress progress) throws IOException, RemoteException {
        log("got snapshot historical model from " + snapshotName);
        int oldPriority = Thread.currentThread().getPriority();
        boolean cacheHit = false;
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try {
            final boolean wholeModelQuery = query.isWholeModelQuery();
            ModelGraph modelGraph = null;
            byte[] bytes = wholeModelQuery ? MsMain.getServer().getCacheManager().query(snapshotName, time) : null;
            cacheHit = bytes != null;
            if (bytes != null) {
                Globals.Log.info("Historical query cache hit.");
                progress.setString("Loading (cached)...");
                // The safe variant can yield null; the next block then rebuilds the model from
                // disk as though the cache had missed.
                modelGraph = RmiModel.safeUnbyteifyModelGraph(bytes);
                // Drops the byte array reference once the graph is built.
                bytes = null;
            }

            if (modelGraph == null) {
                // Resetting the flag makes an unusable cache entry count as a miss, so a fresh
                // copy is written back below.
                cacheHit = false;
                File dir = snapshotDir(snapshotName);
                modelGraph = FFFHelper.getDataAvailabilityHelper(dir, query)
                        .getDefaultModelRecreator(time.getLeftTime(), time.getRightTime()).find(progress);
            }
            Set<ApplicationPolicy> applicationList = AppDiscoveryUtils.discoverPoliciesIfAllowed(modelGraph);
            RmiModel result = RmiModel.create(modelGraph, applicationList);

            // Only whole-model results that were rebuilt from disk are cached, serialized off the
            // query thread.
            if (!cacheHit && wholeModelQuery) {
                final ModelGraph finalModelGraph = modelGraph;
                AsyncWorkPool.execute(new LoggingRunnable() {
                    @Override
                    public void doRun() throws Exception {
                        MsMain.getServer().getCacheManager()
                                .add(snapshotName, time, RmiModel.byteifyModelGraph(finalModelGraph));
                    }
                });
            }

            return result;
        } finally {
            Thread.currentThread().setPriority(oldPriority);
        }

    }

    @Override
    public RFile getSnapshotTraceFile(String snapshotName, UUID traceId) throws IOException, RemoteException {
        log("got snapshot trace file from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        NdatDataAvailabilityHelper helper = new NdatDataAvailabilityHelper(dir);
        return new RemoteFile(helper.getTraceInputStream(traceId));
    }

    @Override
    public RFile getSnapshotFile(String snapshotName) throws IOException, RemoteException {
        log("requested export of snapshot " + snapshotName);
        File dir = snapshotDir(snapshotName);
        // The archive is written to a temp file in the storage temp directory and then streamed
        // from there.
        File tmp = File.createTempFile("tmp", ".fff", MsMain.getServer().getNewStorage().getTempDir());
        Zipper zipper = new Zipper(tmp);
        try {
            zipper.addAll(dir, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // .smodel files are left out of the export; importSnapshot regenerates them
                    // after unzipping.
                    return !name.endsWith(".smodel");
                }
            });
        } finally {
            // Closed in finally so the archive is finished or released before any exception
            // leaves.
            zipper.close();
        }
        log("zipped snapshot file " + snapshotName);
        return new RemoteFile(new FileInputStream(tmp));
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotMultiTraces(String snapshotName,
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patternsToSessionIdLists,
            TLongHashSet requestsToTrace) throws IOException, RemoteException {
        log("queried multi trace data from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        NdatDataAvailabilityHelper helper = new NdatDataAvailabilityHelper(dir);
        return MultiTraceQuery.query(helper, patternsToSessionIdLists, requestsToTrace);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotSinglePatternTraces(
            Map<String, String> pattern, String snapshotName, Map<UUID, TLongArrayList> sessionIdsToRequestIds,
            String agentTextPattern, long maxResults) throws IOException, RemoteException {
        log("queried single trace data from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        NdatDataAvailabilityHelper helper = new NdatDataAvailabilityHelper(dir);
        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> result = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
        result.put(
                pattern,
                TraceQueryFacade.query(helper, sessionIdsToRequestIds, agentTextPattern,
                        maxResults));
        return result;
    }

    @Override
    public TLongHashSet querySnapshotFullTraceSessionRequestIds(String snapshotName,
            Map<UUID, TLongArrayList> mcIdsToAgentIds) throws IOException, RemoteException {
        log("queried trace metadata from " + snapshotName);
        File dir = snapshotDir(snapshotName);
        NdatDataAvailabilityHelper helper = new NdatDataAvailabilityHelper(dir);
        return TraceQueryFacade.queryRequestIds(helper, mcIdsToAgentIds);
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotAutoTraceSinglePattern(
            Map<String, String> pattern, String snapshotName, HistoricalTime time,
            Map<UUID, TLongArrayList> sessionIdsToRequestIds, String agentTextPattern, long maxResults)
    throws IOException, RemoteException {
        File dir = snapshotDir(snapshotName);
        Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> result = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
        // Snapshot autotrace reads the snapshot directory with whole-model two-pass parameters, as
        // the live variant does with the storage directory.
        TwoPassQueryParams params = new TwoPassQueryParams(dir, time, new SubmodelQuery.WholeModel());
        result.put(
                pattern,
                AutoTraceQuery.querySinglePattern(new QdatModelRecreator(params), sessionIdsToRequestIds, maxResults));
        return result;
    }

    @Override
    public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotAutoTraceMulti(
            String snapshotName, HistoricalTime time,
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patternsToSessionIdLists, TLongHashSet requestsToTrace)
    throws IOException, RemoteException {
        File dir = snapshotDir(snapshotName);
        TwoPassQueryParams params = new TwoPassQueryParams(dir, time, new SubmodelQuery.WholeModel());
        return AutoTraceQuery.queryMultiTraces(new QdatModelRecreator(params), patternsToSessionIdLists,
                requestsToTrace);
    }

    /**
     * The directory name comes from the sanitised subtitle plus the range's target time and is
     * returned as the snapshot name that other snapshot methods accept. Data comes from the live
     * helper, using the black box only if allowed, and the saver also records this session's user
     * name and client host.
     */
    @Override
    public String saveSnapshot(String subtitle, HistoricalTime timeRange, boolean allowBlackBoxUse,
            XstreamSerializable extraData, UIConfiguration.ConfigurationData uiConfig,
            ProfileConfiguration profileConfig, String formattedStartTime, String formattedEndTime,
            Set<UUID> agentSessionIds) throws IOException, RemoteException {
        File dir = pickSnapshotDir(subtitle, timeRange);
        log("saved snapshot " + dir.getName());
        DefaultDataAvailabilityHelper helper = new DefaultDataAvailabilityHelper(allowBlackBoxUse);

        SnapshotSaver.saveTimeRange(dir, extraData, uiConfig, profileConfig, helper.getWorldAtTime(null, timeRange),
                formattedStartTime, formattedEndTime, agentSessionIds, helper, user.getName(), clientHost);
        // Refreshes the index at once so getSnapshotMetadata lists the new snapshot.
        SnapshotManager.getInstance().refreshIndexNow();
        return dir.getName();
    }

    /**
     * Copies a time range from an existing snapshot into a new uniquely named one, reading through
     * the source's own data helper instead of live storage.
     */
    @Override
    public String saveSnapshotFromSnapshot(String srcSnapshotName, String destSnapshotName, HistoricalTime timeRange,
            XstreamSerializable extraData, UIConfiguration.ConfigurationData uiConfig,
            ProfileConfiguration profileConfig, String formattedStartTime, String formattedEndTime,
            Set<UUID> agentSessionIds) throws IOException, RemoteException {
        File srcDir = snapshotDir(srcSnapshotName);
        File destDir = pickSnapshotDir(destSnapshotName, timeRange);
        log("saved snapshot " + destDir.getName());

        DataAvailabilityHelper helper = FFFHelper.getDataAvailabilityHelper(srcDir, new SubmodelQuery.WholeModel());

        SnapshotSaver.saveTimeRange(destDir, extraData, uiConfig, profileConfig,
                helper.getDefaultModelRecreator(timeRange.getLeftTime(), timeRange.getRightTime()),
                formattedStartTime, formattedEndTime, agentSessionIds, helper, user.getName(), clientHost);
        SnapshotManager.getInstance().refreshIndexNow();
        return destDir.getName();
    }

    /**
     * Streams the uploaded archive into a temporary sibling file, unzips it into a fresh snapshot
     * directory, then runs SmodelWriter in a separate Java process on that directory to rebuild
     * the .smodel files left out by getSnapshotFile. Any failure deletes the new directory and
     * rethrows; the remote file and the temp file are released in every case.
     */
    @Override
    public String importSnapshot(String zipFilename, RFile zipFile) throws Exception, RemoteException {
        log("imported snapshot " + zipFilename);
        File destDir = null;
        File tempFile = null;
        try {
            // Strips a trailing three-letter fF extension in any case: "Prod.FFF" and "Prod.fff"
            // both become "Prod", while "Prod.zip" is left unchanged.
            String subName = zipFilename.replaceAll("[.][fF]{3}$", "");
            destDir = pickSnapshotDir(DirUtils.safeFileNamePart(subName));
            // Placed beside the destination directory by appending ".importing" to its canonical
            // path.
            tempFile = new File(destDir.getCanonicalPath() + ".importing");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempFile);
                // A null chunk marks the end of the upload.
                byte[] next = zipFile.getNextChunk();
                while (next != null) {
                    fos.write(next);
                    next = zipFile.getNextChunk();
                }
            } finally {
                Closer.close(fos);
            }
            UnZipper.unzip(tempFile, destDir);

            List<String> stuff = new ArrayList<String>();
            stuff.add(destDir.getCanonicalPath());
            // The process receives the snapshot directory as its single argument, and the call
            // waits for it to finish before the index is refreshed.
            BlueProcessBuilder.execJavaAndWait(SmodelWriter.class, stuff);
            SnapshotManager.getInstance().refreshIndexNow();
            return destDir.getName();
        } catch (Exception e) {
            // A cancelled import is logged at info rather than error, but cleanup and the rethrow
            // are the same.
            if (e instanceof UserCancelledException) {
                Globals.Log.info("User canceled snapshot import " + tempFile);
            } else {
                Globals.Log.error("Error importing snapshot " + tempFile + ": " + e, e);
            }
            // Ensure we clean up a half-baked snapshot dir.
            DirUtils.thoroughlyDeleteAsync(destDir);
            throw e;
        } finally {
            Closer.close(zipFile);
            DirUtils.thoroughlyDeleteAsync(tempFile);
        }
    }

    /**
     * Builds the base name as the sanitised subtitle, a hyphen, and the target time formatted with
     * the default SimpleDateFormat pattern, sanitised again, then delegates to get a unique
     * directory.
     */
    private static File pickSnapshotDir(String subtitle, TimeSelection timeRange) throws IOException {
        subtitle = DirUtils.safeFileNamePart(subtitle);
        SimpleDateFormat sdf = new SimpleDateFormat();
        String dateStr = DirUtils.safeFileNamePart(sdf.format(new Date(timeRange.getTargetTime())));
        subtitle += "-" + dateStr;
        return pickSnapshotDir(subtitle);
    }

    /**
     * Holds the class monitor between the existence check and the directory creation, so two
     * concurrent saves or imports cannot claim the same name. Suffixes start at _2: "X" is tried
     * first, then "X_2", "X_3" and so on. The same monitor guards the query counter and the
     * display rules writer.
     */
    private synchronized static File pickSnapshotDir(String nameBase) throws IOException {
        int ii = 2;
        File result = new File(SnapshotManager.getInstance().getSnapshotsDir(), nameBase);
        while (result.exists()) {
            result = new File(SnapshotManager.getInstance().getSnapshotsDir(), nameBase + "_" + ii);
            ii++;
        }
        DirUtils.ensureDirectory(result);
        return result;
    }

    /**
     * Rejects names that resolve, after normalization, to the snapshots directory itself or to
     * anywhere outside it: "." and "../x" are rejected, while "a/../b" is accepted as base/b. It
     * neither creates the directory nor checks that it exists.
     */
    private static File snapshotDir(String snapshotName) {
        File base = SnapshotManager.getInstance().getSnapshotsDir();
        File dir = new File(base, snapshotName);
        Path basePath = base.getAbsoluteFile().toPath().normalize();
        Path dirPath = dir.getAbsoluteFile().toPath().normalize();
        if (dirPath.equals(basePath) || !dirPath.startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid snapshot name: " + snapshotName);
        }
        return dir;
    }

    @Override
    public RFile captureProblemDeterminationData(boolean collectScriptData, boolean collectAgentData,
            Set<UUID> agentSessionFilter, RProgress progress) throws IOException, RemoteException {
        log("requested PD data");
        // The timestamp comes from the default SimpleDateFormat pattern and is sanitised, like the
        // licensee name, so both can appear in a file name.
        String timeStamp = DirUtils.safeFileNamePart(new SimpleDateFormat().format(new Date()));
        String licenseName = DirUtils.safeFileNamePart(MsMain.getServer().getLicense().licensee);
        String zipFilename = licenseName + "_" + timeStamp + ".zip";

        // Relative path, so the support directory sits under the process's working directory and
        // keeps the finished archive.
        File pdDir = new File("support");
        DirUtils.ensureDirectory(pdDir);

        File zipFile = new File(pdDir, zipFilename);
        // createTempFile only provides a unique name; the file is deleted and recreated as a
        // directory on the next two lines.
        File workingDir = new DeleteableFile(File.createTempFile("MS_PD", "dir", MsMain.getServer().getNewStorage()
                .getTempDir()));
        DirUtils.thoroughlyDelete(workingDir);
        DirUtils.ensureDirectory(workingDir);
        Globals.Log.info("Temp dir for PD is " + workingDir);

        if (collectScriptData) {
            List<String> args = new ArrayList<String>();
            // The script and its arguments depend on the OS; each variant writes its archive into
            // the working directory so it ends up inside the final zip.
            if (OSUtils.isWindows()) {
                args.add("cscript");
                args.add("scripts\\CollectZenlavioData.vbs");
                args.add("--ms");
                args.add("--pd");
                args.add("--silent");
                args.add("--nodumps");
                args.add("--file");
                args.add(workingDir.toString() + File.separatorChar + "MS_PD.zip");
            } else if (OSUtils.isAnyUnix()) {
                args.add("/usr/lib/zenlavio-management-server/scripts/collect-zenlavio-data.sh");
                args.add("--pd");
                args.add("--no-collector");
                args.add("--file=" + workingDir.toString() + File.separatorChar + "MS_PD.tar.bz2");
            } else {
                // On an OS that is neither Windows nor Unix this is only logged.
                Globals.Log.error("Cannot run PD on unknown OS: " + OSUtils.getOS());
            }

            progress.setString("Collecting data about your Management Server...");

            Process pdScript = BlueProcessBuilder.exec(args).getProcess();
            try {
                // Blocks until the script exits; an interrupt is rethrown unchecked through
                // SneakyThrow because the method does not declare InterruptedException.
                pdScript.waitFor();
            } catch (InterruptedException ie) {
                SneakyThrow.sneakyThrow(ie);
            }
        }

        if (collectAgentData) {
            HashMap<UUID, HashMap<String, IEventNode>> pdCandidates = MsMain.getServer().getLiveModel().getPDCandidateMap();
            if (!pdCandidates.isEmpty()) {
                // A null filter keeps every candidate; otherwise only the listed agent sessions
                // are kept.
                if (agentSessionFilter != null) {
                    pdCandidates.keySet().retainAll(agentSessionFilter);
                }
                AgentPDHelper pdHelper = new AgentPDHelper(workingDir, new Collector.OutboundListener(),
                        MsMain.getServer(), pdCandidates, progress);
                // Closed in finally so the helper is released even when collection fails.
                try {
                    pdHelper.go();
                } finally {
                    Closer.close(pdHelper);
                }
            }
        }

        progress.setString("Zipping Management Server files...");
        Zipper zipper = new Zipper(zipFile);
        // Everything gathered in the working directory goes into the archive under support, which
        // is returned as a RemoteFile.
        zipper.addAll(workingDir);
        zipper.close();
        return new RemoteFile(zipFile);
    }

    /*
     * Alerts
     */

    @Override
    public void verifyAlertEmailConfiguration(AlertConfiguration.EmailConfiguration conf, String summaryAddition)
            throws Exception, RemoteException {
        authAdmin();
        log("tested alert email");
        FiredAlert a = new FiredAlert(AlertUtils.exampleRule, AlertUtils.makeExampleAlert());
        new EmailAlertAction(MsMain.getServer().getAlertManager()).reallyHandleAlert(a, conf, summaryAddition);
    }

    /**
     * Blocks until the test script exits and returns its exit code to the caller.
     */
    @Override
    public int verifyAlertScriptConfiguration(AlertConfiguration.ScriptConfiguration conf)
            throws InterruptedException, IOException, RemoteException {
        authAdmin();
        log("tested alert script");
        FiredAlert a = new FiredAlert(AlertUtils.exampleRule, AlertUtils.makeExampleAlert());
        ScriptAlertAction action = new ScriptAlertAction();
        Process p = action.handleAlertWithNewProcess(conf, a);
        return p.waitFor();
    }

    /*
     * LifeCycle code
     */
    private void disconnect() {
        log("disconnected");
        allServers.remove(this);
        final ModelSubscription[] subs = liveSubscriptions.keySet().toArray(new ModelSubscription[0]);
        liveSubscriptions.clear();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ModelSubscription sub : subs) {
                    sub.disconnect();
                }
            }
        });
        try {
            loginContext.logout();
        } catch (LoginException e) {
            Globals.Log.error("Error logging out: " + e, e);
        }
    }

    @Override
    public String toString() {
        // Example: user "admin" with host fallback "unknown" gives "admin@unknown (" plus the
        // client type plus ")"; during the constructor clientHost is still null and the "@" part
        // is omitted.
        return user.getName() + (clientHost == null ? "" : "@" + clientHost) + " (" + clientType + ")";
    }

    private void log(String msg) {
        Globals.Log.info("User " + toString() + " " + msg);
    }

    /**
     * Lets a broadcast body throw checked exceptions, including RemoteException, which
     * broadastToEachClient treats as a lost client.
     */
    private interface BroadcastRunnable {
        public void execute(MsServer s) throws Exception;
    }

    /**
     * Each public broadcast sends one argument-less push to every registered session; the pushes
     * run asynchronously, so these methods return before any client is reached.
     */
    public static void broadcastNewDataAvailabilityToAllClients() {
        broadastToEachClient("pushing data availability", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushDataAvailability();
            }
        });
    }

    public static void broadcastNewDiscoveryConfigurationToAllClients() {
        broadastToEachClient("pushing discovery config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushDiscoveryConfiguration();
            }
        });
    }

    public static void broadcastNewCollectorLicenseConfigurationToAllClients() {
        broadastToEachClient("pushing collector license config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushCollectorLicenseConfiguration();
            }
        });
    }

    public static void broadcastNewAppListConfigurationToAllClients() {
        broadastToEachClient("pushing app list config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushAppListConfiguration();
            }
        });
    }

    public static void broadcastNewTxGroupsConfigurationToAllClients() {
        broadastToEachClient("pushing tx groups config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushTxGroupsConfiguration();
            }
        });
    }

    /**
     * Called by the trace listener and the periodic trace poller set up in setupTraceUpdater.
     */
    public static void broadcastNewTraceMetadataAllClients() {
        broadastToEachClient("pushing trace metadata", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushTraceMetadata();
            }
        });
    }

    public static void broadcastNewSnapshotMetadataAllClients() {
        broadastToEachClient("pushing snapshot metadata", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushSnapshotMetadata();
            }
        });
    }

    public static void broadcastNewAlertConfigurationToAllClients() {
        broadastToEachClient("pushing alert configuration", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushAlertConfiguration();
            }
        });
    }

    public static void broadcastNewUsersConfigurationToAllClients() {
        broadastToEachClient("pushing users configuration", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushUsersConfiguration();
            }
        });
    }

    public static void broadcastNewVMwareConfigurationToAllClients() {
        broadastToEachClient("pushing vmware config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushVMwareConfiguration();
            }
        });
    }

    public static void broadcastNewRulesEngineToAllClients() {
        broadastToEachClient("pushing display rules engine", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushRulesEngine();
            }
        });
    }

    public static void broadcastNewServerConfigurationToAllClients() {
        broadastToEachClient("pushing server config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushServerConfiguration();
            }
        });
    }

    public static void broadcastNewDashboardConfigurationToAllClients() {
        broadastToEachClient("pushing dashboards config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushDashboardsConfiguration();
            }
        });
    }

    /**
     * Private, unlike the other broadcasts; only changeSlaDashboardsConfiguration calls it.
     */
    private static void broadcastNewSlaDashboardsConfigurationToAllClients() {
        broadastToEachClient("pushing sla dashboards config", new BroadcastRunnable() {
            @Override
            public void execute(MsServer s) throws Exception {
                s.client.pushSlaDashboardsConfiguration();
            }
        });
    }

    /**
     * Matches sessions by principal equality, so every login of that user is notified. A
     * RemoteException disconnects that session, and any other failure is only logged.
     */
    private static void broadcastNewProfileConfigToUser(FactFinderPrincipal user) {
        for (final MsServer server : getAllServers()) {
            if (user.equals(server.user)) {
                AsyncWorkPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            server.client.pushProfileConfiguration();
                        } catch (RemoteException e) {
                            server.disconnect();
                        } catch (Exception e) {
                            Globals.Log.error("Error pushing UIConfig to " + server + ": " + e, e);
                        }
                    }
                });
            }
        }
    }

    /**
     * One async task per session, so a slow or unreachable client does not hold up the others. A
     * RemoteException counts as a lost client and disconnects it; other exceptions are logged with
     * the phrase, e.g. "Error pushing server config to " followed by the session's toString.
     */
    private static void broadastToEachClient(final String gerundPhrase, final BroadcastRunnable forEach) {
        for (final MsServer server : getAllServers()) {
            AsyncWorkPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        forEach.execute(server);
                    } catch (RemoteException e) {
                        server.disconnect();
                    } catch (Exception e) {
                        Globals.Log.error("Error " + gerundPhrase + " to " + server + ": " + e, e);
                    }
                }
            });
        }
    }

    /**
     * A single timer shared by all sessions, running both the delayed per-event broadcasts and the
     * periodic check.
     */
    private static BlueTimer tracePoller = new BlueTimer("Trace Poller");
    /**
     * Stays null until the first setupTraceUpdater call; its being non-null is what makes later
     * calls return early.
     */
    private static BlueEventListener myTraceListener = null;

    /**
     * Synchronized together with the null check, so exactly one listener and one periodic task are
     * installed however many sessions connect. Each trace event schedules its own broadcast one
     * second later. Separately, every 7.5 seconds, starting 7.5 seconds after setup, metadata is
     * pushed only while some trace is live.
     */
    public synchronized static void setupTraceUpdater() {
        if (myTraceListener != null) {
            return;
        }
        myTraceListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object arg0) {
                tracePoller.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        broadcastNewTraceMetadataAllClients();
                    }
                }, 1000);
            }
        };
        MsMain.getServer().getTraceModeManager().addTraceListener(myTraceListener);
        tracePoller.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (MsMain.getServer().getTraceModeManager().areAnyTracesLive()) {
                    broadcastNewTraceMetadataAllClients();
                }
            }
        }, /* initial delay */7500, /* period */7500);
    }

    @Override
    public String getExtensionSerializableChecksum(String extensionClassName) throws RemoteException {
        return ExtensionManager.getExtensionSerializableChecksum(extensionClassName);
    }

    /**
     * Runs the reload on the Swing thread and waits for it. Any result other than the exact
     * unchanged message, including error text, clears the whole model cache asynchronously.
     * Interruption or a failure inside the task is appended to the returned text instead of being
     * thrown, and the outcome is always logged.
     */
    @Override
    public String reloadDisplayRules() throws RemoteException {
        authAdmin();
        final StringBuilder result = new StringBuilder();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    String reloadResult = RulesEngine.reloadIfNecessary();
                    result.append(reloadResult);
                    // Must match the text RulesEngine returns character for character, otherwise
                    // the cache is cleared even when nothing changed.
                    if (!reloadResult.equals("Display Rules configuration has not changed.")) {
                        AsyncWorkPool.execute(new LoggingRunnable() {
                            @Override
                            public void doRun() throws Exception {
                                MsMain.getServer().getCacheManager().clear();
                            }
                        });
                    }
                }
            });
        } catch (InterruptedException e) {
            Globals.Log.warn(e, e);
            result.append(e.toString());
        } catch (InvocationTargetException e) {
            Globals.Log.warn(e, e);
            result.append(e.toString());
        } finally {
            log("requested DisplayRules reload: " + result.toString());
        }
        return result.toString();
    }

    /**
     * Syntax is checked before the lock is taken, so unparsable text never reaches the file. After
     * writing, reloadDisplayRules is called directly; it repeats the admin check and clears the
     * cache if the rules changed.
     */
    @Override
    public void setCustomDisplayRulesFile(String oldContents, String newContents) throws RemoteException, IOException {
        authAdmin();
        String error = RulesEngine.checkSyntax(newContents);
        if (error != null) {
            throw new IOException("Parse error: " + error);
        }
        log("changed the custom display rules");
        lockedSetCustomDisplayRulesFile(oldContents, newContents);
        reloadDisplayRules();
    }

    /**
     * Optimistic concurrency under the class monitor: the caller's oldContents must equal the
     * content the rules engine currently holds, otherwise a StaleConfigException is thrown and
     * nothing is written. The previous file is backed up before it is overwritten; the path is
     * relative to the working directory.
     */
    private synchronized static void lockedSetCustomDisplayRulesFile(String oldContents, String newContents)
            throws RemoteException, IOException {
        final File f = new File("config/CustomizedDisplayRules.properties");
        String actualOldContents = RulesEngine.getRulesEngine().getCustomDisplayRulesFileContent();
        if (!actualOldContents.equals(oldContents)) {
            Globals.Log.info("Custom display rules stale diff: "
                    + StringUtils.difference(actualOldContents, oldContents));
            throw new StaleConfigException();
        }
        IOUtils.backupFile(f);
        IOUtils.copyToFileFromString(newContents, f);
    }

    @Override
    public MSVersionInfo getVersionInfo() throws RemoteException {
        // Counts collectors per pair of OS version and "collector version (Revision: n)" string;
        // defaultIfNull turns the first sighting's null into 0, so three entries with the same
        // pair end with a count of 3.
        Map<InstallationInfo, Integer> agentVersions = new HashMap<InstallationInfo, Integer>();
        CollectorLicenseConfiguration licenses = getCollectorLicenseConfiguration();
        for (CollectorLicenseConfiguration.LicenseEntry entry : licenses.getLicenseEntries()) {
            InstallationInfo installinfo = new InstallationInfo(entry.getOperatingSystemVersion(),
                    entry.getCollectorVersion() + " (Revision: " + entry.getCollectorRevision() + ")");
            agentVersions.put(installinfo,
                    ObjectUtils.defaultIfNull(agentVersions.get(installinfo), 0) + 1);
        }

        com.zenlavio.license.License license = getLicense();
        String licenseId = BlueStringUtils.nonNull(license.getLicenseId());

        String itemVersion = BlueStringUtils.nonNull(System.getProperty("os.name"));
        String thisVersion = BlueStringUtils.nonNull(System.getProperty("os.version"));
        String thisArch = BlueStringUtils.nonNull(System.getProperty("os.arch"));
        // trim removes the outer spaces left when the first or last property is empty.
        String os = (itemVersion + " " + thisVersion + " " + thisArch).trim();
        String machineName;
        try {
            machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Uses the literal "[unknown]", whereas getHostName returns null in the same
            // situation.
            machineName = "[unknown]";
        }
        InstallationInfo msInfo = new InstallationInfo(os, VersionUtils.getSummaryString());

        return new MSVersionInfo(license.licensee, licenseId, machineName, msInfo, agentVersions);
    }

    @Override
    public Long getNumDaysUntilLicenseExpiration() throws RemoteException {
        return getLicense().getNumDaysUntilLicenseExpiration();
    }

    @Override
    public List<ConnectedRClient> getConnectedRClients() throws RemoteException {
        // Includes the calling session, since it is registered in allServers like every other
        // session.
        ArrayList<ConnectedRClient> result = new ArrayList<ConnectedRClient>();
        for (MsServer server : getAllServers()) {
            result.add(new ConnectedRClient(server.clientHost, server.user.getName(), server.clientType,
                    server.creationTime, server.clientSession));
        }
        return result;
    }

    @Override
    public List<LaunchedProcessDescription> getLaunchedJavaProcesses() throws RemoteException {
        return BlueProcessBuilder.getLaunchedJavaProcesses();
    }

    @Override
    public void killLaunchedJavaProcess(UUID processId) throws RemoteException {
        authAdmin();
        log("killed process " + processId);
        BlueProcessBuilder.killLaunchedJavaProcess(processId);
    }

    @Override
    public void pushMapData(String appMapName, String mapDataText) throws RemoteException {
        // Writes static fields on MapResource, so the latest call from any session replaces the
        // values for everyone; null arguments are stored as empty strings.
        MapResource.appMapName = appMapName != null ? appMapName : "";
        MapResource.mapData = mapDataText != null ? mapDataText : "";
    }
}
