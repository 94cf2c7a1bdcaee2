/*
 * Per-session remote API a client receives from RLogin.login. Configuration areas share one shape:
 * a getter plus a change method taking the expected and updated objects. This is the same contract
 * as MsVMwareConfiguration.changeConfiguration, which rejects the update with StaleConfigException
 * when expected no longer equals the current value. Trace and auto-trace queries exist in live and
 * snapshot forms that take the same pattern and request-id arguments, the snapshot forms adding a
 * snapshot name. Large results come back as RFile handles read chunk by chunk, models come back as
 * RmiModel, and long operations report to a client-side RProgress.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.support.data.MSVersionInfo;
import com.zenlavio.factfinder.ui.trace.ProtocolResultDecoder;
import com.zenlavio.license.License;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.auth.FactFinderPrincipal;
import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.ms.server.license.AutoTraceConfig;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.LaunchedProcessDescription;
import com.zenlavio.util.io.BlueSerializable;
import com.zenlavio.util.io.XstreamSerializable;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public interface RServer extends Remote {
   Remote getExtensionObject(String name) throws RemoteException;

   Properties getServerProperties() throws RemoteException;

   int getClientInactivityTimeoutInMinutes() throws RemoteException;

   /**
    * getInitialModel on the returned handle gives the full model, and getUpdate gives later
    * changes.
    */
   RModelSubscription subscribeToLiveModel() throws RemoteException;

   /**
    * progress is a remote object on the client, so each update is a call back across the
    * connection, and its setters can throw UserCancelledException. The RmiModel carries the graph
    * compressed and decodes it only when the client asks for it.
    */
   RmiModel getHistoricalModel(HistoricalTime time, SubmodelQuery query, boolean flag, RProgress progress) throws IOException, RemoteException;

   StorageDirTools.StorageFileInfo[] getAvailableData() throws RemoteException;

   ProfileConfiguration getProfileConfiguration() throws RemoteException, IOException;

   /**
    * Each change method pairs with the getter above it: read, edit a separate object, then send
    * the read object as expected and the edited one as updated.
    */
   void changeProfileConfiguration(ProfileConfiguration expected, ProfileConfiguration updated) throws IOException, RemoteException;

   AppListConfiguration getAppListConfiguration() throws RemoteException;

   void changeAppListConfiguration(AppListConfiguration expected, AppListConfiguration updated) throws IOException, RemoteException;

   TxGroupsConfiguration getTxGroupsConfiguration() throws RemoteException;

   void changeTxGroupsConfiguration(TxGroupsConfiguration expected, TxGroupsConfiguration updated) throws IOException, RemoteException;

   VMwareConfiguration getVMwareConfiguration() throws RemoteException;

   /**
    * Takes the same argument types as MsVMwareConfiguration.changeConfiguration, where a stale
    * expected raises StaleConfigException.
    */
   void changeVMwareConfiguration(VMwareConfiguration expected, VMwareConfiguration updated) throws IOException, RemoteException;

   ServerConfiguration getServerConfiguration() throws RemoteException;

   void changeServerConfiguration(ServerConfiguration expected, ServerConfiguration updated) throws IOException, RemoteException;

   DashboardsConfiguration getDashboardsConfiguration() throws RemoteException;

   void changeDashboardsConfiguration(DashboardsConfiguration expected, DashboardsConfiguration updated) throws IOException, RemoteException;

   SlaDashboardsConfiguration getSlaDashboardsConfiguration() throws RemoteException;

   void changeSlaDashboardsConfiguration(SlaDashboardsConfiguration expected, SlaDashboardsConfiguration updated) throws IOException, RemoteException;

   /**
    * Takes a single configuration with no expected value, so unlike the change methods it has no
    * stale check; the result comes back as a String.
    */
   String verifyVMwareConfiguration(VMwareConfiguration configuration) throws RemoteException;

   void changeUsersConfiguration(UsersConfiguration expected, UsersConfiguration updated) throws IOException, RemoteException;

   UsersConfiguration getUsersConfiguration() throws RemoteException;

   /**
    * The caller picks traceId, and the same UUID later names the trace for stopTrace, deleteTrace
    * and getTraceFile.
    */
   void startTrace(UUID traceId, long duration) throws IOException, RemoteException;

   void stopTrace(UUID traceId) throws RemoteException;

   void stopAllTraces() throws RemoteException;

   List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() throws RemoteException;

   void deleteTrace(UUID traceId) throws RemoteException;

   /**
    * Request ids are grouped per trace UUID in Trove primitive long collections, which avoid
    * boxing each id to a Long.
    */
   TLongHashSet queryFullTraceSessionRequestIds(Map<UUID, TLongArrayList> requestIds) throws IOException, RemoteException;

   /**
    * Query results map each matching pattern, itself a string-to-string map, to string-keyed lists
    * of event nodes; every query method below returns this same shape.
    */
   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySinglePatternTraces(Map<String, String> pattern, Map<UUID, TLongArrayList> requestIds, String text, long number) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet requestIds) throws IOException, RemoteException;

   /**
    * Auto-trace variants add a HistoricalTime argument to the arguments of the matching plain
    * trace query.
    */
   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceSinglePattern(Map<String, String> pattern, HistoricalTime time, Map<UUID, TLongArrayList> requestIds, String text, long number) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceMulti(HistoricalTime time, Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet requestIds) throws IOException, RemoteException;

   /**
    * The client calls getNextChunk until it returns null, at which point RemoteFile closes the
    * stream; close releases it earlier.
    */
   RFile getTraceFile(UUID traceId) throws IOException, RemoteException;

   DiscoveryConfiguration getDiscoveryConfiguration() throws RemoteException;

   void changeDiscoveryConfiguration(DiscoveryConfiguration expected, DiscoveryConfiguration updated) throws IOException, RemoteException;

   void discoverCollectorsNow() throws RemoteException;

   CollectorLicenseConfiguration getCollectorLicenseConfiguration() throws RemoteException;

   /**
    * Full volume can be set for all collectors, a named set of them, or one collector, each
    * identified by a String.
    */
   void setAllCollectorsFullVolume(boolean fullVolume) throws RemoteException;

   void setCollectorsFullVolume(Set<String> collectors, boolean fullVolume) throws RemoteException;

   void setOneCollectorFullVolume(String collector, boolean fullVolume) throws RemoteException;

   /**
    * Auto-trace changes use the same expected/updated pair, either globally or per collector, but
    * declare only RemoteException.
    */
   void changeGlobalAutoTraceConfig(AutoTraceConfig expected, AutoTraceConfig updated) throws RemoteException;

   void changeCollectorAutoTraceConfig(String collector, AutoTraceConfig expected, AutoTraceConfig updated) throws RemoteException;

   void deleteCollectorLicenseEntries(Set<String> collectors) throws RemoteException;

   Set<String> deleteCollectorThatMayBeConnected(IPv4 address) throws RemoteException;

   RulesEngine getRulesEngine() throws RemoteException;

   Collection<PropertyMapKey> getPropertyMapKeys() throws RemoteException;

   License getLicense() throws RemoteException;

   PortNames getPortNames() throws RemoteException;

   ProtocolResultDecoder getProtocolResultDecoder() throws RemoteException;

   /**
    * Snapshot methods mirror the live ones above, taking the snapshot's String name as an extra
    * argument.
    */
   Set<SnapshotMetadata> getSnapshotMetadata() throws RemoteException;

   void deleteSnapshot(String snapshot) throws RemoteException;

   List<TraceMetadataScraper.TraceMetadata> getSnapshotTraceMetadata(String snapshot) throws RemoteException;

   StorageDirTools.StorageFileInfo[] getSnapshotAvailableData(String snapshot) throws IOException, RemoteException;

   RmiModel getSnapshotHistoricalModel(String snapshot, HistoricalTime time, SubmodelQuery query, RProgress progress) throws IOException, RemoteException;

   RFile getSnapshotTraceFile(String snapshot, UUID traceId) throws IOException, RemoteException;

   RFile getSnapshotFile(String snapshot) throws IOException, RemoteException;

   TLongHashSet querySnapshotFullTraceSessionRequestIds(String snapshot, Map<UUID, TLongArrayList> requestIds) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotSinglePatternTraces(Map<String, String> pattern, String snapshot, Map<UUID, TLongArrayList> requestIds, String text, long number) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotMultiTraces(String snapshot, Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet requestIds) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotAutoTraceSinglePattern(Map<String, String> pattern, String snapshot, HistoricalTime time, Map<UUID, TLongArrayList> requestIds, String text, long number) throws IOException, RemoteException;

   Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySnapshotAutoTraceMulti(String snapshot, HistoricalTime time, Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet requestIds) throws IOException, RemoteException;

   String saveSnapshot(String name, HistoricalTime time, boolean flag, XstreamSerializable uiState, UIConfiguration.ConfigurationData uiConfiguration, ProfileConfiguration profileConfiguration, String description, String notes, Set<UUID> traceIds) throws IOException, RemoteException;

   /**
    * Same as saveSnapshot except that sourceSnapshot takes the place of the boolean flag.
    */
   String saveSnapshotFromSnapshot(String name, String sourceSnapshot, HistoricalTime time, XstreamSerializable uiState, UIConfiguration.ConfigurationData uiConfiguration, ProfileConfiguration profileConfiguration, String description, String notes, Set<UUID> traceIds) throws IOException, RemoteException;

   /**
    * Here the RFile flows the other way: the client passes a remote handle, and the server pulls
    * the snapshot bytes from it with getNextChunk.
    */
   String importSnapshot(String name, RFile file) throws Exception, RemoteException;

   /**
    * Returns an RFile, so the client downloads the collected data in chunks while progress is
    * reported.
    */
   RFile captureProblemDeterminationData(boolean firstOption, boolean secondOption, Set<UUID> traceIds, RProgress progress) throws IOException, RemoteException;

   AlertConfiguration getAlertConfiguration() throws RemoteException;

   void changeAlertConfiguration(AlertConfiguration expected, AlertConfiguration updated) throws IOException, RemoteException;

   int verifyAlertScriptConfiguration(AlertConfiguration.ScriptConfiguration configuration) throws InterruptedException, IOException, RemoteException;

   void verifyAlertEmailConfiguration(AlertConfiguration.EmailConfiguration configuration, String recipient) throws Exception, RemoteException;

   String getExtensionSerializableChecksum(String extension) throws RemoteException;

   String reloadDisplayRules() throws RemoteException;

   void setCustomDisplayRulesFile(String fileName, String contents) throws RemoteException, IOException;

   FactFinderPrincipal getUser() throws RemoteException;

   String getHostName() throws RemoteException;

   MSVersionInfo getVersionInfo() throws RemoteException;

   Long getNumDaysUntilLicenseExpiration() throws RemoteException;

   /**
    * Each ConnectedRClient is a plain data record sent by value.
    */
   List<RServer.ConnectedRClient> getConnectedRClients() throws RemoteException;

   List<LaunchedProcessDescription> getLaunchedJavaProcesses() throws RemoteException;

   void killLaunchedJavaProcess(UUID processId) throws RemoteException;

   void pushMapData(String key, String value) throws RemoteException;

   /**
    * One client session as the server sees it: host, user, client type, creation time and id, held
    * in public final fields set once by the constructor. The pinned serialVersionUID means both
    * sides must agree on this field layout.
    */
   public static class ConnectedRClient implements BlueSerializable {
      public static final long serialVersionUID = -1881476376788672319L;
      public final String host;
      public final String user;
      public final ClientType clientType;
      public final long creationTime;
      public final UUID id;

      public ConnectedRClient(String host, String user, ClientType clientType, long creationTime, UUID id) {
         this.host = host;
         this.user = user;
         this.clientType = clientType;
         this.creationTime = creationTime;
         this.id = id;
      }
   }
}
