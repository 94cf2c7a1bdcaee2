/*
 * Wraps one metric as an average response time metric. Data checks and approximation pass straight
 * to the wrapped metric, while hasField also accepts the average response time types, which the
 * base class derives from the wrapped metric's response time and count values.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

public class ArtMetric extends AverageResponseTimeMetric {
    public static final long serialVersionUID = 95686674431962320L;
    private final IMetric metric;

    public ArtMetric(IMetric in) {
        // The wrapped metric is used without null checks in every method, so it must not be null.
        metric = in;
    }

    @Override
    public boolean hasData() {
        return metric.hasData();
    }

    @Override
    public boolean hasData(MetricDisplayInformation df) {
        return metric.hasData(df);
    }

    @Override
    public boolean hasNonZeroData(MetricDisplayInformation df) {
        return metric.hasNonZeroData(df);
    }

    @Override
    public boolean hasField(MetricDisplayInformation df) {
        return isArtField(df) || metric.hasField(df);
    }

    @Override
    public boolean isDataApproximate() {
        return metric.isDataApproximate();
    }

    @Override
    protected IMetric getRawMetric() {
        return metric;
    }


}
