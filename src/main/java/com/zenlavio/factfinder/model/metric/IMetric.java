package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.io.BlueSerializable;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Toplevel interface for all Metric objects
 */
public interface IMetric extends BlueSerializable {

    public boolean hasData();
    
    public boolean hasData(MetricDisplayInformation displayInfo);

    public boolean hasNonZeroData(MetricDisplayInformation displayInfo);
    
    @Nullable 
    public List<Downsample> getValueSeries(MetricDisplayInformation displayInfo);

    @Nullable
    public List<Number> getAverageSeries(MetricDisplayInformation displayInfo);

    @Nullable
    public List<Number> getTotalSeries(MetricDisplayInformation displayInfo);

    @Nullable
    public List<Number> getMaxSeries(MetricDisplayInformation displayInfo);
    
    @Nullable
    public Number getMax(MetricDisplayInformation displayInfo);

    @Nullable
    public Number getSum(MetricDisplayInformation displayInfo);
    
    @Nullable
    public Number getAverage(MetricDisplayInformation displayInfo);

    @Nullable
    public Number getReportValue(MetricDisplayInformation displayInfo);

    @Nullable 
    public MetricSource getSource();

    /**
     * @return Returns true if the data behind this {@link IMetric} has been approximated.
     */
    public boolean isDataApproximate();
        
    /**
     * Does this Metric have the given MetricField?
     * This does not mean the MetricField has data.
     */
    public boolean hasField(MetricDisplayInformation displayInfo);

}
