/*
 * Builds a model graph whose time window is the hour after a given time, and whose metrics keep no
 * data. Every metric made by its factory, plain or request, gets one shared static buffer. That
 * buffer ignores added events and gives fixed answers: counts, sums and maxima of 1, non-zero data
 * for every field, and empty series. Whether display rules may be deferred depends only on the
 * live flag passed to the constructor. Compaction for viewing is overridden with an empty body, so
 * nothing is compacted.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.Metric;
import com.zenlavio.factfinder.model.metric.raw.MetricFactory;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.RequestMetric;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class StructuralModelGraph extends ModelGraph
{
    public static final long serialVersionUID = -8046840909293667345L;

    /**
     * One factory per graph, but every metric it creates shares the single static buffer declared
     * below.
     */
    private final FakeMetricFactory fakeMetricFactory = new FakeMetricFactory();

    public StructuralModelGraph(long time, boolean isLive)
    {
        // The window starts at time and runs one hour after it.
        super(new StructuralTime(time, DateUtils.OneHourInMillis, DurationRelation.AFTER, isLive));
    }

    @Override protected void compactForViewing()
    {
    }

    /**
     * Returns the same factory instance on every call, so all metrics of this graph come from it.
     */
    @Override public MetricFactory getMetricFactory()
    {
        return fakeMetricFactory;
    }

    /**
     * A historical time window that also carries the live flag given to the graph's constructor.
     */
    private static final class StructuralTime extends HistoricalTime
    {
        public static final long serialVersionUID = 2946826854430067230L;

        private final boolean isLive;

        private StructuralTime(long time, long duration, DurationRelation durationRelation,
            boolean isLive)
        {
            super(time, duration, durationRelation);
            this.isLive = isLive;
        }

        /**
         * Deferral is allowed only for non-live graphs; a live graph always answers false.
         */
        @Override public boolean canDeferDisplayRulesApplication()
        {
            return !isLive;
        }
    }

    /**
     * Creates metrics whose data buffer is the shared stub, so building metrics allocates no
     * per-metric storage.
     */
    static final class FakeMetricFactory implements MetricFactory
    {
        public static final long serialVersionUID = 1271481924297708688L;

        public <T extends RawDataPointField> IRawMetric<T> createRawMetric(
            FieldTranslator<T> fieldTranslator, MetricSource source)
        {
            return new FakeMetric<T>(fieldTranslator, source);
        }

        /**
         * The given time becomes the request metric's first time; the translator and manager are
         * passed through unchanged.
         */
        public <T extends RawDataPointField> IRequestMetric<T> createRequestMetric(
            FieldTranslator<T> translator, RequestMetricManager<T> manager, long timeMillis)
        {
            return new FakeRequestMetric<T>(translator, manager, timeMillis);
        }
    }

    private static final class FakeRequestMetric<T extends RawDataPointField> extends
        RequestMetric<T>
    {
        public static final long serialVersionUID = -1896819698656078843L;

        private FakeRequestMetric(FieldTranslator<T> fieldTranslator,
            RequestMetricManager manager, long firstTime)
        {
            super(fieldTranslator, manager, firstTime);
        }

        /**
         * Ignores both arguments and returns the shared stub. The cast is unchecked because the
         * shared field has the raw type, and the stub keeps no per-field state, so one instance
         * serves any T.
         */
        @SuppressWarnings({"unchecked"})
        @Override protected IMetricBuffer<T> createDataBuffer(RawDataPointField[] stat,
            long constructionTime)
        {
            return (IMetricBuffer<T>) TheFakeMetricBuffer;
        }

        /**
         * Runs the base stasis first, then drops the most recent data point, so the metric holds
         * no last value afterwards.
         */
        @Override public void stasis()
        {
            super.stasis();
            mostRecentDataPoint = null;
        }
    }

    /**
     * Counterpart of the request metric above for plain raw metrics, with the same shared buffer
     * and the same stasis handling.
     */
    private static final class FakeMetric<T extends RawDataPointField> extends Metric<T>
    {
        public static final long serialVersionUID = -6036008349536947937L;

        private FakeMetric(FieldTranslator<T> fieldTranslator, MetricSource source)
        {
            super(fieldTranslator, source);
        }

        @SuppressWarnings({"unchecked"})
        @Override protected IMetricBuffer<T> createDataBuffer(RawDataPointField[] stat,
            long constructionTime)
        {
            return (IMetricBuffer<T>) TheFakeMetricBuffer;
        }

        @Override public void stasis()
        {
            super.stasis();
            mostRecentDataPoint = null;
        }
    }

    /**
     * Static and raw-typed, so one instance is shared by every fake metric of every graph in the
     * process.
     */
    private static final FakeMetricBuffer TheFakeMetricBuffer = new FakeMetricBuffer();

    /**
     * Discards all incoming events and answers every query with a constant, whatever field or
     * display name is asked about.
     */
    static class FakeMetricBuffer<T extends RawDataPointField> implements IMetricBuffer<T>
    {
        public static final long serialVersionUID = 316235492170262170L;

        /**
         * The event is dropped; nothing is stored.
         */
        public void add(IEventNode node)
        {
        }

        public void replaceMostRecent(IEventNode node)
        {
        }

        /**
         * Returns itself, so after stasis a metric still points at the shared instance.
         */
        public IMetricBuffer<T> stasis()
        {
            return this;
        }

        /**
         * Reports one entry for every field.
         */
        public int getEntryCount(T field)
        {
            return 1;
        }

        public Number getNumericSum(T field, String displayName)
        {
            return 1;
        }

        public boolean hasNonZeroData(T field)
        {
            return true;
        }

        public Number getNumericMax(T field, String displayName)
        {
            return 1;
        }

        /**
         * Each series method returns a new empty list on each call, so a caller that changes one
         * list does not affect other metrics.
         */
        public List<Downsample> getValueSeries(T field, String displayName)
        {
            return new ArrayList<Downsample>();
        }

        public List<Number> getAverageSeries(T field, String displayName)
        {
            return new ArrayList<Number>();
        }

        public List<Number> getTotalSeries(T field, String displayName)
        {
            return new ArrayList<Number>();
        }

        public List<Number> getMaxSeries(T field, String displayName)
        {
            return new ArrayList<Number>();
        }

        /**
         * The list overloads give the same constants as the single-field versions, whatever the
         * list holds.
         */
        public Number getNumericSum(List<T> fieldList, String displayName)
        {
            return 1;
        }

        public List<Downsample> getValueSeries(List<T> fieldList, String displayName)
        {
            return new ArrayList<Downsample>();
        }

        public List<Number> getAverageSeries(List<T> fieldList, String displayName)
        {
            return new ArrayList<Number>();
        }

        public List<Number> getTotalSeries(List<T> fieldList, String displayName)
        {
            return new ArrayList<Number>();
        }
    }
}
