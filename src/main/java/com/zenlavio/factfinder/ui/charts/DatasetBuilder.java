/*
 * Collects the inputs for one chart series through chained calls (metric and display info, context
 * and display names, colour, stroke, optional flag, sort key) and turns them into AMetricData when
 * that data is first needed. create runs on demand from getMetricData, getTimeSelection and
 * cloneFrozenIfNecessary: it reads the metric's average series, keeps it as frozen or unfrozen
 * data depending on whether frozen() was called first, and then drops the metric reference. If
 * frozen() is called after create instead, it converts existing unfrozen data into a frozen copy.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.map.render.ABlueEdgeRealizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;

/**
 * Builder for creating chart data from a {@link IMetric}, {@link MetricDisplayInformation}, and possible context name.
 * Sometimes this holds an {@link IMetric} and sometimes it holds {@link AMetricData}.
 */
public class DatasetBuilder {
    private AMetricData metricData;
    private IMetric metric;
    private MetricDisplayInformation metricDisplayInfo;
    private String contextName;
    private boolean frozenChart;
    private boolean isDataApproximate;
    /**
     * Double.MIN_VALUE, the smallest positive double, marks the sort key as unset; create replaces
     * it with the metric's report value.
     */
    private Number sortingNumber = Double.MIN_VALUE;
    private Color color;
    private BasicStroke stroke;
    private String dataName;
    private boolean optional;
    /**
     * Cleared by noSortingNumber, so that create leaves sortingNumber unchanged.
     */
    private boolean needsSortingNumber = true;

    public static DatasetBuilder start() {
        final DatasetBuilder result = new DatasetBuilder();
        return result;
    }

    public DatasetBuilder data(final MetricField field) {
        return data(field.metric, field.mdi);
    }

    public DatasetBuilder data(final MetricField field, final String contextName) {
        return data(field.metric, field.mdi, contextName);
    }

    public DatasetBuilder data(final IMetric metric, final MetricDisplayInformation metricDisplayInfo) {
        this.metric = metric;
        this.metricDisplayInfo = metricDisplayInfo;
        return this;
    }

    /**
     * Sets the data together with a context name and a display name.
     */
    public DatasetBuilder data(final IMetric metric, final MetricDisplayInformation metricDisplayInfo,
            final String contextName, final String dataName) {
        final DatasetBuilder result = data(metric, metricDisplayInfo, contextName);
        result.dataName = dataName;
        return result;
    }

    /**
     * Sets the data together with a context name.
     */
    public DatasetBuilder data(final IMetric metric, final MetricDisplayInformation metricDisplayInfo,
            final String contextName) {
        final DatasetBuilder result = data(metric, metricDisplayInfo);
        result.contextName = contextName;
        return result;
    }

    public DatasetBuilder color(final Color color) {
        this.color = color;
        return this;
    }

    public DatasetBuilder stroke(final BasicStroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public DatasetBuilder frozen() {
        frozenChart = true;
        if (metricData != null && metricData instanceof UnfrozenMetricData) {
            metricData = new FrozenMetricData(metricData.getTimeSelection(), metricData);
        }
        return this;
    }

    public DatasetBuilder optional(final boolean optional) {
        this.optional = optional;
        return this;
    }

    public Number getSortingNumber() {
        return sortingNumber;
    }

    public AMetricData getMetricData() {
        create();
        return metricData;
    }

    public MetricDisplayInformation getMetricDisplayInformation() {
        return metricDisplayInfo;
    }

    public String getContextName() {
        return contextName;
    }

    public TimeSelection getTimeSelection() {
        create();
        return metricData.getTimeSelection();
    }

    public boolean isDataApproximate() {
        return isDataApproximate;
    }

    /**
     * Returns null when there is no data, and returns this when the builder is already frozen or
     * its time selection is not live; a live, unfrozen builder yields a frozen copy instead.
     */
    public DatasetBuilder cloneFrozenIfNecessary() {
        create();
        if (metricData == null) {
            return null;
        }
        if (this.frozenChart || !getTimeSelection().isLive()) {
            return this;
        }
        return copy();
    }

    /**
     * The copy always holds FrozenMetricData built from this builder's current data and keeps no
     * metric, so metricData must already exist; needsSortingNumber keeps its default in the copy.
     */
    public DatasetBuilder copy() {
        DatasetBuilder copy = new DatasetBuilder();
        copy.frozenChart = true;
        copy.isDataApproximate = isDataApproximate;
        copy.metricDisplayInfo = metricDisplayInfo;
        copy.contextName = contextName;
        copy.metricData = new FrozenMetricData(metricData.getTimeSelection(), metricData);
        copy.sortingNumber = sortingNumber;
        copy.color = color;
        copy.stroke = stroke;
        copy.dataName = dataName;
        copy.optional = optional;
        return copy;
    }

    /**
     * Does nothing when data already exists, when no metric is set, or when the metric lacks the
     * field. A metric that has the field is cleared even if its series is null or empty, so later
     * calls do not retry and metricData stays null.
     */
    public DatasetBuilder create() {
        if (metricData == null && metric != null) {
            if (metric.hasField(metricDisplayInfo)) {
                isDataApproximate = metric.isDataApproximate();
                List<Number> series = metric.getAverageSeries(metricDisplayInfo);
                if (series != null && !series.isEmpty()) {
                    TimeSelection timeSelection = metric.getSource().getModelGraph().getTimeSelection();
                    if (frozenChart) {
                        metricData = new FrozenMetricData(timeSelection, series);
                    } else {
                        metricData = new UnfrozenMetricData(timeSelection, series);
                    }
                    // A sort key set through sortingNumber() is kept; only the MIN_VALUE default
                    // is replaced.
                    if (needsSortingNumber && sortingNumber.doubleValue() == Double.MIN_VALUE) {
                        sortingNumber = metric.getReportValue(metricDisplayInfo);
                    }
                }
                metric = null;
            }
        }
        return this;
    }

    public DatasetBuilder noSortingNumber() {
        this.needsSortingNumber = false;
        return this;
    }

    public DatasetBuilder sortingNumber(final Number sortingNumber) {
        this.sortingNumber = sortingNumber;
        return this;
    }

    /**
     * An explicit colour wins, then the display info colour; the result is null when neither
     * exists, and the composite panel then picks a palette colour by index.
     */
    public Color getColor() {
        if (color != null) {
            return color;
        } else if (metricDisplayInfo != null) {
            return metricDisplayInfo.getColor();
        }
        return null;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public String getDataName() {
        return dataName != null ? dataName : metricDisplayInfo.getShortName();
    }

    public boolean isOptional() {
        return optional;
    }

    /** Uses a dashed stroke with the dash phase of the failed line. */
    public DatasetBuilder dashed() {
        // Width 2 with round caps and joins and a 5-on, 5-off dash pattern; the dash phase is
        // taken from the failed edge line.
        stroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 3f, new float[] { 5.0f, 5.0f },
                ABlueEdgeRealizer.FAILED_LINE_2.getDashPhase()));
        return this;
    }

    /**
     * Calls create through getMetricData, so this check can use up and clear the metric reference.
     */
    public boolean hasMetricData() {
        return getMetricData() != null;
    }

}
