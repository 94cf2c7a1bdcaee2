/*
 * Derives average response time from a raw metric that subclasses supply through getRawMetric. For
 * the average response time types it divides response time by total response count: per downsample
 * for series, and over summed totals for report and scalar values. Every other type is delegated
 * to the raw metric. getSum rejects the average types, so averages are always built from sums of
 * the two underlying types. NullAverageResponseTimeMetric, shared through nullMetric(), answers
 * with null or false, so callers can hold a metric that has no data.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Average response time calculator based on existing metrics available in the model. These
 * can include any metrics implementing {@link IMetric}.
 */
public abstract class AverageResponseTimeMetric extends ADerivedMetric {
    /**
     * Metric with no data: every method it overrides returns null or false, and getRawMetric
     * returns null.
     */
    public static final class NullAverageResponseTimeMetric extends AverageResponseTimeMetric {
        public static final long serialVersionUID = -6243429075028381855L;

        @Override
        protected IMetric getRawMetric() {
            return null;
        }

        @Override
        public boolean hasData() {
            return false;
        }

        @Override
        public boolean hasData(MetricDisplayInformation df) {
            return false;
        }

        @Override
        public boolean hasField(MetricDisplayInformation metric) {
            return false;
        }

        @Override
        public boolean hasNonZeroData(MetricDisplayInformation df) {
            return false;
        }

        @Override
        public Double getMaxOverWidth(MetricDisplayInformation metricDisplay, int tickWidth) {
            return null;
        }

        @Override
        public Double getSumOverWidth(MetricDisplayInformation metric, int tickWidth) {
            return null;
        }

        @Override
        public Double getAverageOverWidth(MetricDisplayInformation metric, int tickWidth) {
            return null;
        }

