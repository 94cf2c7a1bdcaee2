/*
 * Rolls up the component metrics returned by a RollupMetricFinder. The value series is the
 * position-wise merge of each component's series, and getSum and the data, field and approximation
 * checks combine results across components. Null components are skipped throughout, and
 * getFinder().getRollupComponents() is called again on every query.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric that rolls up the components supplied by a {@link RollupMetricFinder}.
 */
public abstract class ARollupMetric extends ADerivedMetric {
    public static final long serialVersionUID = 3121512858288084591L;

    public abstract RollupMetricFinder getFinder();

    @Override
    public List<Downsample> getValueSeries(MetricDisplayInformation metric) {
        ArrayList<Downsample> result = null;

        // The first non-empty component series is copied into a new ArrayList, so combineData
        // writes into that copy and never into a component's own list; later series are merged
        // into it. The result stays null when no component has data.
        for (IMetric rollupMetric : getFinder().getRollupComponents()) {
            if (rollupMetric == null)
                continue;

            List<Downsample> incoming = rollupMetric.getValueSeries(metric);
            if (incoming != null && !incoming.isEmpty()) {
                if (result == null) {
                    result = new ArrayList<Downsample>(incoming);
                } else {
                    combineData(result, incoming);
                }
            }
        }
        return result;
    }

    @Override
    public Number getSum(MetricDisplayInformation metric) {
        double total = 0;
        boolean hasData = false;
        for (IMetric rollupMetric : getFinder().getRollupComponents()) {
            // Components without the field add nothing; the sum is null only when no component
            // returned a sum.
            if (rollupMetric == null || !rollupMetric.hasField(metric))
                continue;

            Number sum = rollupMetric.getSum(metric);

            if (sum != null) {
                hasData = true;
                total += sum.doubleValue();
            }
        }
        return hasData ? NumberUtils.valueOf(total) : null;
    }

    @Override
    public boolean hasData() {
        for (IMetric m : getFinder().getRollupComponents()) {
            if (metricHasData(m)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasData(final MetricDisplayInformation metric) {
        for (IMetric m : getFinder().getRollupComponents()) {
            if (metricHasData(m, metric)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNonZeroData(MetricDisplayInformation df) {
        for (IMetric m : getFinder().getRollupComponents()) {
            if (m != null && m.hasNonZeroData(df)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasField(MetricDisplayInformation metric) {
        for (IMetric rollupMetric : getFinder().getRollupComponents()) {
            if (rollupMetric != null && rollupMetric.hasField(metric))
                return true;
        }
        return false;
    }

    public boolean isDataApproximate() {
        for (IMetric m : getFinder().getRollupComponents()) {
            // Only a component that has data can make the rollup approximate.
            if (metricHasData(m) && m.isDataApproximate()) {
                return true;
            }
        }
        return false;
    }

}
