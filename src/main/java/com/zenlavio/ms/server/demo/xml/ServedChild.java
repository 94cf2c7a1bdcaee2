package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ServedChild complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ServedChild">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StitchingCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="KV" type="{}KV" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="traceid" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServedChild", propOrder = {
    "stitchingCount",
    "kv"
})
public class ServedChild {

    // Integer rather than int because StitchingCount is optional. Null means absent, and the
    // element is then left out when marshalled.
    @XmlElement(name = "StitchingCount")
    protected Integer stitchingCount;
    @XmlElement(name = "KV")
    protected List<KV> kv;
    // Optional attribute, null when absent, so unboxing it without a check throws.
    @XmlAttribute(name = "traceid")
    protected Integer traceid;

    /**
     * Gets the value of the stitchingCount property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getStitchingCount() {
        return stitchingCount;
    }

    /**
     * Sets the value of the stitchingCount property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setStitchingCount(Integer value) {
        this.stitchingCount = value;
    }

    /**
     * Gets the value of the kv property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the kv property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKV().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KV }
     *
     *
     * @return
     *     The value of the kv property.
     */
    public List<KV> getKV() {
        // Created on first call and changed in place, since there is no setter. An empty list
        // marshals as no KV elements.
        if (kv == null) {
            kv = new ArrayList<KV>();
        }
        return this.kv;
    }

    /**
     * Gets the value of the traceid property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getTraceid() {
        return traceid;
    }

    /**
     * Sets the value of the traceid property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setTraceid(Integer value) {
        this.traceid = value;
    }

}
