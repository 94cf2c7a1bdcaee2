/*
 * Builds and prepares the data behind the CMTV trace viewer. computeCmtv picks a time window
 * around a root request, loads or reuses a model graph and queries full and auto traces from
 * machines to the right of the app, filling a CmtvParams. fbsFilterCmtvEvents then adds the root
 * event to that trace data, walks the application with CmtvWalker, sorts the resulting entries and
 * stamps each event with its machine's clock offset. Metric source name maps built by
 * getMetricSourceNameSet are the shared key format: they carry the protocol, process and machine
 * names and a serialized process policy, which getPolicyFromMetricSourceNameMap reads back.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.PlaceholderServerProcess;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.BoundPortIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.NoTransactionsTraceExplorerRootPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.ProcessPersistentKeyPolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.policy.TraceApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationRootPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.ms.trace.TraceTypes;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.io.XstreamSerializable;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Utility methods for the CMTV trace viewer.
 */
public class TraceViewerUtils
{

  public static final String FAILURE_TO_CONNECT = "Failure to connect";
  public static final String TCP_ACTIVITY = "TCP Activity";
  public static final String TCP_CONNECTION = "Connection";
  public static final String OTHER_EVENTS = "Other";

  /**
   * Returns true at the first request metric, across all finders, whose manager reports any kind
   * of trace data for its request id; returns false when there are no finders or no metrics in the
   * graph.
   */
  public static boolean hasTraceData(ModelGraph modelGraph, ATxMetricFieldsFinder finder)
  {

    for (ARequestMetricFieldsFinder requestMetricFinder : finder.getFinders())
    {
      for (IRequestMetric requestMetric : requestMetricFinder.findMetrics(modelGraph))
      {
        if (requestMetric.getRequestMetricManager().hasAnyKindOfTraceDataFor(requestMetric.getRequestId()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Holds the inputs and results passed from computeCmtv to fbsFilterCmtvEvents; its public fields
   * are read and overwritten by both, so one instance carries state between the two calls.
   */
  public static class CmtvParams
  {
    public CmtvParams()
    {
    }

    public CmtvParams(TraceViewerEntry rootEntry_, Application app_, Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData_, long msRootEndTime_)
    {
      rootEntry = rootEntry_;
      app = app_;
      msRootEndTime = msRootEndTime_;
      this.traceData.set(traceData_);
    }

    public TraceViewerEntry rootEntry;
    public String initialMachineName;
    public Application app;
    /**
     * The holder itself is final, but its contents may be null until computeCmtv finds trace data;
     * reallyFbsFilterCmtvEvents then stores a new map here.
     */
    final public ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>> traceData = new ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>>();
    /**
     * End of the root request after adding the origin machine's clock skew and the slop time; used
     * as the reference time for per-machine clock offsets.
     */
    public long msRootEndTime;
  }

  /**
   * A list of viewer entries that also remembers the entry they were built for.
   */
  public static class TraceViewerEntries extends ArrayList<TraceViewerEntry> implements XstreamSerializable
  {
    public TraceViewerEntries()
    {
      // The no-argument form leaves rootEntry null, so readers of rootEntry must allow for that.
      this(null);
    }

    public TraceViewerEntries(TraceViewerEntry rootEntry_)
    {
      rootEntry = rootEntry_;
    }

    /**
     * Creates entries for the given root entry from a collection.
     */
    public TraceViewerEntries(TraceViewerEntry rootEntry_, Collection<? extends TraceViewerEntry> items)
    {
      super(items);
      rootEntry = rootEntry_;
    }

    public static final long serialVersionUID = 1235552788806705075L;

    final public TraceViewerEntry rootEntry;
  }

  /**
   * Creates one depth-0 entry per root event, with no parent and match type MATCH_ROOT, flagged as
   * truncated. Entry order follows the iteration order of the two maps, so it is not sorted.
   */
  public static TraceViewerEntries buildTraceViewerEntries(Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData, TraceViewerEntry rootEntry,
      ModelGraph modelGraph)
  {
    TraceViewerEntries traceEntries = new TraceViewerEntries(rootEntry);

    for (Map.Entry<Map<String, String>, Map<String, ArrayList<IEventNode>>> mapData : traceData.entrySet())
    {

      Map<String, String> metricSourceNameMap = mapData.getKey();

      // The protocol is read from the key map itself; if the key is absent, null is passed to each
      // entry.
      String protocol = metricSourceNameMap.get("Protocol");
      Map<String, ArrayList<IEventNode>> traceMap = mapData.getValue();

      for (Map.Entry<String, ArrayList<IEventNode>> traceEntry : traceMap.entrySet())
      {

        String eventPattern = traceEntry.getKey();
        for (IEventNode rootEvent : traceEntry.getValue())
        {
          traceEntries.add(new TraceViewerEntry(/* parentEntry= */null, metricSourceNameMap, eventPattern, protocol, rootEvent, /*
                                                                                                                                * skippedEvent= */null, /* isTruncated= */
              true, /* matchType= */CmtvWalker.MatchType.MATCH_ROOT, modelGraph, /* depth= */0, /* tracePattern= */null));
        }
      }
    }

    return traceEntries;
  }

  /**
   * @return the CMTV entries found by walking the app from the root entry, sorted by depth and then
   * timestamp.
   */
  public static TraceViewerEntries fbsFilterCmtvEvents(CmtvParams params)
  {

    // The sorted list is copied into a new TraceViewerEntries that keeps params.rootEntry. The
    // call may also change params.traceData and params.app.
    List<TraceViewerEntry> cmtvEntries = reallyFbsFilterCmtvEvents(params);
    TraceViewerEntries ret = new TraceViewerEntries(params.rootEntry, cmtvEntries);
    return ret;
  }

  /**
   * Merges the root event into the trace data, walks the app from its first root, and sorts and
   * time-offsets the result. It writes back into params: traceData gets a map if it had none, and
   * app is replaced when the walker removed processes.
   */
  private static List<TraceViewerEntry> reallyFbsFilterCmtvEvents(CmtvParams params)
  {

    Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceDataMap = params.traceData.get();
    if (traceDataMap == null)
    {
      traceDataMap = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
      params.traceData.set(traceDataMap);
    }

    Map<String, ArrayList<IEventNode>> tracePatternMap = new HashMap<String, ArrayList<IEventNode>>();
    ArrayList<IEventNode> traces = new ArrayList<IEventNode>();
    traces.add(params.rootEntry.getEvent());
    // The root entry's event becomes the only trace under its own pattern, so the walker can match
    // from it.
    tracePatternMap.put(params.rootEntry.getPattern(), traces);
    // put replaces any pattern map already stored under the root's metric source name map, so
    // other traces under that same key are dropped here.
    traceDataMap.put(params.rootEntry.getMetricSourceNameMap(), tracePatternMap);

    ArrayList<TraceViewerEntry> ret = new ArrayList<TraceViewerEntry>();

    CmtvWalker walker = new CmtvWalker(traceDataMap, params.app);
    Collection<? extends Process> roots = params.app.getAppContents().getRoots();
    if (roots.size() == 0)
    {
      // Without roots there is nothing to walk, so only the root entry is shown.
      ret.add(params.rootEntry);
    }
    else
    {
      // Only the first root returned by the collection's iterator is walked, even when the app has
      // several roots.
      ret.addAll(walker.startWalk(roots.iterator().next(), params.rootEntry));
      if (!walker.getProcessesRemovedFromApp().isEmpty())
      {
        // Collects one matching policy per removed process: pools by persistent key, placeholder
        // servers by process-on-machine policy. Processes of other types are only logged, so they
        // stay in the rebuilt application.
        Set<ModelElementMatchingPolicy<Process>> excludeThese = new HashSet<ModelElementMatchingPolicy<Process>>();
        for (Process p : walker.getProcessesRemovedFromApp())
        {
          if (p instanceof ProcessPool)
          {
            excludeThese.add(new ProcessPersistentKeyPolicy((ProcessPool) p));
          }
          else if (p instanceof PlaceholderServerProcess)
          {
            excludeThese.add(p.getProcessOnMachinePolicy());
          }
          else
          {
            Globals.Log.warn("Not excluding " + p + " from CMTV");
          }
        }

        ModelElementMatchingPolicy<Process> excludeThesePolicy = new OrOverSetPolicy<Process>(excludeThese);
        // The new Application keeps the old policy and model graph and adds an OR over the
        // exclusion set. Only the returned params carries it; the entries returned from this call
        // were built with the old app.
        params.app = new Application(params.app.getAppPolicy(), params.app.getModelGraph(), excludeThesePolicy);
      }
    }

    // Sort by depth, then timestamp:
    Collections.sort(ret, new Comparator<TraceViewerEntry>()
    {
      @Override
      public int compare(TraceViewerEntry e1, TraceViewerEntry e2)
      {
        // Lower depth sorts first. Subtraction is used, so depths are expected to stay small
        // enough not to overflow.
        if (e1.getDepth() != e2.getDepth())
        {
          return (e1.getDepth() - e2.getDepth());
        }
        // Entries whose events have a Timestamp sort before entries without one; two entries
        // without timestamps count as equal.
        if (e1.getEvent().containsKey("Timestamp") && !e2.getEvent().containsKey("Timestamp"))
        {
          return -1;
        }
        else if (!e1.getEvent().containsKey("Timestamp") && e2.getEvent().containsKey("Timestamp"))
        {
          return 1;
        }
        else if (!e1.getEvent().containsKey("Timestamp") && !e2.getEvent().containsKey("Timestamp"))
        {
          return 0;
        }

        // Both timestamps exist here and sort ascending, e.g. 1,000 before 1,200.
        if (e1.getEvent().getDateData("Timestamp") == e2.getEvent().getDateData("Timestamp"))
        {
          return 0;
        }
        else if (e1.getEvent().getDateData("Timestamp") > e2.getEvent().getDateData("Timestamp"))
        {
          return 1;
        }

        return -1;
      }
    });

    // Runs after sorting; it only adds data to events and does not change the order. The model
    // graph is the same whether or not app was rebuilt above.
    addTimestampOffsets(ret, params.app.getModelGraph(), params.msRootEndTime);

    Globals.Log.info("fbsFilterCmtvEvents() filtered down to " + ret.size() + " trace entries");
    return ret;
  }

  private static void addTimestampOffsets(Collection<TraceViewerEntry> ret, ModelGraph modelGraph, long msCollectorRootEndTime)
  {
    // Stamps each entry and each entry in its BFS match list, so matches shown under an entry
    // carry offsets too.
    for (TraceViewerEntry tvEntry : ret)
    {
      addTimestampOffset(modelGraph, msCollectorRootEndTime, tvEntry);
      for (TraceViewerEntry pvnEntry : tvEntry.getBfsMatches())
      {
        addTimestampOffset(modelGraph, msCollectorRootEndTime, pvnEntry);
      }
    }
  }

  private static void addTimestampOffset(ModelGraph modelGraph, long msCollectorRootEndTime, TraceViewerEntry tvEntry)
  {
    Map<String, String> mssn = tvEntry.getMetricSourceNameMap();
    String eventMachineId = mssn.get("Event Machine ID");
    Machine machine = modelGraph.getMachineByID(eventMachineId);
    // Entries whose event machine is not in the graph are left without a TimestampOffset.
    if (machine == null)
      return;
    Long clockDiff = machine.getClockDifferenceFromFFTimestamp(msCollectorRootEndTime);
    // An unknown clock difference counts as no offset
    addTimestampOffset(clockDiff != null ? clockDiff : 0, tvEntry.getEvent());
  }

  /**
   * Fills a CmtvParams for the root entry. The root request spans Timestamp to Timestamp plus
   * response time, shifted by the origin machine's clock skew. Trace queries then cover that span
   * widened by the slop time at each end. Example: Timestamp 10,000, ResponseTime 250, skew 30,
   * slop 50 gives end 10,250, a query window of 9,980 to 10,330, and msRootEndTime 10,330.
   */
  public static CmtvParams computeCmtv(TraceViewerEntry rootEntry, Machine originMachine, FactFinderFrame ffFrame, ModelGraph suggestedModelGraph,
      ClientProgress clientProgress) throws Exception
  {
    CmtvParams ret = new CmtvParams();

    Map<Map<String, String>, Map<UUID, TLongArrayList>> normalTraceData = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();
    Map<Map<String, String>, Map<UUID, TLongArrayList>> autoTraceData = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();

    // A missing response time gives a zero-length root span, so only the slop widens the query
    // window.
    Long rootResponseTime = getResponseTime(rootEntry.getEvent());
    // An unknown response time counts as zero
    long responseTime = rootResponseTime != null ? rootResponseTime : 0;
    // Assumes the root event has a Timestamp; getDateData is called without a containsKey check.
    long msFBSStartTime = rootEntry.getEvent().getDateData("Timestamp");
    long msFBSEndTime = msFBSStartTime + responseTime;

    // The trace policy is built against the origin machine's graph, which may differ from the
    // graph chosen below.
    ApplicationPolicy policy = buildTracePolicyFromTraceViewerEntry(rootEntry, originMachine.getModelGraph());

    Long originClockDiff = originMachine.getClockDifferenceFromCollectorTimestamp(msFBSEndTime);
    // An unknown clock difference counts as no offset
    long msOriginMachineClockSkew = originClockDiff != null ? originClockDiff : 0;

    final ModelGraph modelGraph;
    // A suggested graph is used as given. Otherwise a historical model is loaded, restricted to
    // the app defined by the policy and ending one Duration.ONE_MINUTE after the skewed root end.
    // Its start is set back by a model duration chosen for the response time.
    if (suggestedModelGraph != null)
    {
      modelGraph = suggestedModelGraph;
    }
    else
    {
      long msRootEndTime = msFBSEndTime + msOriginMachineClockSkew + Duration.ONE_MINUTE.getMS();
      long msTraceStartTime = msRootEndTime - Duration.getBestModelDuration(responseTime).getMS();
      HistoricalTime hTime = new HistoricalTime(msTraceStartTime, msRootEndTime);
      modelGraph = ffFrame.getHistoricalModel(hTime, /* isResponsive= */false, new SubmodelQuery.AppSubmodel(policy), clientProgress).getModelGraphOnly();
    }
    ret.app = new Application(policy, modelGraph);

    // Query window: the root request's time span, shifted by the origin machine's clock skew and
    // widened by the slop time on both sides.
    long startQueryTime = msFBSStartTime + msOriginMachineClockSkew - getSlopTime();
    long endQueryTime = msFBSEndTime + msOriginMachineClockSkew + getSlopTime();

    for (Machine afm : modelGraph.getAllMachines())
    {
      // Only machines to the right in the app are queried:
      if (!ret.app.getAppContents().isToTheRight(afm))
        continue;

      // putAll means that if two machines return the same metric source key, the later machine's
      // entry replaces the earlier one.
      normalTraceData.putAll(MultiTraceQuery.buildMultiTraceQueryInput(ret.app, afm, startQueryTime, endQueryTime,
          TraceTypes.FullTracesOnly));
      autoTraceData.putAll(MultiTraceQuery.buildMultiTraceQueryInput(ret.app, afm, startQueryTime, endQueryTime, TraceTypes.AutoTracesOnly));
    }

    // Each kind of trace is queried only when there is input for it; the other side is passed to
    // combineMultiTraceData as null. When both are empty, traceData stays unset and the count
    // logged below is zero.
    if (!normalTraceData.isEmpty() || !autoTraceData.isEmpty())
    {
      // Auto traces are queried over the model graph's time selection converted to historical
      // time, not over the computed query window.
      ret.traceData.set(MultiTraceQuery.combineMultiTraceData(normalTraceData.isEmpty() ? null : ffFrame.queryMultiTraces(normalTraceData, null),
          autoTraceData.isEmpty() ? null : ffFrame.queryAutoTraceMultiTraces(modelGraph.getTimeSelection().makeHistorical(), autoTraceData, null)));
    }

    // Same value as endQueryTime above: the root end is skewed and widened by slop once more.
    ret.msRootEndTime = msFBSEndTime + msOriginMachineClockSkew + TraceViewerUtils.getSlopTime();
    ret.initialMachineName = originMachine.getName();
    ret.rootEntry = rootEntry;

    // Counts every trace event across all metric sources and patterns; it is used only for the log
    // line.
    int count = 0;
    Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceDataMap = ret.traceData.get();
    if (traceDataMap != null)
    {
      for (Map<String, String> clientServerMap : traceDataMap.keySet())
      {
        for (String pattern : traceDataMap.get(clientServerMap).keySet())
        {
          count += traceDataMap.get(clientServerMap).get(pattern).size();
        }
      }
    }
    Globals.Log.info("computeCmtv() found " + count + " possible traces on server");

    return ret;
  }

  /**
   * Uses the PVN parent's metric source map, pattern and protocol when the entry has a parent, and
   * the entry itself otherwise. The returned TraceApplicationPolicy still carries the given
   * entry's own event.
   */
  public static ApplicationPolicy buildTracePolicyFromTraceViewerEntry(TraceViewerEntry tvEntry, ModelGraph modelGraph) throws IOException
  {
    TraceViewerEntry parentEntry = tvEntry.getPvnParent();

    TraceViewerEntry effectiveEntry = parentEntry == null ? tvEntry : parentEntry;

    Map<String, String> metricSourceNameMap = effectiveEntry.getMetricSourceNameMap();

    // Requires the map to hold a deserializable "CMTV Process Policy"; getMetricSourceNameSet adds
    // that key only when serialization succeeds.
    ProcessOnMachinePolicy effectivePolicy = getPolicyFromMetricSourceNameMap(metricSourceNameMap);

    // The exact request policy pairs the pattern with an id computed from it by
    // NumberUtils.debug_getMd5BasedRequestId.
    RequestPatternMatchingPolicy requestIdPolicy = RequestPatternMatchingPolicy.createExact(NumberUtils.debug_getMd5BasedRequestId(effectiveEntry.getPattern()),
        effectiveEntry.getPattern());

    Protocol protocol = Protocol.get(effectiveEntry.getProtocol());

    ARequestMetricFieldsFinder finder;
    // The presence of "Client Process" marks a client-side source, the same test as isSentEvent;
    // otherwise the request is matched as server-side.
    if (metricSourceNameMap.containsKey("Client Process"))
    {
      finder = new ClientRequestMetricFieldsFinder(effectivePolicy,
      /* protocol= */protocol, /* policy= */requestIdPolicy, null, ARequestMetricFieldsFinder.AggregationType.Individual);
    }
    else
    {
      finder = new ServerRequestMetricFieldsFinder(effectivePolicy,
      /* protocol= */protocol, null, /* policy= */requestIdPolicy, null, ARequestMetricFieldsFinder.AggregationType.Individual);
    }

    // Without matching requests the root policy is a NoTransactionsTraceExplorerRootPolicy
    TransactionApplicationRootPolicy rootPolicy;
    // The root policy type depends on whether the given graph currently holds any matching
    // individual request metric.
    Collection<? extends IRequestMetric> requests = finder.findMetrics(modelGraph);
    if (requests.isEmpty())
    {
      rootPolicy = new NoTransactionsTraceExplorerRootPolicy(finder);
    }
    else
    {
      rootPolicy = new TransactionApplicationRootPolicy(finder);
    }

    TraceApplicationPolicy ret = new TraceApplicationPolicy(rootPolicy, tvEntry.getEvent(), metricSourceNameMap);
    return ret;
  }

  /**
   * Stamps every event in the trace data with its event machine's clock offset, measured at the
   * right edge of the graph's time selection. Sources whose machine is not found are skipped, so
   * their events get no TimestampOffset.
   */
  public static void addTimestampOffsets(Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData, ModelGraph modelGraph)
  {
    long msTSRelativeTime = modelGraph.getTimeSelection().getRightTime();
    for (Map<String, String> mssn : traceData.keySet())
    {
      String eventMachineId = mssn.get("Event Machine ID");
      Machine machine = modelGraph.getMachineByID(eventMachineId);
      if (machine == null)
        continue;
      Long clockDiff = machine.getClockDifferenceFromFFTimestamp(msTSRelativeTime);
      // An unknown clock difference counts as no offset
      long msOffset = clockDiff != null ? clockDiff : 0;
      for (String patternKey : traceData.get(mssn).keySet())
      {
        ArrayList<IEventNode> trace = traceData.get(mssn).get(patternKey);
        // Walks backwards, but each event is stamped on its own, so the order does not affect the
        // result.
        for (int i = trace.size() - 1; i >= 0; i--)
        {
          IEventNode en = trace.get(i);
          addTimestampOffset(msOffset, en);
        }
      }
    }
  }

  /**
   * Writes the offset onto the event and its direct children only; deeper descendants are not
   * stamped. Each node must be an EventNode, or the cast throws ClassCastException.
   */
  private static void addTimestampOffset(long msOffset, IEventNode en)
  {
    ((EventNode) en).addLongData("TimestampOffset", msOffset);
    for (IEventNode kid : ((EventNode) en).getKids())
    {
      ((EventNode) kid).addLongData("TimestampOffset", msOffset);
    }
  }

  /**
   * Returns Response Time if present, null otherwise
   */
  public static Long getResponseTime(IEventNode en)
  {
    if (en.containsKey("ResponseTime"))
    {
      // ResponseTime is read as an int and widened, and it takes precedence over TotalResponseTime
      // when both keys exist.
      return new Long(en.getIntData("ResponseTime"));
    }
    else if (en.containsKey("TotalResponseTime"))
    {
      return en.getOptionalLongData("TotalResponseTime");
    }
    return null;
  }

  /**
   * @return the slop time added to both ends of a trace query window, read from the
   * {@link #TimeSyncBuffer} config setting (default 50)
   */
  public static long getSlopTime()
  {
    return SLOP_TIME;
  }

  public static final String TimeSyncBuffer = "zenlavio.factfinder.timeSyncBuffer";
  /**
   * Read once when the class loads; a config change after that does not alter the slop time.
   */
  public static final long SLOP_TIME = Globals.getConfigInt(TimeSyncBuffer, /* defaultInt= */50);
  public final static String CmtvDemoDataFile = "CmtvDemoData.xml";

  /**
   * Builds the map of fields that identify the given metric source, including its serialized
   * process policy.
   */
  public static Map<String, String> getMetricSourceNameSet(MetricSource src, Protocol protocol)
  {
    Map<String, String> ret = new HashMap<String, String>();
    ret.put("Protocol", protocol.getRawProtocolName());

    ProcessOnMachinePolicy policy;
    // Three source kinds are handled. For each, "Event Machine ID" names the machine whose clock
    // offsets the events, and the policy identifies the process the trace belongs to. Any other
    // type throws IllegalStateException.
    if (src instanceof ProcessPool)
    {
      ProcessPool pool = (ProcessPool) src;

      ret.put("Server Process", src.getName());
      ret.put("Server Machine", src.getMachine().getName());
      ret.put("Event Machine ID", src.getMachine().getMachineID());
      // Pool sources match by persistent key on the pool's own machine.
      policy = new ProcessOnMachinePolicy(new ProcessPersistentKeyPolicy(pool), src.getMachine().createMachineMatchingPolicy());
    }
    else if (src instanceof ClientCreatedLink)
    {
      ClientCreatedLink ccl = (ClientCreatedLink) src;

      Machine clientMachine = ccl.getClientMachine();
      Process client = ccl.getClient();
      BoundPort targetPort = ccl.getBoundPort();

      // For links, the client machine records the events, while the policy targets the server
      // side.
      ret.put("Client Process", client.getName());
      ret.put("Client Machine", clientMachine.getName());
      // "Server Process" is set only when the bound port has an effective process, so readers
      // cannot rely on the key.
      if (targetPort.getEffectiveProcess() != null)
      {
        ret.put("Server Process", targetPort.getEffectiveProcess().getName());
      }
      ret.put("Server Machine", ccl.getServerMachine().getName());
      ret.put("Event Machine ID", clientMachine.getMachineID());
      ret.put("Server Port", targetPort.getIpPort().toStringWithPortUnlessWildcard());
      // The client is cast to ProcessPool, so a link whose client is another kind of Process would
      // throw ClassCastException.
      ret.put("Client Process Policy", IOUtils.serializeToStringNoThrow(new ProcessPersistentKeyPolicy((ProcessPool) client)));

      // Link policies match the bound port's identity on the server machine rather than a process
      // key.
      policy = new ProcessOnMachinePolicy(
          new BoundPortIdentityPolicy(targetPort), ccl.getServerMachine().createMachineMatchingPolicy());
    }
    else if (src instanceof ProcessPoolIpPort)
    {
      ProcessPoolIpPort idp = (ProcessPoolIpPort) src;
      ret.put("Server Process", idp.getProcessPool().getName());
      ret.put("Server Machine", idp.getMachine().getName());
      ret.put("Server Port", idp.getIpPort().toStringWithPortUnlessWildcard());
      ret.put("Event Machine ID", idp.getMachine().getMachineID());

      ProcessPool pp = idp.getProcessPool();
      // The port is recorded in the map but not in the policy, which matches by the pool's
      // persistent key and the source's machine.
      policy = new ProcessOnMachinePolicy(new ProcessPersistentKeyPolicy(pp), src.getMachine().createMachineMatchingPolicy());
    }
    else
    {
      throw new IllegalStateException("Unexpected type: " + src.getClass());
    }

    String serializedPolicy = IOUtils.serializeToStringNoThrow(policy);
    // When serialization fails the key is omitted, and getPolicyFromMetricSourceNameMap cannot
    // then rebuild a policy from this map.
    if (serializedPolicy != null)
      ret.put("CMTV Process Policy", serializedPolicy);

    return ret;
  }

  public static ProcessOnMachinePolicy getPolicyFromMetricSourceNameMap(Map<String, String> metricSourceNameMap) throws IOException
  {
    // Assumes the serialized value is a ProcessOnMachinePolicy; any other type fails the cast.
    ProcessOnMachinePolicy effectivePolicy = (ProcessOnMachinePolicy) IOUtils.deserializeFromString(/* textRep= */metricSourceNameMap.get("CMTV Process Policy"));
    return effectivePolicy;
  }

  public static boolean isSentEvent(Map<String, String> metricSourceNameMap)
  {
    // A source map is treated as the sending side exactly when it names a client process, as link
    // sources do.
    return metricSourceNameMap.containsKey("Client Process");
  }
}
