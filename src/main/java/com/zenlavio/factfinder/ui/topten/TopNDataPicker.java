package com.zenlavio.factfinder.ui.topten;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

/**
 * Feeds TopNPanel's ranking. A null from getData leaves that item out of the ranking.
 */
public interface TopNDataPicker<T> {

    /** Get a number to represent the data to be used in the hottest spots calculation */ 
    Number getData(T el);
    
    /** Get the type of data we are using to calculate the spots */
    MetricDisplayInformation.MetricType getMetricType();
    
    /** Get a metric for more detailed information about the data. */
    IMetric getMetric(T el); 
}
