package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AVirtualMetric", propOrder = {
        "aggregateCpuPercentage",
        "aggregateMemoryPercentage",
        "totalNetworkKBpsReceived",
        "totalNetworkKBpsSent"
})
@XmlSeeAlso({
        // Naming both subclasses lets JAXB bind them when only this abstract type is given to the
        // context.
        HostSystemResourceMetric.class,
        VmResourceMetric.class
})
public abstract class AVirtualMetric {

    // Four required metric elements, written in propOrder sequence. The XML names differ from the
    // field names only in their leading capital.
    @XmlElement(name = "AggregateCpuPercentage", required = true)
    protected DemoMetricField aggregateCpuPercentage;
    @XmlElement(name = "AggregateMemoryPercentage", required = true)
    protected DemoMetricField aggregateMemoryPercentage;
    @XmlElement(name = "TotalNetworkKBpsReceived", required = true)
    protected DemoMetricField totalNetworkKBpsReceived;
    @XmlElement(name = "TotalNetworkKBpsSent", required = true)
    protected DemoMetricField totalNetworkKBpsSent;

    /**
     * Gets the value of the aggregateCpuPercentage property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getAggregateCpuPercentage() {
        // Null if the element was never set or bound.
        return aggregateCpuPercentage;
    }

    /**
     * Sets the value of the aggregateCpuPercentage property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setAggregateCpuPercentage(final DemoMetricField value) {
        // Stores the passed object itself, not a copy.
        aggregateCpuPercentage = value;
    }

    /**
     * Gets the value of the aggregateMemoryPercentage property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getAggregateMemoryPercentage() {
        return aggregateMemoryPercentage;
    }

    /**
     * Sets the value of the aggregateMemoryPercentage property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setAggregateMemoryPercentage(final DemoMetricField value) {
        aggregateMemoryPercentage = value;
    }

    /**
     * Gets the value of the totalNetworkKBpsReceived property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getTotalNetworkKBpsReceived() {
        return totalNetworkKBpsReceived;
    }

    /**
     * Sets the value of the totalNetworkKBpsReceived property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setTotalNetworkKBpsReceived(final DemoMetricField value) {
        totalNetworkKBpsReceived = value;
    }

    /**
     * Gets the value of the totalNetworkKBpsSent property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getTotalNetworkKBpsSent() {
        return totalNetworkKBpsSent;
    }

    /**
     * Sets the value of the totalNetworkKBpsSent property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setTotalNetworkKBpsSent(final DemoMetricField value) {
        totalNetworkKBpsSent = value;
    }

}
