package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReadWaitMetric complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ReadWaitMetric">
 *   &lt;complexContent>
 *     &lt;extension base="{}ADemoMetric">
 *       &lt;sequence>
 *         &lt;element name="ConnectsFailed" type="{}DemoMetricField"/>
 *         &lt;element name="NumPendingReads" type="{}DemoMetricField"/>
 *         &lt;element name="NumStalledReads" type="{}DemoMetricField"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReadWaitMetric", propOrder = {
    "connectsFailed",
    "numPendingReads",
    "numStalledReads"
})
public class ReadWaitMetric
    extends ADemoMetric
{

    // This type extends ADemoMetric, so content inherited from the base type is written first,
    // followed by these three elements in propOrder order. A missing element unmarshals as null.
    @XmlElement(name = "ConnectsFailed", required = true)
    protected DemoMetricField connectsFailed;
    @XmlElement(name = "NumPendingReads", required = true)
    protected DemoMetricField numPendingReads;
    @XmlElement(name = "NumStalledReads", required = true)
    protected DemoMetricField numStalledReads;

    /**
     * Gets the value of the connectsFailed property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getConnectsFailed() {
        // Returns the held instance, so a caller that changes it changes this metric too.
        return connectsFailed;
    }

    /**
     * Sets the value of the connectsFailed property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setConnectsFailed(DemoMetricField value) {
        // Stores the reference without copying, and null clears the element.
        this.connectsFailed = value;
    }

    /**
     * Gets the value of the numPendingReads property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getNumPendingReads() {
        return numPendingReads;
    }

    /**
     * Sets the value of the numPendingReads property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setNumPendingReads(DemoMetricField value) {
        this.numPendingReads = value;
    }

    /**
     * Gets the value of the numStalledReads property.
     *
     * @return
     *     possible object is
     *     {@link DemoMetricField }
     *
     */
    public DemoMetricField getNumStalledReads() {
        return numStalledReads;
    }

    /**
     * Sets the value of the numStalledReads property.
     *
     * @param value
     *     allowed object is
     *     {@link DemoMetricField }
     *
     */
    public void setNumStalledReads(DemoMetricField value) {
        this.numStalledReads = value;
    }

}
