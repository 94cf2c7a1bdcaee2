package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.ms.alerts.metric.MetricSource;

/**
 * Average response time metric backed by a server response metric, falling back to a server read wait metric
 * when the server response metric has no data.
 */
public class ArtToClientsMetric extends AverageResponseTimeMetric {

    public static final long serialVersionUID = 6738222913851718750L;
    private final IMetric serverResponseMetric;
    private final IMetric serverReadWaitMetric;

    public ArtToClientsMetric(IMetric serverResponseMetric, IMetric serverReadWaitMetric) {
        this.serverResponseMetric = serverResponseMetric;
        this.serverReadWaitMetric = serverReadWaitMetric;
    }

    @Override
    public MetricSource getSource() {
        // Fall back to the read wait metric's source when the response metric has none.
        MetricSource src = serverResponseMetric.getSource();
        return src == null ? serverReadWaitMetric.getSource() : src;
    }

    @Override
    public boolean hasData() {
        return metricHasData(serverResponseMetric) || metricHasData(serverReadWaitMetric);
    }

    @Override
    public boolean hasData(MetricDisplayInformation df) {
        return metricHasData(serverResponseMetric, df) || metricHasData(serverReadWaitMetric, df);
    }

    @Override
    public boolean hasNonZeroData(MetricDisplayInformation df) {
        // Either metric with non-zero data is enough, but only after at least one of them has
        // data.
        return hasData() && (serverResponseMetric.hasNonZeroData(df) || serverReadWaitMetric.hasNonZeroData(df));
    }

    @Override
    public boolean hasField(MetricDisplayInformation metric) {
        return isArtField(metric) || serverResponseMetric.hasField(metric) || serverReadWaitMetric.hasField(metric);
    }

    @Override
    public boolean isDataApproximate() {
        // Approximate exactly when the read wait fallback supplies the data, which matches
        // getRawMetric's choice.
        return !metricHasData(serverResponseMetric) && metricHasData(serverReadWaitMetric);
    }

    @Override
    protected IMetric getRawMetric() {
        // The choice is made on every call, so it switches to the response metric once that has
        // data.
        return metricHasData(serverResponseMetric) ? serverResponseMetric : serverReadWaitMetric;
    }
}
