package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ADemoMetric complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="ADemoMetric">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NumCompletedResponses" type="{}DemoMetricField"/>
 *         &lt;element name="TotalResponseTime" type="{}DemoMetricField"/>
 *         &lt;element name="BytesSent" type="{}DemoMetricField"/>
 *         &lt;element name="BytesReceived" type="{}DemoMetricField"/>
 *         &lt;element name="MaxResponseTime" type="{}DemoMetricField"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADemoMetric", propOrder = {
        "numCompletedResponses",
        "totalResponseTime",
        "bytesSent",
        "bytesReceived",
        "maxResponseTime"
})
@XmlSeeAlso({
        // Naming the subclasses lets JAXB bind them when a context is built from this abstract
        // type alone.
        ReadWaitMetric.class,
        ServerResponseMetric.class
})
public abstract class ADemoMetric {

    // Each field maps to a capitalized XML element. The propOrder above fixes the order they are
    // written in, matching the schema sequence.
    @XmlElement(name = "NumCompletedResponses", required = true)
    protected DemoMetricField numCompletedResponses;
    // All five elements are marked required in the schema. Each holds a DemoMetricField that
    // DemoValue turns into a number.
    @XmlElement(name = "TotalResponseTime", required = true)
    protected DemoMetricField totalResponseTime;
    @XmlElement(name = "BytesSent", required = true)
    protected DemoMetricField bytesSent;
    @XmlElement(name = "BytesReceived", required = true)
    protected DemoMetricField bytesReceived;
    @XmlElement(name = "MaxResponseTime", required = true)
    protected DemoMetricField maxResponseTime;

    /**
     * Gets the value of the numCompletedResponses property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getNumCompletedResponses() {
        // Returns the field as stored, which is null if it was never set or bound.
        return numCompletedResponses;
    }

    /**
     * Sets the value of the numCompletedResponses property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setNumCompletedResponses(final DemoMetricField value) {
        // Stores the passed object itself, not a copy, so later changes to it show through.
        numCompletedResponses = value;
    }

    /**
     * Gets the value of the totalResponseTime property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getTotalResponseTime() {
        return totalResponseTime;
    }

    /**
     * Sets the value of the totalResponseTime property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setTotalResponseTime(final DemoMetricField value) {
        totalResponseTime = value;
    }

    /**
     * Gets the value of the bytesSent property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getBytesSent() {
        return bytesSent;
    }

    /**
     * Sets the value of the bytesSent property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setBytesSent(final DemoMetricField value) {
        bytesSent = value;
    }

    /**
     * Gets the value of the bytesReceived property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getBytesReceived() {
        return bytesReceived;
    }

    /**
     * Sets the value of the bytesReceived property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setBytesReceived(final DemoMetricField value) {
        bytesReceived = value;
    }

    /**
     * Gets the value of the maxResponseTime property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getMaxResponseTime() {
        return maxResponseTime;
    }

    /**
     * Sets the value of the maxResponseTime property.
     *
     * @param value allowed object is
     *              {@link DemoMetricField }
     */
    public void setMaxResponseTime(final DemoMetricField value) {
        maxResponseTime = value;
    }

}
