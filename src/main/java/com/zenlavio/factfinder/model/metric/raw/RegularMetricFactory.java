/*
 * Creates plain metric objects. createRawMetric builds a Metric bound to a translator and a
 * source, and createRequestMetric builds a RequestMetric tied to its manager and its request id.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.ms.alerts.metric.MetricSource;

public class RegularMetricFactory implements MetricFactory
{
    public static final long serialVersionUID = -773822968815923687L;

    @Override
    public <T extends RawDataPointField> IRawMetric<T> createRawMetric(FieldTranslator<T> fieldTranslator, MetricSource source)
    {
        return new Metric<>(fieldTranslator, source);
    }

    @Override
    public <T extends RawDataPointField> IRequestMetric<T> createRequestMetric(FieldTranslator<T> fieldTranslator, RequestMetricManager<T> rmm, long requestId)
    {
        return new RequestMetric<>(fieldTranslator, rmm, requestId);
    }
}
