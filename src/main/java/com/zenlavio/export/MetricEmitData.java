/*
 * Queue item passed from ModelExporter to the SQL emitter for one metric. It carries the category,
 * the walk timestamp, the name tuples, the fields and one downsample per field, plus the request
 * id and pattern for request metrics. The single-argument constructor instead builds an
 * end-of-walk sentinel that carries only the time.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;

import java.util.Map;

public class MetricEmitData {

  public final String metricCategory;
  public final long emitTime;
  public final Map<ContextName, String> nameTuples;
  public final RawDataPointField[] fields;
  private final Downsample[] downsamples;
  public final long requestId;
  public final String requestPattern;

  /**
   * Sentinel form: the null downsamples are what isEndOfWalkSentinel tests.
   */
  public MetricEmitData(long emitTime) {
    this.metricCategory = null;
    this.emitTime = emitTime;
    this.nameTuples = null;
    this.fields = null;
    this.downsamples = null;
    this.requestId = 0;
    this.requestPattern = null;
  }

  public MetricEmitData(String metricCategory, long emitTime, Map<ContextName, String> nameTuples,
      RawDataPointField[] fields, Downsample[] downsamples) {
    this.metricCategory = metricCategory;
    this.emitTime = emitTime;
    this.nameTuples = nameTuples;
    this.fields = fields;
    this.downsamples = downsamples;
    this.requestId = 0;
    this.requestPattern = null;
  }

  public MetricEmitData(String metricCategory, long emitTime, Map<ContextName, String> nameTuples,
      RawDataPointField[] fields, Downsample[] downsamples, long requestId, String requestPattern) {
    this.metricCategory = metricCategory;
    this.emitTime = emitTime;
    this.nameTuples = nameTuples;
    this.fields = fields;
    this.downsamples = downsamples;
    this.requestId = requestId;
    this.requestPattern = requestPattern;
  }

  public Downsample getDownsample(int fieldIndex) {
    // A slot is null for fields the exporter dropped for lacking data or a CSV name; calling this
    // on a sentinel throws NullPointerException.
    return downsamples[fieldIndex];
  }

  public boolean isRequestMetric() {
    // A request metric whose pattern lookup returned null is treated as a plain metric here.
    return requestPattern != null;
  }

  public boolean isEndOfWalkSentinel() {
    // Relies on the data constructors getting a non-null array, which ModelExporter always passes.
    return downsamples == null;
  }
}
