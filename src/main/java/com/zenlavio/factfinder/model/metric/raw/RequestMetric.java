/*
 * A metric for one request id under a request metric manager. The manager is handed to Metric as
 * its source, and the source object, the manager accessor and the display name are all derived
 * from that manager and the id.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;

public class RequestMetric<T extends RawDataPointField> extends Metric<T> implements IRequestMetric<T>
{
    public static final long serialVersionUID = 1547347167725931548L;

    private final long requestId;

    public RequestMetric(FieldTranslator<T> fieldTranslator, RequestMetricManager rmm, long requestId)
    {
        // getRequestMetricManager casts super.source back to a manager, so the stored source must
        // remain this manager.
        super(fieldTranslator, rmm);
        this.requestId = requestId;
    }

    @Override
    public RequestMetricSource getSource()
    {
        // A new source object is built on each call; RequestMetricSource equality compares only
        // the manager and the id, so the objects from repeated calls compare equal.
        return new RequestMetricSource(getRequestMetricManager(), requestId);
    }

    @Override
    public RequestMetricManager getRequestMetricManager()
    {
        return (RequestMetricManager) super.source;
    }

    @Override
    public long getRequestId()
    {
        return requestId;
    }

    @Override
    public String toString()
    {
        String result = getRequestMetricManager().getModelGraph().getRequestPattern(requestId);
        return result;
    }
}
