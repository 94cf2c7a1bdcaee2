package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OutLink complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="OutLink">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReadWaitMetric" type="{}ReadWaitMetric"/>
 *         &lt;element name="Tx" type="{}Tx" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ip" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="port" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="onlyBad" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutLink", propOrder = {
    "readWaitMetric",
    "tx"
})
public class OutLink {

    // This element is required and is written before every Tx element, as fixed by propOrder. It
    // is left null if absent on unmarshal.
    @XmlElement(name = "ReadWaitMetric", required = true)
    protected ReadWaitMetric readWaitMetric;
    // Stays null until getTx is called or unmarshalling meets a Tx element. There is no setter;
    // change the list in place.
    @XmlElement(name = "Tx")
    protected List<Tx> tx;
    @XmlAttribute(name = "ip", required = true)
    protected String ip;
    // The field is primitive, so a missing attribute unmarshals as 0, which can't be told apart
    // from port 0. It is always written on marshal.
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "onlyBad")
    protected Boolean onlyBad;

    /**
     * Gets the value of the readWaitMetric property.
     *
     * @return
     *     possible object is
     *     {@link ReadWaitMetric }
     *
     */
    public ReadWaitMetric getReadWaitMetric() {
        return readWaitMetric;
    }

    /**
     * Sets the value of the readWaitMetric property.
     *
     * @param value
     *     allowed object is
     *     {@link ReadWaitMetric }
     *
     */
    public void setReadWaitMetric(ReadWaitMetric value) {
        this.readWaitMetric = value;
    }

    /**
     * Gets the value of the tx property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tx property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTx().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Tx }
     *
     *
     * @return
     *     The value of the tx property.
     */
    public List<Tx> getTx() {
        // Created lazily so that an untouched object allocates nothing. An empty list and a null
        // one both marshal as no Tx elements.
        if (tx == null) {
            tx = new ArrayList<Tx>();
        }
        return this.tx;
    }

    /**
     * Gets the value of the ip property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the value of the ip property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIp(String value) {
        this.ip = value;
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
     * Gets the value of the onlyBad property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public boolean isOnlyBad() {
        // A missing attribute reads as false, but the field stays null, so marshalling still omits
        // onlyBad. Only setOnlyBad(Boolean.FALSE) writes onlyBad="false".
        if (onlyBad == null) {
            return false;
        } else {
            return onlyBad;
        }
    }

    /**
     * Sets the value of the onlyBad property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setOnlyBad(Boolean value) {
        // Null removes the attribute from output, and isOnlyBad then reads false.
        this.onlyBad = value;
    }

}
