/*
 * Builds a model graph whose metrics store live data in EmittingLiveMetricBuffer instances, which
 * ModelExporter later reads. getMetricFactory hands the graph's code an inner factory that creates
 * EmittingMetric for plain metrics and EmittingRequestMetric for request metrics. Both metric
 * classes override createDataBuffer to size the buffer by the tick width of the graph's time
 * selection. The constructor accepts only a ServerClockLiveTime, and the graph never inserts
 * zeroes for request metrics.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ModelCreationParameters;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.Metric;
import com.zenlavio.factfinder.model.metric.raw.MetricFactory;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.RequestMetric;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.time.ServerClockLiveTime;
import com.zenlavio.ms.alerts.metric.MetricSource;

public class EmittingModelGraph extends ModelGraph {

  /**
   * Inner (non-static) class, so getTimeSelection in createDataBuffer resolves against the
   * enclosing graph's time selection.
   */
  private class EmittingMetric<T extends RawDataPointField> extends Metric<T> {

    public static final long serialVersionUID = -8625289231773174037L;

    private EmittingMetric(FieldTranslator<T> fieldTranslator, MetricSource source) {
      super(fieldTranslator, source);
    }

    @Override
    protected IMetricBuffer<T> createDataBuffer(T[] fields, long forceUnsignedMask) {
      return new EmittingLiveMetricBuffer<T>(fields, getTimeSelection().getTickWidth());
    }
  }

  private class EmittingRequestMetric<T extends RawDataPointField> extends RequestMetric<T> {

    public static final long serialVersionUID = 742006702751501679L;

    public EmittingRequestMetric(FieldTranslator<T> fieldTranslator,
        RequestMetricManager<T> manager, long requestId) {
      super(fieldTranslator, manager, requestId);
    }

    @Override
    protected IMetricBuffer<T> createDataBuffer(T[] fields, long forceUnsignedMask) {
      return new EmittingLiveMetricBuffer<T>(fields, getTimeSelection().getTickWidth());
    }
  }

  /**
   * Both methods return the emitting variants, so every metric this factory creates holds an
   * EmittingLiveMetricBuffer, which ModelExporter.emitIfData casts to.
   */
  private class EmittingMetricFactory implements MetricFactory {

    public static final long serialVersionUID = 7744880987296841265L;

    @Override
    public <T extends RawDataPointField> IRawMetric<T> createRawMetric(
        FieldTranslator<T> fieldTranslator, MetricSource source) {
      return new EmittingMetric<T>(fieldTranslator, source);
    }

    @Override
    public <T extends RawDataPointField> IRequestMetric<T> createRequestMetric(
        FieldTranslator<T> fieldTranslator, RequestMetricManager<T> manager, long requestId) {
      return new EmittingRequestMetric<T>(fieldTranslator, manager, requestId);
    }
  }

  public static final long serialVersionUID = 5173663090483424255L;

  /**
   * Created once per graph and returned on every getMetricFactory call.
   */
  private final EmittingMetricFactory emittingMetricFactory = new EmittingMetricFactory();

  public EmittingModelGraph(ServerClockLiveTime timeSelection) {
    // Uses default ModelCreationParameters and passes null as the third argument.
    super(new ModelCreationParameters(), timeSelection, null);
  }

  @Override
  public MetricFactory getMetricFactory() {
    return emittingMetricFactory;
  }

  @Override
  public ServerClockLiveTime getTimeSelection() {
    // Narrows the return type to ServerClockLiveTime, the type the constructor takes.
    return (ServerClockLiveTime) super.getTimeSelection();
  }

  @Override
  public boolean shouldInsertRequestMetricZeroes() {
    // Returning false keeps zeroes out of request metrics, so only values that actually arrive are
    // buffered and exported.
    return false;
  }
}
