/*
 * Walks the EmittingModelGraph once per export interval and queues one MetricEmitData for each
 * metric that has data and is not excluded by a filter. A sentinel follows the metrics to mark the
 * end of the walk. considerExport is fed tick times: the first tick fixes the next interval
 * boundary, and a later tick triggers emitAll once it passes that boundary plus one minute. The
 * walk runs between endBatch and startBatch calls on the model filter. When the bounded queue is
 * full, all pending items are cleared. The static counters are shared with ExportStatsPrinter,
 * while walkTimeInMillis and the per-walk counters are plain fields updated without
 * synchronization.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.Metric;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DateUtils;

import gnu.trove.procedure.TLongObjectProcedure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ModelExporter {

  private static final Logger ExportLogger = Logger.getLogger("ExportLogger");

  private static final SimpleDateFormat StatsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Static and atomic because ExportStatsPrinter reads and resets them from its timer thread.
   */
  private static final AtomicInteger numEnqueuedMetrics = new AtomicInteger();
  private static final AtomicInteger numQueueClears = new AtomicInteger();

  private final EmittingModelGraph modelGraph;
  private final BlockingQueue<MetricEmitData> queue;

  private final List<IFilter> exportFilters;
  private final long granularityInMillis;
  /**
   * Zero means no tick has been seen yet; afterwards it holds the timestamp of the walk to be
   * emitted next.
   */
  private long walkTimeInMillis;

  /**
   * Per-walk counts, logged and reset at the end of each emitAll.
   */
  private int numMetrics;
  private int numMetricsWithMetricBuffer;
  private int numMetricsWithData;
  private int numMetricsPassingAllFilters;

  public ModelExporter(EmittingModelGraph modelGraph, BlockingQueue<MetricEmitData> queue,
      int granularityInMinutes, List<IFilter> exportFilters) {
    this.modelGraph = modelGraph;
    this.queue = queue;
    this.exportFilters = exportFilters;
    // For example, 5 minutes gives 300000.
    this.granularityInMillis = granularityInMinutes * DateUtils.OneMinuteInMillis;
  }

  public EmittingModelGraph getModelGraph() {
    return modelGraph;
  }

  public void considerExport(long tickTime) {
    // Only first tick time and later update walkTime
    if (walkTimeInMillis == 0) {

      // Round up to next granularity. Wait until we have a tick within the last '1' interval.
      // E.g., for 5 minutes granularity, insert into 12:05 if first tick is 12:03
      // E.g., for 10 minutes granularity, insert into 12:10 if first tick is 12:05
      walkTimeInMillis = ((tickTime / granularityInMillis) + 1) * granularityInMillis;
      return;
    }

    // Actual emitting occurs every 'granularityInMinutes'.
    // GENERALIZE HARDCODED 1 MINUTE
    if (tickTime <= (walkTimeInMillis + DateUtils.OneMinuteInMillis))
      // Example: granularity: 10 minutes, walkTime (SQL timestamp): 12:20, sqlInterval: 1 minute
      // lower limit for 'else': 12:21
      return;

    try {
      // startBatch and the walkTime advance sit in finally, so batching resumes and the interval
      // moves on even if emitAll throws; that walk is not retried.
      modelGraph.getModelFilter().endBatch();
      emitAll();
    } finally {
      modelGraph.getModelFilter().startBatch();
      walkTimeInMillis += granularityInMillis;
    }
  }

  private void emitAll() {
    Globals.Log.info("ModelExporter starting export for "
        + StatsDateFormat.format(new Date(walkTimeInMillis)));

    long startTime = System.currentTimeMillis();
    // Host metrics are emitted for every host; per-machine metrics other than the VM metric depend
    // on the agent check below.
    for (HostSystem hostSystem : modelGraph.getHostSystemMap().values()) {
      emitIfData(hostSystem.getResourceMetric());
    }
    for (Machine machine : modelGraph.getAllMachines()) {
      emitIfData(machine.getVmMetric());

      // only emit the remaining metrics if the agent has been full volume in recent memory
      if (machine.hasAgentBeenFullVolumeInRecentMemory()) {
        emitIfData(machine.getMachineResourceMetric());
        for (StorageResource storageResource : machine.getStorageResources()) {
          emitIfData(storageResource.getStorageMetric());
        }
        for (ProcessPool pool : machine.getAllProcessPools()) {
          emitIfData(pool.getProcessResourceMetric());
          GenericMetricStore genericMetricStore = pool.findGenericMetricStore();
          if (genericMetricStore != null) {
            for (GenericMetric genericMetric : genericMetricStore.getAllMetrics()) {
              emitIfData(genericMetric.getMetric());
            }
          }
          for (ProcessPoolIpPort ppIpPort : pool.getProcessPoolIpPorts()) {
            // Warning: findRawServerResponseMetric() can be null
            emitIfData(ppIpPort.findRawServerResponseMetric());
          }
          for (RequestMetricManager rmm : pool.getAllServerRequestMetricManagers()) {
            emitRequestMetrics(rmm);
          }
          for (CompositeLink outLink : pool.getOutCompositeLinks()) {
            // Only client-created links carry read-wait, link-state and client request metrics
            // here; other link types are skipped.
            if (outLink instanceof ClientCreatedLink) {
              ClientCreatedLink clientLink = (ClientCreatedLink) outLink;
              emitIfData(clientLink.findRawReadWaitMetric());
              emitIfData(clientLink.getLinkStateMetric());
              for (RequestMetricManager rmm : clientLink.getAllClientRequestMetricManagers()) {
                emitRequestMetrics(rmm);
              }
            }
          }
        }

        for (BoundPort boundPort : machine.getAllBoundPorts()) {
          emitIfData(boundPort.getSummaryLinkStateMetric());
        }
      }
    }
    // Counts metrics that passed the filters, including any dropped by a full queue, since that
    // count is taken before the offer.
    if (numMetricsPassingAllFilters > 0) {
      // signalize end of walk to SQL emitter
      MetricEmitData metricEmitData = new MetricEmitData(walkTimeInMillis);

      // When the queue is full, clearing it drops every pending item, including this walk's
      // metrics, but still lets the sentinel through.
      if (!queue.offer(metricEmitData)) {
        // clearQueue() is responsible for accounting stats.
        clearQueue();
        queue.add(metricEmitData); // should always succeed at this point
      }
      // count end-of-walk sentinel if enqueued
      numEnqueuedMetrics.incrementAndGet();
    }
    long duration = System.currentTimeMillis() - startTime;

    // Fields are the walk time, the walk duration in ms, and the four per-walk counters in order
    // of filtering stage.
    String logString =
        String.format("%s, %d, %d, %d, %d, %d",
            StatsDateFormat.format(new Date(walkTimeInMillis)), duration, numMetrics,
            numMetricsWithMetricBuffer, numMetricsWithData, numMetricsPassingAllFilters);
    ExportLogger.info(logString);

    // reset stats
    numMetrics = 0;
    numMetricsWithMetricBuffer = 0;
    numMetricsWithData = 0;
    numMetricsPassingAllFilters = 0;
  }

  private void emitRequestMetrics(RequestMetricManager rmm) {
    rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>() {
      @Override
      public boolean execute(long requestId, IRequestMetric requestMetric) {
        emitIfData(requestMetric);
        // Returning true continues the iteration, so every request metric of the manager is
        // visited.
        return true;
      }
    });
  }

  private void emitIfData(IRawMetric metric) {
    if (!(metric instanceof Metric))
      // skips null and metrics that are not Metric implementations
      return;

    numMetrics++;
    Metric impl = (Metric) metric;
    // This cast relies on the EmittingModelGraph factory creating every metric with an
    // EmittingLiveMetricBuffer; any other buffer type would throw ClassCastException.
    EmittingLiveMetricBuffer metricBuffer =
        (EmittingLiveMetricBuffer) impl.getMetricBuffer();

    if (metricBuffer == null) {
      return;
    }
    numMetricsWithMetricBuffer++;

    // The array is read by field index, so it must have at least as many entries as fields.
    Downsample[] downsamples = metricBuffer.prepareDownsamples();
    boolean metricHasData = false;
    RawDataPointField[] fields = impl.getFields();
    for (int i = 0; i < fields.length; i++) {
      Downsample downsample = downsamples[i];
      // Keeps a slot only if its downsample has data and its field has a CSV name; for fields [a,
      // b, c] where b has no CSV name, the result is [da, null, dc].
      if (downsample != null && !downsample.isEmpty() && fields[i].getCsvName() != null) {
        downsamples[i] = downsample;
        metricHasData = true;
      } else {
        // Also removes any empty Downsample objects
        downsamples[i] = null;
      }
    }
    // Metrics whose every slot was cleared are neither filtered nor queued.
    if (!metricHasData) {
      return;
    }
    numMetricsWithData++;

    // Filters act as exclusions: the first matching filter drops the metric.
    Map<ContextName, String> nameTuples = metric.getSource().getNameTuples();
    // filter on nameTuples only (not on metric values)
    if (exportFilters != null) {
      for (int i = 0; i < exportFilters.size(); i++) {
        IFilter filter = exportFilters.get(i);
        if (filter.filterMatches(nameTuples)) {
          return;
        }
      }
    }
    numMetricsPassingAllFilters++;

    MetricEmitData metricEmitData;
    if (metric instanceof IRequestMetric) {
      long requestId = ((IRequestMetric) metric).getRequestId();
      // The pattern may be null, in which case MetricEmitData.isRequestMetric reports false.
      String requestPattern = modelGraph.getRequestPattern(requestId);
      metricEmitData =
          new MetricEmitData(impl.getCsvCategory(), walkTimeInMillis, nameTuples, fields,
              downsamples, requestId, requestPattern);
    } else {
      metricEmitData =
          new MetricEmitData(impl.getCsvCategory(), walkTimeInMillis, nameTuples, fields,
              downsamples);
    }

    // On a full queue this metric is lost along with everything pending, and later metrics of the
    // walk start filling the emptied queue.
    if (queue.offer(metricEmitData)) {
      numEnqueuedMetrics.incrementAndGet();
    } else {
      // clear queue; accounting done in clearQueue().
      clearQueue();
    }
  }

  private void clearQueue() {
    Globals.Log.error("Unable to add metric data to queue with size " + queue.size()
        + ". Clearing...");
    // Removes items from earlier walks that the emitter has not yet consumed, as well as this
    // walk's.
    queue.clear();
    numQueueClears.incrementAndGet();
  }

  // //////////////////////////////////////////////////////////////
  // ///////////////////// STATS PRINTER //////////////////////////
  // //////////////////////////////////////////////////////////////

  public static int getAndClearNumEnqueuedMetrics() {
    // getAndSet returns the count since the previous call and zeroes it in one atomic step, so no
    // increment is lost between read and reset.
    return numEnqueuedMetrics.getAndSet(0);
  }

  public static int getAndClearNumQueueClears() {
    return numQueueClears.getAndSet(0);
  }
}
