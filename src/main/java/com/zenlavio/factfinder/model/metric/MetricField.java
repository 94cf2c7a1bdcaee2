/*
 * Pairs one metric with the display information used to read it; both references are public and
 * fixed at construction, and the finders return collections of these pairs.
 */
package com.zenlavio.factfinder.model.metric;

public class MetricField<T extends IMetric>
{
    public MetricField(T metric, MetricDisplayInformation mdi)
    {
        this.metric = metric;
        this.mdi = mdi;
    }
    
    public final T metric;
    public final MetricDisplayInformation mdi;

    //---------------------------------------------------------------
    // Section: Public Base Class Overrides
    //---------------------------------------------------------------
    
    public String toString()
    {
        // Gives the metric's simple class name followed by the display information in brackets;
        // the metric must be non-null.
        return metric.getClass().getSimpleName() + "[" + mdi + "]";
    }
    
    //---------------------------------------------------------------
    // Section: Public Static Creation Interface
    //---------------------------------------------------------------
    
    public static <M extends IMetric> MetricField<M> create(M metric, MetricDisplayInformation mdi)
    {
        // Lets the type argument be inferred from the metric instead of spelled out at the call
        // site.
        return new MetricField<M>(metric, mdi);
    }
}
