/*
 * Base for metrics computed from other metrics. Subclasses supply getValueSeries and getSource,
 * and this class turns that series of downsamples into scalar aggregates and per-index views.
 * getAverage, getMax and getSum read the graph's tick width from the source and delegate to the
 * matching *OverWidth method, which scans only the trailing downsamples that width spans. The
 * series views wrap the list returned by getValueSeries rather than building new lists, so each
 * get reads the wrapped list as it is at that moment. combineData lets subclasses merge several
 * component series position by position.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.NumberUtils;

import java.util.AbstractList;
import java.util.List;

/**
 * Metrics that are derived or computed from other metrics.
 */
public abstract class ADerivedMetric implements IMetric {

    public static final long serialVersionUID = 3609633824737287732L;

    @Override
    public Number getReportValue(MetricDisplayInformation metric) {
        return MetricUtils.getReportValue(this, metric);
    }

    @Override
    public Number getAverage(MetricDisplayInformation metric) {
        final MetricSource src = getSource();
        // A null source yields null rather than an exception; otherwise the window is the model
        // graph's current tick width.
        return src == null ? null : getAverageOverWidth(metric, src.getModelGraph().getTickWidth());
    }

    @Override
    public Number getMax(MetricDisplayInformation metric) {
        final MetricSource src = getSource();
        return src == null ? null : getMaxOverWidth(metric, src.getModelGraph().getTickWidth());
    }

    @Override
    public Number getSum(MetricDisplayInformation metric) {
        final MetricSource src = getSource();
        return src == null ? null : getSumOverWidth(metric, src.getModelGraph().getTickWidth());
    }

    protected boolean metricHasData(IMetric m) {
        return m != null && m.hasData();
    }

    protected boolean metricHasData(IMetric m, MetricDisplayInformation df) {
        return m != null && m.hasData(df);
    }

    public List<Number> getAverageSeries(final MetricDisplayInformation metric) {
        final List<Downsample> downsamples = getValueSeries(metric);
        if (downsamples == null)
            return null;

        return new AbstractList<Number>() {
            @Override
            public int size() {
                return downsamples.size();
            }

            @Override
            public Number get(int i) {
                // Computed on each call from the wrapped downsample, so nothing is cached and the
                // view follows later changes to the wrapped list.
                return downsamples.get(i).getAverageAsDouble();
            }
        };
    }

    public List<Number> getTotalSeries(final MetricDisplayInformation metric) {
        final List<Downsample> downsamples = getValueSeries(metric);
        if (downsamples == null)
            return null;

        return new AbstractList<Number>() {
            @Override
            public int size() {
                return downsamples.size();
            }

            @Override
            public Number get(int i) {
                Downsample downsample = downsamples.get(i);
                // Empty downsamples map to null, so callers can tell a gap from a total of zero.
                return downsample.isEmpty() ? null : downsample.getTotal();
            }
        };
    }

    public List<Number> getMaxSeries(final MetricDisplayInformation metric) {
        final List<Downsample> downsamples = getValueSeries(metric);
        if (downsamples == null)
            return null;

        return new AbstractList<Number>() {
            @Override
            public int size() {
                return downsamples.size();
            }

            @Override
            public Number get(int i) {
                return downsamples.get(i).getMax();
            }
        };
    }

    // Merges the incoming downsamples into result in place, skipping empty ones.
    protected void combineData(List<Downsample> result, List<Downsample> incoming) {
        // Loops over the length of result, so incoming must be at least as long; any extra
        // incoming entries are ignored. Only the Empty sentinel is matched, by identity, so other
        // empty downsamples still go through add.
        for (int i = 0; i < result.size(); i++) {
            if (incoming.get(i) != Downsample.Empty) {
                Downsample downsample;
                // A slot still holding the Empty sentinel stores the incoming downsample object
                // itself instead of a sum.
                if (result.get(i) == Downsample.Empty) {
                    downsample = incoming.get(i);
                } else {
                    downsample = result.get(i).add(incoming.get(i));
                }
                result.set(i, downsample);
            }
        }
    }

    public Double getAverageOverWidth(MetricDisplayInformation metricDisplay, int tickWidth) {
        List<Downsample> valueSeries = getValueSeries(metricDisplay);
        if (valueSeries == null || valueSeries.isEmpty())
            return null;

        // The window is the last N downsamples, where N is how many downsamples the tick width
        // spans in the time selection; with 60 downsamples and N = 12 the loop reads indices 48 to
        // 59.
        int start = valueSeries.size() - getDownsampledTickWidth(tickWidth);

        double total = 0;
        long items = 0;
        for (int i = start; i < valueSeries.size(); i++) {
            final Downsample ds = valueSeries.get(i);
            if(null == ds || ds.isEmpty()) {
                continue;
            }
            total += ds.getTotalAsdouble();
            // The average is weighted by cardinality, not by downsample count: totals 10 and 30
            // with cardinalities 1 and 3 give 40 / 4 = 10.
            items += ds.cardinality();
        }

        // A window with no non-empty downsample has no average, so null is returned rather than
        // zero.
        if (items == 0)
            return null;
        else
            return NumberUtils.valueOf(total / items);
    }

    private int getDownsampledTickWidth(int tickWidth) {
        // Calls getSource without a null check, so the *OverWidth methods need a non-null source
        // even though getAverage, getMax and getSum check for one first.
        return getSource().getModelGraph().getTimeSelection().getNumDownsamples(tickWidth);
    }

    public Double getSumOverWidth(MetricDisplayInformation metricDisplay, int tickWidth) {
        List<Downsample> valueSeries = getValueSeries(metricDisplay);
        if (valueSeries == null || valueSeries.isEmpty())
            return null;

        int start = valueSeries.size() - getDownsampledTickWidth(tickWidth);

        double total = 0;
        // Null is returned only when no downsample in the range has data.
        boolean hasData = false;
        for (int i = start; i < valueSeries.size(); i++) {
            final Downsample ds = valueSeries.get(i);
            if(null == ds || ds.isEmpty()) {
                continue;
            }
            hasData = true;
            total += ds.getTotalAsdouble();
        }

        if(!hasData) {
            return null;
        }

        return Double.valueOf(total);
    }

    public Double getMaxOverWidth(MetricDisplayInformation metricDisplay, int tickWidth) {
        List<Downsample> valueSeries = getValueSeries(metricDisplay);
        if (valueSeries == null || valueSeries.isEmpty())
            return null;

        int start = valueSeries.size() - getDownsampledTickWidth(tickWidth);

        // Starting at 0 means the result is never below zero, even when every maximum in the
        // window is negative.
        double max = 0;
        // Null is returned only when no downsample in the range has data.
        boolean hasData = false;

        for (int i = start; i < valueSeries.size(); i++) {
            final Downsample ds = valueSeries.get(i);
            if(null == ds || ds.isEmpty()) {
                continue;
            }
            hasData = true;
            max = Math.max(max, ds.getMaxAsdouble());
        }

        if(!hasData) {
            return null;
        }

        return Double.valueOf(max);
    }
}
