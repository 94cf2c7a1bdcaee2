package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MachineResourceMetric complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="MachineResourceMetric">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AggregateCpuPercentage" type="{}DemoMetricField"/>
 *         &lt;element name="AggregateMemoryPercentage" type="{}DemoMetricField"/>
 *         &lt;element name="TotalNetworkBytesReceived" type="{}DemoMetricField"/>
 *         &lt;element name="TotalNetworkBytesSent" type="{}DemoMetricField"/>
 *         &lt;element name="PagesInput" type="{}DemoMetricField"/>
 *         &lt;element name="PagesOutput" type="{}DemoMetricField"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MachineResourceMetric", propOrder = {
    "aggregateCpuPercentage",
    "aggregateMemoryPercentage",
    "totalNetworkBytesReceived",
    "totalNetworkBytesSent",
    "pagesInput",
    "pagesOutput"
})
public class MachineResourceMetric {

    // Field order must match the propOrder list above, which fixes the element order the schema
    // sequence demands. Every propOrder name must match a field here, or building the JAXB context
    // fails. The required flag is not checked when unmarshalling without a schema, so any of these
    // six fields can be null.
    @XmlElement(name = "AggregateCpuPercentage", required = true)
    protected DemoMetricField aggregateCpuPercentage;
    @XmlElement(name = "AggregateMemoryPercentage", required = true)
    protected DemoMetricField aggregateMemoryPercentage;
    @XmlElement(name = "TotalNetworkBytesReceived", required = true)
    protected DemoMetricField totalNetworkBytesReceived;
    @XmlElement(name = "TotalNetworkBytesSent", required = true)
    protected DemoMetricField totalNetworkBytesSent;
    @XmlElement(name = "PagesInput", required = true)
    protected DemoMetricField pagesInput;
    // This is the last element in the sequence. A new element goes after this field and at the end
    // of propOrder, so existing documents keep their order.
    @XmlElement(name = "PagesOutput", required = true)
    protected DemoMetricField pagesOutput;

    /**
     * Gets the value of the aggregateCpuPercentage property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getAggregateCpuPercentage() {
        // Returns the held instance, not a copy, so changes made through it show in the next
        // marshal.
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
        // Keeps the given reference as is, and passing null drops the element from this object.
        // The same rule holds for every setter in this class.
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
     * Gets the value of the totalNetworkBytesReceived property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getTotalNetworkBytesReceived() {
        return totalNetworkBytesReceived;
    }

    /**
     * Sets the value of the totalNetworkBytesReceived property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setTotalNetworkBytesReceived(DemoMetricField value) {
        this.totalNetworkBytesReceived = value;
    }

    /**
     * Gets the value of the totalNetworkBytesSent property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getTotalNetworkBytesSent() {
        return totalNetworkBytesSent;
    }

    /**
     * Sets the value of the totalNetworkBytesSent property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setTotalNetworkBytesSent(DemoMetricField value) {
        this.totalNetworkBytesSent = value;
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
        // PagesInput and PagesOutput are independent fields; this getter reads only the input one.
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
        this.pagesInput = value;
    }

    /**
     * Gets the value of the pagesOutput property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getPagesOutput() {
        return pagesOutput;
    }

    /**
     * Sets the value of the pagesOutput property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setPagesOutput(DemoMetricField value) {
        this.pagesOutput = value;
    }

}
