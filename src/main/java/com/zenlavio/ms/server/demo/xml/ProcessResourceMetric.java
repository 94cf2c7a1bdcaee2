package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessResourceMetric complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ProcessResourceMetric">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AggregateCpuPercentage" type="{}DemoMetricField"/>
 *         &lt;element name="AggregateMemoryPercentage" type="{}DemoMetricField"/>
 *         &lt;element name="PagesInput" type="{}DemoMetricField"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessResourceMetric", propOrder = {
    "aggregateCpuPercentage",
    "aggregateMemoryPercentage",
    "pagesInput"
})
public class ProcessResourceMetric {

    // These are the same three elements as in MachineResourceMetric, but with no network or
    // PagesOutput fields. Their order comes from propOrder. The required flag is not enforced on
    // unmarshal, so each field may be null.
    @XmlElement(name = "AggregateCpuPercentage", required = true)
    protected DemoMetricField aggregateCpuPercentage;
    @XmlElement(name = "AggregateMemoryPercentage", required = true)
    protected DemoMetricField aggregateMemoryPercentage;
    @XmlElement(name = "PagesInput", required = true)
    protected DemoMetricField pagesInput;

    /**
     * Gets the value of the aggregateCpuPercentage property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getAggregateCpuPercentage() {
        // Returns the held instance, not a copy. Edits through it show in the next marshal.
        return aggregateCpuPercentage;
    }

    /**
     * Sets the value of the aggregateCpuPercentage property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setAggregateCpuPercentage(DemoMetricField value) {
        this.aggregateCpuPercentage = value;
    }

    /**
     * Gets the value of the aggregateMemoryPercentage property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getAggregateMemoryPercentage() {
        return aggregateMemoryPercentage;
    }

    /**
     * Sets the value of the aggregateMemoryPercentage property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setAggregateMemoryPercentage(DemoMetricField value) {
        this.aggregateMemoryPercentage = value;
    }

    /**
     * Gets the value of the pagesInput property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getPagesInput() {
        return pagesInput;
    }

    /**
     * Sets the value of the pagesInput property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setPagesInput(DemoMetricField value) {
        // Stores the reference as given, and null clears the element. The same rule holds for the
        // other two setters here.
        this.pagesInput = value;
    }

}
