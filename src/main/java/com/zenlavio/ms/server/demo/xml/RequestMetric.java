package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RequestMetric complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="RequestMetric">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NumCompletedResponses" type="{}DemoMetricField"/>
 *         &lt;element name="TotalBytes" type="{}DemoMetricField"/>
 *         &lt;element name="TotalResponseTime" type="{}DemoMetricField"/>
 *         &lt;element name="NumErrors" type="{}DemoMetricField"/>
 *         &lt;element name="MaxResponseTime" type="{}DemoMetricField"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestMetric", propOrder = {
    "numCompletedResponses",
    "totalBytes",
    "totalResponseTime",
    "numErrors",
    "maxResponseTime"
})
public class RequestMetric {

    // The five elements are written in propOrder order. The required flag is not checked on
    // unmarshal, so any of them may be null.
    @XmlElement(name = "NumCompletedResponses", required = true)
    protected DemoMetricField numCompletedResponses;
    @XmlElement(name = "TotalBytes", required = true)
    protected DemoMetricField totalBytes;
    // TotalResponseTime and MaxResponseTime are separate stored fields. Nothing in this class
    // derives one from the other or from NumCompletedResponses.
    @XmlElement(name = "TotalResponseTime", required = true)
    protected DemoMetricField totalResponseTime;
    @XmlElement(name = "NumErrors", required = true)
    protected DemoMetricField numErrors;
    @XmlElement(name = "MaxResponseTime", required = true)
    protected DemoMetricField maxResponseTime;

    /**
     * Gets the value of the numCompletedResponses property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getNumCompletedResponses() {
        // Returns the held instance, not a copy, so edits through it show in the next marshal.
        return numCompletedResponses;
    }

    /**
     * Sets the value of the numCompletedResponses property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setNumCompletedResponses(DemoMetricField value) {
        // Stores the given reference as is, and null clears the element. All setters here behave
        // alike.
        this.numCompletedResponses = value;
    }

    /**
     * Gets the value of the totalBytes property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getTotalBytes() {
        return totalBytes;
    }

    /**
     * Sets the value of the totalBytes property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setTotalBytes(DemoMetricField value) {
        this.totalBytes = value;
    }

    /**
     * Gets the value of the totalResponseTime property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getTotalResponseTime() {
        return totalResponseTime;
    }

    /**
     * Sets the value of the totalResponseTime property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setTotalResponseTime(DemoMetricField value) {
        this.totalResponseTime = value;
    }

    /**
     * Gets the value of the numErrors property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getNumErrors() {
        return numErrors;
    }

    /**
     * Sets the value of the numErrors property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setNumErrors(DemoMetricField value) {
        this.numErrors = value;
    }

    /**
     * Gets the value of the maxResponseTime property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getMaxResponseTime() {
        return maxResponseTime;
    }

    /**
     * Sets the value of the maxResponseTime property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setMaxResponseTime(DemoMetricField value) {
        this.maxResponseTime = value;
    }

}