        @Override
        public List<Number> getMaxSeries(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public List<Number> getTotalSeries(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public List<Number> getAverageSeries(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public Number getMax(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public Number getAverage(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public Number getScalar(MetricDisplayInformation metric, int tickWidth) {
            return null;
        }

        @Override
        public MetricSource getSource() {
            return null;
        }

        @Override
        public Number getSum(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public Number getReportValue(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public List<Downsample> getValueSeries(MetricDisplayInformation metric) {
            return null;
        }

        @Override
        public boolean isDataApproximate() {
            return false;
        }
    }

    /**
     * Single shared instance handed out by nullMetric().
     */
    private static final AverageResponseTimeMetric NULL = new NullAverageResponseTimeMetric();
    public static final long serialVersionUID = -3956571441116049562L;

    public static AverageResponseTimeMetric nullMetric() {
        return NULL;
    }

    protected abstract IMetric getRawMetric();

    @Override
    @Nullable
    public List<Downsample> getValueSeries(MetricDisplayInformation metric) {
        // Both inputs come through this.getValueSeries, which for non-average types reaches the
        // raw metric, so subclass overrides of getValueSeries apply here too.
        if (isArtField(metric)) {
            final List<Downsample> listOfTotalResponseCountDownsamples = this
                    .getValueSeries(MetricDisplayInformation.MetricType.TotalResponseCount);
            final List<Downsample> listOfResponseTimeDownsamples = this
                    .getValueSeries(MetricDisplayInformation.MetricType.ResponseTime);

            if (listOfTotalResponseCountDownsamples == null || listOfResponseTimeDownsamples == null) {
                return null;
            } else {
                final int numDownsamples = listOfTotalResponseCountDownsamples.size();
                final ArrayList<Downsample> listOfArtDownsamples = new ArrayList<Downsample>(numDownsamples);

                // Note numDownsamples in the two lists are the same
                for (int i = 0; i < numDownsamples; i++) {
                    Downsample artDownsample = Downsample.Empty;
                    final Downsample respTimeDownsample = listOfResponseTimeDownsamples.get(i);
                    final Downsample trcDownsample = listOfTotalResponseCountDownsamples.get(i);
                    // Missing or empty downsamples stay empty.
                    if (respTimeDownsample != null && trcDownsample != null && respTimeDownsample != Downsample.Empty
                            && trcDownsample != Downsample.Empty) {
                        // The per-index average is the response time downsample divided by the
                        // count downsample, as computed by Downsample.divideBy.
                        artDownsample = respTimeDownsample.divideBy(trcDownsample);
                    }

                    listOfArtDownsamples.add(artDownsample);
                }

                return listOfArtDownsamples;
            }
        } else {
            return getRawMetric().getValueSeries(metric);
        }
    }

    @Override
    public Number getReportValue(MetricDisplayInformation metric) {
        if (isArtField(metric)) {

            // Sums the two underlying types through getSum, which reaches the raw metric; passing
            // an average type there would throw.
            final Number rtSum = getSum(MetricDisplayInformation.MetricType.ResponseTime);
            final Number totalEventCount = getSum(MetricDisplayInformation.MetricType.TotalResponseCount);

            // Without both sums no average can be computed.
            if (rtSum == null || totalEventCount == null) {
                return null;
            } else if(totalEventCount.longValue() == 0){
                return NumberUtils.DoubleZero;
            } else {
                // For example, a response time sum of 1200 over a count of 40 gives 30.
                return NumberUtils.valueOf(rtSum.doubleValue() / totalEventCount.doubleValue());
            }
        } else {
            return getRawMetric().getReportValue(metric);
        }
    }

    @Override
    public Number getSum(MetricDisplayInformation metric) {
        if (isArtField(metric)) {
            // An average type has no sum here; getReportValue and getScalar instead sum
            // ResponseTime and TotalResponseCount and divide.
            throw new UnsupportedOperationException();
        }

        return getRawMetric().getSum(metric);
    }

    @Override
    public MetricSource getSource() {
        return getRawMetric().getSource();
    }

    //Note that this is very similar to getAverageOverWidthMethod
    @Nullable
    public Number getScalar(MetricDisplayInformation metric, int tickWidth) {

        // The same division as getReportValue, but over the trailing tickWidth window; window sums
        // of 900 and 30 give 30.0.
        if (isArtField(metric)) {
            final Number scalarSumResponseTime = getEfficientSumOverWidth(
                    MetricDisplayInformation.MetricType.ResponseTime, tickWidth);
            final Number scalarTotalEventCount = getEfficientSumOverWidth(
                    MetricDisplayInformation.MetricType.TotalResponseCount, tickWidth);

            // Without both sums no average can be computed.
            if (scalarSumResponseTime == null || scalarTotalEventCount == null) {
                return null;
            } else if(scalarTotalEventCount.intValue() == 0){
                return NumberUtils.DoubleZero;
            } else {
                return scalarSumResponseTime.doubleValue() / scalarTotalEventCount.doubleValue();
            }
        } else if (metric == MetricDisplayInformation.MetricType.Load) {
            // Load is averaged over the window, ResponseTime and Errors are summed, and
            // MaxResponseTime takes the window maximum; any other type throws.
            return this.getAverageOverWidth(MetricDisplayInformation.MetricType.Load, tickWidth);
        } else if (metric == MetricDisplayInformation.MetricType.ResponseTime) {
            final Number sum = this.getEfficientSumOverWidth(MetricDisplayInformation.MetricType.ResponseTime, tickWidth);
            return sum;
        } else if (metric == MetricDisplayInformation.MetricType.MaxResponseTime) {
            final Number max = this.getMaxOverWidth(MetricDisplayInformation.MetricType.MaxResponseTime, tickWidth);
            return max;
        } else if (metric == MetricDisplayInformation.MetricType.Errors) {
            final Number sum = this.getEfficientSumOverWidth(MetricDisplayInformation.MetricType.Errors, tickWidth);
            return sum;

        } else {

            throw new UnsupportedOperationException("Unsupported type: " + metric);

        }
    }

    private Number getEfficientSumOverWidth(MetricDisplayInformation metric, int tickWidth) {
        // When the requested width equals the graph's own tick width, the raw metric's sum from
        // getSum is used instead of scanning the window. Either way, this needs a non-null source.
        return tickWidth == getSource().getModelGraph().getTickWidth() ? getSum(metric) : this.getSumOverWidth(
                metric, tickWidth);
    }

    protected boolean isArtField(MetricDisplayInformation metricType) {
        // These four types take the derived division path; any other type is handled by the raw
        // metric.
        return metricType == MetricDisplayInformation.MetricType.AverageResponseTime
                || metricType == MetricDisplayInformation.MetricType.AverageResponseTimeRequest
                || metricType == MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd
                || metricType == MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd;
    }
}
