/*
 * Keeps one raw metric per request id for a single owner and protocol, plus a parent metric that
 * the constructor creates. It also records which trace events mentioned which request ids.
 * getMetric creates a request metric the first time an id is seen and registers that id with the
 * model filter. tick and stasis advance the metrics, drop those with no nonzero total response
 * count, and age out trace event ids and request-id timestamps older than the selected time width.
 * Trace events are grouped by a session UUID read from the owner's machine, in maps and timestamp
 * tables that stay null until their first add. Identifying information is written as version,
 * owner type, owner info and raw protocol name, and the static finder reads it back in that order.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.util.EventIdHolder;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.iterator.TLongLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public abstract class RequestMetricManager<T extends RawDataPointField> implements BlueSerializable, MetricSource {
  public static final long serialVersionUID = 3618943080926238614L;

  /**
   * Keyed by request id. getMetric adds entries, and pruning in tick and stasis removes them, so
   * an id can come and go many times.
   */
  private final TLongObjectHashMap<IRequestMetric<T>> id2metric = new TLongObjectHashMap<IRequestMetric<T>>(1);

  /**
   * Supplies the model graph, machine, name and association answers that many MetricSource methods
   * delegate to.
   */
  protected final MetricSource                        owner;

  /**
   * Session UUID to the event ids recorded under it, each with its local event time; null until
   * the first addFullTraceSessionData that finds a trace session id.
   */
  private Map<UUID, EventIdHolder>                    traceSession2eventIds;
  private Map<UUID, EventIdHolder>                    agentSession2autoTraceEventIds;

  /**
   * Request id to the local event time of the most recent add that listed it. Fade-out drops ids
   * whose time falls more than one time width behind.
   */
  private TLongLongHashMap                            rid2LastAutoTraceDataTime;
  private TLongLongHashMap                            rid2LastFullSessionDataTime;

  private final Protocol                              protocol;

  private final IRawMetric<T>                         parentMetric;

  /**
   * Set by awaitMetrics and cleared by gotMetrics or checkAwaitingMetrics; if it is still set when
   * checkAwaitingMetrics runs, zero data points may be inserted.
   */
  private boolean                                     awaitingMetrics = false;

  public RequestMetricManager(MetricSource owner, Protocol protocol) {
    this.owner = owner;
    this.protocol = protocol;

    // getFieldTranslator is an abstract call made during super construction, so a subclass
    // override runs before the subclass's own fields are initialised and must not depend on them.
    this.parentMetric = getModelGraph().getMetricFactory().createRawMetric(getFieldTranslator(), this);
  }

  abstract public RequestMetricType getRequestMetricType();

  abstract public RequestOwnerType getOwnerType();
  
  abstract public com.zenlavio.factfinder.model.Process getOwningProcess();

  abstract public MetricSource getOwner();

  abstract protected String getTextForGetName();

  abstract protected FieldTranslator<T> getFieldTranslator();

  public Protocol getProtocol() {
    return protocol;
  }

  /**
   * Looking up an unknown id has side effects: it creates a metric, stores it and registers the id
   * with the model filter. Use hasMetricForRequestId to test without creating anything.
   */
  public IRequestMetric<T> getMetric(long requestId) {
    IRequestMetric<T> result = id2metric.get(requestId);

    if (result == null) {
      result = getModelGraph().getMetricFactory().createRequestMetric(getFieldTranslator(), this, requestId);
      id2metric.put(requestId, result);

      getModelGraph().getModelFilter().addRequestMetric(owner, requestId);
    }

    return result;
  }

  public boolean hasMetricForRequestId(long requestId) {
    return id2metric.containsKey(requestId);
  }

  public boolean hasMetricForAnyRequestId(TLongHashSet requestIds) {
    // Trove forEach stops and returns false at the first id that has a metric. Negating that gives
    // "any id has a metric". For {5, 7} with only 7 present, the procedure returns true for 5 and
    // false for 7, so forEach returns false and this returns true. An empty set gives false.
    return !requestIds.forEach(new TLongProcedure() {
      @Override
      public boolean execute(long rid) {
        return !hasMetricForRequestId(rid);
      }
    });
  }

  public IRawMetric<T> getParentMetric() {
    return this.parentMetric;
  }

  @Override
  public MetricField getMetricField(MetricDisplayInformation displayInformation) { // Every Alert MetricSource must implement this since it makes MetricFields
    // Builds a new ArtMetric over the parent metric on each call, so every MetricField gets its
    // own wrapper.
    final ArtMetric artMetric = new ArtMetric(parentMetric);
    return new MetricField<ArtMetric>(artMetric, displayInformation);
  }

  public void tick(final long tickTime, T fieldToCalculate) {
    // The parent metric ticks first. On a pruning tick, each request metric is ticked before the
    // removal check, so the check sees data up to tickTime.
    parentMetric.tick(tickTime);

    if (shouldRemoveMetricsOnTick(tickTime)) {
      // Iterate directly so metrics without data can be removed while ticking.
      TLongObjectIterator<IRequestMetric<T>> iterator = id2metric.iterator();

      while (iterator.hasNext()) {
        iterator.advance();
        IRequestMetric<T> iRequestMetric = iterator.value();
        iRequestMetric.tick(tickTime);
        if (shouldRemoveMetric(iRequestMetric)) {
          iterator.remove();
        }
      }

      // Traces fade out only on pruning ticks, measured from tickTime and without compaction.
      fadeOutTraces(tickTime, false);
    } else {
      id2metric.forEachValue(new TObjectProcedure<IRequestMetric<T>>() {
        @Override
        public boolean execute(IRequestMetric<T> metric) {
          metric.tick(tickTime);
          return true;
        }
      });
    }
  }
  
  private boolean shouldRemoveMetricsOnTick(long tickTime) {
    // tickTime / PERIOD gives a period index, and the modulo keeps only the first period of each
    // minute. For example, if PERIODS_PER_MINUTE were 6, period indices 0, 6 and 12 would prune
    // and 1 through 5 would not. Pruning also requires a live graph.
    return getModelGraph().isLive() && tickTime/MetricUtils.PERIOD % MetricUtils.PERIODS_PER_MINUTE == 0;
  }

  private boolean shouldRemoveMetric(IRequestMetric<T> metric) {
    // A removed metric is recreated and re-registered by getMetric if its request id appears
    // again.
    return !metric.hasNonZeroData(MetricDisplayInformation.MetricType.TotalResponseCount);
  }

  public void awaitMetrics() {
    this.awaitingMetrics = true;
  }

  public void gotMetrics() {
    this.awaitingMetrics = false;
  }

  public void checkAwaitingMetrics(long fromTime, long toTime, final long localEventTime) {
    // The flag is cleared before the check, so a second call without another awaitMetrics inserts
    // nothing. Zeroes also depend on the graph's shouldInsertRequestMetricZeroes setting.
    final boolean oldAwaitingMetrics = awaitingMetrics;
    awaitingMetrics = false;
    if (getModelGraph().shouldInsertRequestMetricZeroes() && oldAwaitingMetrics) {
      insertZeroes(fromTime, toTime, localEventTime);
    }
  }

  private void insertZeroes(long fromTime, long toTime, final long localEventTime) {
    // One zero data point spanning fromTime to toTime is shared by every metric. The parent
    // receives it only if it already has data, while each request metric receives it
    // unconditionally.
    final EventNode zeroEventNode = MetricUtils.makeZeroesDataPoint(fromTime, toTime);
    if (getParentMetric().hasData()) {
      getParentMetric().addDataPoint(zeroEventNode, localEventTime);
    }
    forEachMetric(new TLongObjectProcedure<IRequestMetric<T>>() {
      @Override
      public boolean execute(long rid, IRequestMetric<T> metric) {
        metric.addDataPoint(zeroEventNode, localEventTime);
        return true;
      }
    });
  }

  public void addParentMetricDataPoint(IEventNode newData, long localEventTime) {
    parentMetric.addDataPoint(newData, localEventTime);
  }

  /**
   * Unlike tick, this prunes every request metric on each call, whether or not the graph is live.
   * It then compacts the map and fades traces relative to the right edge of the time selection,
   * with compaction.
   */
  public void stasis() {
    parentMetric.stasis();

    TLongObjectIterator<IRequestMetric<T>> iterator = id2metric.iterator();

    while (iterator.hasNext()) {
      iterator.advance();
      IRequestMetric<T> iRequestMetric = iterator.value();
      iRequestMetric.stasis();
      if (shouldRemoveMetric(iRequestMetric)) {
        iterator.remove();
      }
    }
    
    // Releases the capacity left behind by the removals above.
    id2metric.compact();
    
    fadeOutTraces(getModelGraph().getTimeSelection().getRightTime(), true);
  }

  public int getNumMetrics() {
    return id2metric.size();
  }

  /**
   * Sums event counts across all agent sessions; returns 0 when no auto trace data was ever added.
   */
  public int getNumAutoTraceEvents() {
    if (agentSession2autoTraceEventIds == null) {
      return 0;
    }
    int result = 0;
    for (Map.Entry<UUID, EventIdHolder> entry : agentSession2autoTraceEventIds.entrySet()) {
      result += entry.getValue().size();
    }
    return result;
  }

  /**
   * Returns false if the procedure stopped the iteration early by returning false.
   */
  public boolean forEachMetric(TLongObjectProcedure<IRequestMetric<T>> procedure) {
    return id2metric.forEachEntry(procedure);
  }

  public void addFullTraceSessionData(final long eventId, TLongHashSet requestIds, final long localEventTime) {
    // Without a trace session id on the owner's machine, the event and its request ids are dropped
    // entirely.
    final UUID traceSessionId = owner.getMachine().getTraceSessionId();
    if (traceSessionId == null) {
      return;
    }

    if (traceSession2eventIds == null) {
      traceSession2eventIds = new HashMap<UUID, EventIdHolder>(1);
    }

    EventIdHolder holder = traceSession2eventIds.get(traceSessionId);

    if (holder == null) {
      holder = new EventIdHolder();
      traceSession2eventIds.put(traceSessionId, holder);
    }
    holder.add(eventId, localEventTime);

    if (rid2LastFullSessionDataTime == null) {
      rid2LastFullSessionDataTime = new TLongLongHashMap(1);
    }
    // Each listed request id gets localEventTime even if a later time was stored before, because
    // put overwrites.
    requestIds.forEach(new TLongProcedure() {
      @Override
      public boolean execute(long requestId) {
        rid2LastFullSessionDataTime.put(requestId, localEventTime);
        return true;
      }
    });
  }

  /**
   * Ages out both session maps and both request-id time tables against the same newestTimeToKeep.
   */
  private void fadeOutTraces(long newestTimeToKeep, boolean compact) {
    fadeOutTraces(traceSession2eventIds, newestTimeToKeep, compact);
    fadeOutTraces(agentSession2autoTraceEventIds, newestTimeToKeep, compact);
    fadeOutRequestIds(rid2LastAutoTraceDataTime, newestTimeToKeep);
    fadeOutRequestIds(rid2LastFullSessionDataTime, newestTimeToKeep);
  }

  private void fadeOutTraces(Map<UUID, EventIdHolder> map, long newestTimeToKeep, boolean compact) {
    if (map == null) {
      return;
    }
    Iterator<Map.Entry<UUID, EventIdHolder>> iterator = map.entrySet().iterator();

    // Read once per map; removeOld receives both the newest time and this width.
    long timeWidth = getModelGraph().getTimeSelection().getTimeWidth();

    while (iterator.hasNext()) {
      Map.Entry<UUID, EventIdHolder> entry = iterator.next();
      entry.getValue().removeOld(newestTimeToKeep, timeWidth);
      // Sessions left empty are removed, so hasFullTraceSessionData and hasAutoTraceData turn
      // false once every event has faded out.
      if (entry.getValue().isEmpty()) {
        iterator.remove();
      } else if (compact) {
        entry.getValue().compact();
      }
    }
  }

  private void fadeOutRequestIds(TLongLongHashMap rid2RecentDataTime, long newestTimeToKeep) {
    if (rid2RecentDataTime == null) {
      return;
    }
    TLongLongIterator iterator = rid2RecentDataTime.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      // An entry is dropped only when it is strictly more than one time width behind. With width
      // 60000 and newest 200000, a time of 130000 (diff 70000) is removed and 140000 (diff 60000)
      // is kept.
      if ((newestTimeToKeep - iterator.value()) > getModelGraph().getTimeSelection().getTimeWidth()) {
        iterator.remove();
      }
    }
  }

  public Map<UUID, TLongArrayList> getFullTraceSessionEventIds() {
    return getTraceSessionEventIds(traceSession2eventIds);
  }

  public Map<UUID, TLongArrayList> getAutoTraceSessionEventIds() {
    return getTraceSessionEventIds(agentSession2autoTraceEventIds);
  }

  /**
   * Builds a fresh map of per-session event id lists on every call; a map that was never created
   * yields an empty map.
   */
  private static Map<UUID, TLongArrayList> getTraceSessionEventIds(Map<UUID, EventIdHolder> source) {
    if (source == null) {
      return Collections.emptyMap();
    }
    Map<UUID, TLongArrayList> result = new HashMap<UUID, TLongArrayList>(source.size());
    for (Map.Entry<UUID, EventIdHolder> entry : source.entrySet()) {
      result.put(entry.getKey(), entry.getValue().getEventIdsAsList());
    }
    return result;
  }

  public Map<UUID, EventIdHolder> getFullTraceSessionEventIdHolder() {
    // A null map means nothing was ever recorded, so an empty map is returned instead of null.
    if (traceSession2eventIds == null) {
      return Collections.emptyMap();
    }
    return BlueCollections.unmodifiableMap(traceSession2eventIds);
  }

  public Map<UUID, EventIdHolder> getAutoTraceSessionEventIdHolder() {
    if (agentSession2autoTraceEventIds == null) {
      return Collections.emptyMap();
    }
    return BlueCollections.unmodifiableMap(agentSession2autoTraceEventIds);
  }

  public boolean hasFullTraceSessionData() {
    return (traceSession2eventIds != null) && !traceSession2eventIds.isEmpty();
  }

  public boolean hasAutoTraceData() {
    return (agentSession2autoTraceEventIds != null) && !agentSession2autoTraceEventIds.isEmpty();
  }

  public boolean hasAnyKindOfTraceData() {
    return hasFullTraceSessionData() || hasAutoTraceData();
  }

  public boolean hasAutoTraceDataFor(long requestId) {
    // Ids leave this table when they fade out, so the answer covers only recent trace data.
    return (rid2LastAutoTraceDataTime != null) && rid2LastAutoTraceDataTime.containsKey(requestId);
  }

  public boolean hasFullSessionTraceDataFor(long requestId) {
    return (rid2LastFullSessionDataTime != null) && rid2LastFullSessionDataTime.containsKey(requestId);
  }

  public boolean hasAnyKindOfTraceDataFor(long requestId) {
    return hasFullSessionTraceDataFor(requestId) || hasAutoTraceDataFor(requestId);
  }

  public void addAutoTraceData(final long eventId, TLongHashSet requestIds, final long localEventTime) {
    // Auto trace data is grouped by the machine's agent session id, while full trace data uses the
    // trace session id. A null id drops the event.
    final UUID agentSessionId = owner.getMachine().getAgentSessionId();
    if (agentSessionId == null) {
      return;
    }

    if (agentSession2autoTraceEventIds == null) {
      agentSession2autoTraceEventIds = new HashMap<UUID, EventIdHolder>(1);
    }
    EventIdHolder holder = agentSession2autoTraceEventIds.get(agentSessionId);

    if (holder == null) {
      holder = new EventIdHolder();
      agentSession2autoTraceEventIds.put(agentSessionId, holder);
    }
    holder.add(eventId, localEventTime);

    if (rid2LastAutoTraceDataTime == null) {
      rid2LastAutoTraceDataTime = new TLongLongHashMap(1);
    }
    requestIds.forEach(new TLongProcedure() {
      @Override
      public boolean execute(long rid) {
        rid2LastAutoTraceDataTime.put(rid, localEventTime);
        return true;
      }
    });
  }

  /*
   * The following methods are overridden from MetricSource.
   */

  @Override
  public MetricFieldsFinder getMetricsFinder() {
    return null;
  }

  @Override
  public MetricDisplayInformation[] getPossibleAlertFields() {
    return null;
  }
  
  @Override
  public String getName() {
    // Concatenates without separators, so subclass text such as " served by " supplies the
    // spacing: "<label> served by <owner name>".
    return protocol.getLabel() + getTextForGetName() + owner.getName();
  }

  @Override
  public Map<ContextName, String> getNameTuples() {
    // Writes Type and Protocol into the map returned by the owner, replacing any values the owner
    // put under those keys.
    Map<ContextName, String> nameTuples = this.owner.getNameTuples();
    nameTuples.put(ContextName.Type, getRequestMetricType().getTypeNameIndividual().getName());
    nameTuples.put(ContextName.Protocol, protocol.getLabel());
    return nameTuples;
  }

  @Override
  public Machine getMachine() {
    // Comes from the owning process, whereas the trace methods read session ids from
    // owner.getMachine().
    return getOwningProcess().getMachine();
  }

  @Override
  public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
    return Collections.singleton(getMachine());
  }

  @Override
  public ModelGraph getModelGraph() {
    return owner.getModelGraph();
  }

  @Override
  public boolean isAssociatedWithApp(Application application) {
    return owner.isAssociatedWithApp(application);
  }

  @Override
  public boolean isAssociatedWithAppRightward(Application application) {
    return owner.isAssociatedWithAppRightward(application);
  }

  @Override
  public boolean isAssociatedForMap(ModelElement modelElement) {
    return owner.isAssociatedForMap(modelElement);
  }

  @Override
  public boolean isAssociatedForTable(ModelElement modelElement) {
    return owner.isAssociatedForTable(modelElement);
  }

  @Override
  public boolean isRemoved() {
    // Delegates through the abstract getOwner() rather than the owner field.
    return getOwner().isRemoved();
  }

  /**
   * equals and hashCode are final identity comparisons, so subclasses cannot make two managers
   * compare equal.
   */
  @Override
  public final boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  /*
   * Below this line, overrides from BlueSerializable.
   */

  private static final int IdentifyingInformationVersion = 2;

  @Override
  public void encodeIdentifyingInformation(DataOutputStream outputStream) throws IOException {
    // The static findByIdentifyingInformation reads these four items back in exactly this order.
    outputStream.writeInt(IdentifyingInformationVersion);

    outputStream.writeUTF(getOwnerType().toString());

    owner.encodeIdentifyingInformation(outputStream);

    outputStream.writeUTF(protocol.getRawProtocolName());
  }

  @Override
  public RequestMetricManager findByIdentifyingInformation(DataInputStream inputStream) throws IOException {
    // This overload assumes the RequestMetricType based on the subclass of RequestMetricManager, but it can't do this directly 
    // since calls to instance methods from static methods aren't allowed.
    return RequestMetricManager.findByIdentifyingInformation(getModelGraph(), inputStream, getRequestMetricType());
  }

  /**
   * Version 1 streams carry no owner type string, so the type is derived from requestMetricType.
   * Any version other than 1 or 2 throws IdentifyingInformationVersionException.
   */
  public static RequestMetricManager findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream inputStream, RequestMetricType requestMetricType) throws IOException {
    RequestOwnerType ownerType;
    int version = inputStream.readInt();
    if (version == 1) {
      // Version 1 only contained client and server process managers, so have RequestMetricType based on whether the RequestMetricManager was client or server.
      ownerType = (requestMetricType == RequestMetricType.Client) ? RequestOwnerType.ClientLink: RequestOwnerType.ServerProcess;
    } else if(version == IdentifyingInformationVersion) {
      // valueOf throws IllegalArgumentException if the stored name matches no RequestOwnerType
      // constant.
      ownerType = RequestOwnerType.valueOf(inputStream.readUTF());
    } else {
      throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for RequestMetricManager: "+version);
    }

    // Each case first reads the owner's identifying information and then the protocol name,
    // matching the write order. A lookup that finds no manager throws IOException naming the owner
    // and protocol.
    switch(ownerType) {
      case ClientLink: {
        ClientCreatedLink link = ClientCreatedLink.findByIdentifyingInformation(modelGraph, inputStream);
        Protocol protocol = Protocol.get(inputStream.readUTF());
        RequestMetricManager result = link.findRequestMetricManager(protocol);
        if (result == null) {
          throw new IOException("Failed to locate ClientRequestMetricManager: "+link.getName()+" "+protocol);
        }
        return result;
      }
      case ServerProcess: {
        ProcessPool processPool = ProcessPool.findByIdentifyingInformation(modelGraph, inputStream);
        Protocol protocol = Protocol.get(inputStream.readUTF());
        RequestMetricManager result = processPool.getPidOnlyRequestMetricManager(protocol, false);
        if (result == null) {
          throw new IOException("Failed to locate PidOnlyRequestMetricManager: "+processPool.getName()+" on "+processPool.getMachine().getName()+" "+protocol);
        }
        return result;
      }
      case ServerIpPort: {
        ProcessPoolIpPort processPoolIpPort = ProcessPoolIpPort.findByIdentifyingInformation(modelGraph, inputStream);
        Protocol protocol = Protocol.get(inputStream.readUTF());
        RequestMetricManager result = processPoolIpPort.getRequestMetricManager(protocol, false);
        if (result == null) {
          throw new IOException("Failed to locate ProcessIpPortRequestMetricManager: "+processPoolIpPort.getName()+" on "+processPoolIpPort.getMachine().getName()+" "+protocol);
        }
        return result;
      }
      default: { 
        throw new IllegalStateException("Unexpected RequestOwnerType: "+ownerType);
      }
    }
  }

  public void addAllUsedRequestIds(TLongHashSet usedRequestIds) {
    // Adds into the caller's set the ids that have a live metric, plus ids still listed in either
    // trace-time table.
    usedRequestIds.addAll(id2metric.keySet());
    if (rid2LastAutoTraceDataTime != null) {
      usedRequestIds.addAll(rid2LastAutoTraceDataTime.keySet());
    }
    if (rid2LastFullSessionDataTime != null) {
      usedRequestIds.addAll(rid2LastFullSessionDataTime.keySet());
    }
  }

}
