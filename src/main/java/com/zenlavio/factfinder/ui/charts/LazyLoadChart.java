/*
 * Holds the dataset builders for one chart and builds the Swing component only when createChart is
 * called, passing them to a LineChartBuilder as either a sparkline or a full chart. Instances sort
 * by the largest sorting number among their builders. Builders without data are dropped when added
 * singly or from a metric, and are skipped again when the chart is built.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An object that is responsible for creating a ZenlaVio Swing component containing a chart.
 */
public class LazyLoadChart implements Comparable<LazyLoadChart> {

    private final ArrayList<DatasetBuilder> datasetBuilders = new ArrayList<DatasetBuilder>();
    private boolean isSparkline;
    private boolean showOptionalData;
    private Color background = null;

    public LazyLoadChart(final IMetric metric, final MetricDisplayInformation mdi) {
        this(metric, mdi, null);
    }

    /**
     * The context name defaults to the source's name. When the model graph is live, the builder is
     * frozen before create, so the chart gets a snapshot rather than live data.
     */
    public LazyLoadChart(final IMetric metric, final MetricDisplayInformation mdi, final String contextName) {
        // Metrics without a source produce no chart data.
        if (metric != null && metric.getSource() != null) {
            DatasetBuilder builder = new DatasetBuilder();
            builder.data(metric, mdi, contextName != null ? contextName : metric.getSource().getName());
            if (metric.getSource().getModelGraph().isLive()) {
                builder.frozen();
            }
            builder.create();
            if (builder.hasMetricData()) {
                datasetBuilders.add(builder);
            }
        }
    }

    /**
     * The list is copied without filtering; null or empty builders are skipped later, in
     * createChart and hasData.
     */
    public LazyLoadChart(final List<DatasetBuilder> datasetBuilders) {
        this.datasetBuilders.addAll(datasetBuilders);
    }

    public LazyLoadChart(final DatasetBuilder datasetBuilder) {
        if (datasetBuilder.hasMetricData()) {
            datasetBuilders.add(datasetBuilder);
        }
    }

    public LazyLoadChart setIsSparkline(final boolean b) {
        isSparkline = b;
        return this;
    }

    public JComponent createChart() {
        final JPanel result;
        // With no builders the component is a plain gray panel instead of a chart.
        if (datasetBuilders.isEmpty()) {
            result = new JPanel();
            result.setBackground(LineChartBuilder.BackgroundColorGray);
        } else {
            final LineChartBuilder builder = LineChartBuilder.start().showOptionalData(showOptionalData);
            if (background != null) {
                builder.setBackground(background);
            }
            for (DatasetBuilder db : datasetBuilders) {
                if (db != null && db.hasMetricData()) {
                    builder.addData(db);
                }
            }

            if (isSparkline) {
                result = builder.spark();
            } else {
                result = builder.chart();
            }
        }
        result.setPreferredSize(new Dimension(1, 1)); // Let the enclosing layout determine the size
        return result;
    }

    public Number getSortingNumber() {
        // Starts at Double.MIN_VALUE, the smallest positive double, so an empty list, or one whose
        // keys are all smaller, yields that value; builders with keys 3 and 7 give 7.
        Number r = Double.MIN_VALUE;
        for (DatasetBuilder db : datasetBuilders) {
            if (db != null) {
                r = Math.max(r.doubleValue(), db.getSortingNumber().doubleValue());
            }
        }
        return r;
    }

    @Override
    public int compareTo(final LazyLoadChart o) {
        return Double.compare(this.getSortingNumber().doubleValue(), o.getSortingNumber().doubleValue());
    }

    public boolean hasData() {
        for (DatasetBuilder db : datasetBuilders) {
            if (db != null && db.hasMetricData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, so any change a caller makes to it alters this chart.
     */
    public ArrayList<DatasetBuilder> getDatasetBuilders() {
        return datasetBuilders;
    }

    public LazyLoadChart showOptionalData(final boolean showOptionalData) {
        this.showOptionalData = showOptionalData;
        return this;
    }

    public LazyLoadChart setBackground(final Color background) {
        this.background = background;
        return this;
    }
}
