package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ServedTrace complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ServedTrace">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RequestPattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="StitchingCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="KV" type="{}KV" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="ServedChild" type="{}ServedChild" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="machine" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="pid" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="protocol" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="port" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="traceid" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServedTrace", propOrder = {
    "requestPattern",
    "stitchingCount",
    "kv",
    "servedChild"
})
public class ServedTrace {

    // Required, but a missing element still unmarshals as null. This field is written first, ahead
    // of the optional elements.
    @XmlElement(name = "RequestPattern", required = true)
    protected String requestPattern;
    // Optional count. Null means the element is absent and it is omitted on marshal.
    @XmlElement(name = "StitchingCount")
    protected Integer stitchingCount;
    // Every KV element is written before every ServedChild element, whatever order items were
    // added in.
    @XmlElement(name = "KV")
    protected List<KV> kv;
    @XmlElement(name = "ServedChild")
    protected List<ServedChild> servedChild;
    // Machine and protocol are required attributes held as Strings. No format is checked, and
    // absence leaves them null.
    @XmlAttribute(name = "machine", required = true)
    protected String machine;
    // Primitive field, so a missing pid unmarshals as 0 and is always written.
    @XmlAttribute(name = "pid", required = true)
    protected int pid;
    @XmlAttribute(name = "protocol", required = true)
    protected String protocol;
    // Also primitive, so a missing port reads as 0.
    @XmlAttribute(name = "port", required = true)
    protected int port;
    // Optional, so this is an Integer that is null when the attribute is absent.
    @XmlAttribute(name = "traceid")
    protected Integer traceid;

    /**
     * Gets the value of the requestPattern property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRequestPattern() {
        return requestPattern;
    }

    /**
     * Sets the value of the requestPattern property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRequestPattern(String value) {
        this.requestPattern = value;
    }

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
        // Created lazily and changed in place, since there is no setter. Null and empty both
        // marshal as no KV elements.
        if (kv == null) {
            kv = new ArrayList<KV>();
        }
        return this.kv;
    }

    /**
     * Gets the value of the servedChild property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the servedChild property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServedChild().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServedChild }
     *
     *
     * @return
     *     The value of the servedChild property.
     */
    public List<ServedChild> getServedChild() {
        // Same lazy rule as getKV. Add children through the returned live list.
        if (servedChild == null) {
            servedChild = new ArrayList<ServedChild>();
        }
        return this.servedChild;
    }

    /**
     * Gets the value of the machine property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMachine() {
        return machine;
    }

    /**
     * Sets the value of the machine property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMachine(String value) {
        this.machine = value;
    }

    /**
     * Gets the value of the pid property.
     *
     */
    public int getPid() {
        return pid;
    }

    /**
     * Sets the value of the pid property.
     *
     */
    public void setPid(int value) {
        this.pid = value;
    }

    /**
     * Gets the value of the protocol property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the value of the protocol property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setProtocol(String value) {
        this.protocol = value;
    }

    /**
     * Gets the value of the port property.
     *
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     *
     */
    public void setPort(int value) {
        this.port = value;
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
