package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Traces not explained to a particular binary.
 *
 *
 * <p>Java class for Port complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Port">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServerResponseMetric" type="{}ServerResponseMetric"/>
 *         &lt;element name="Tx" type="{}Port.Tx" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="port" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="clientcloud" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="bind" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Port", propOrder = {
    "serverResponseMetric",
    "tx"
})
public class Port {

    // This element is required, but it is left null if absent on unmarshal, so check before use.
    @XmlElement(name = "ServerResponseMetric", required = true)
    protected ServerResponseMetric serverResponseMetric;
    @XmlElement(name = "Tx")
    protected List<Tx> tx;
    // Primitive field, so a missing attribute unmarshals as 0 and is always written on marshal.
    @XmlAttribute(name = "port", required = true)
    protected int port;
    // Kept as a plain String although the schema type is anySimpleType. No parsing or format check
    // is done here.
    @XmlAttribute(name = "clientcloud")
    protected String clientcloud;
    // The field is a nullable Boolean, unlike the primitive port, so it can hold three states:
    // true, false and null.
    @XmlAttribute(name = "bind")
    protected Boolean bind;

    // The schema default is applied here rather than in the getter. An unmarshalled Port with no
    // bind attribute reads true, and a new Port marshals bind="true" explicitly.
    public Port() {
        this.bind = true;
    }

    /**
     * Gets the value of the serverResponseMetric property.
     *
     * @return
     *     possible object is
     *     {@link ServerResponseMetric }
     *
     */
    public ServerResponseMetric getServerResponseMetric() {
        return serverResponseMetric;
    }

    /**
     * Sets the value of the serverResponseMetric property.
     *
     * @param value
     *     allowed object is
     *     {@link ServerResponseMetric }
     *
     */
    public void setServerResponseMetric(ServerResponseMetric value) {
        this.serverResponseMetric = value;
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
     * {@link Port.Tx }
     *
     *
     * @return
     *     The value of the tx property.
     */
    public List<Port.Tx> getTx() {
        if (tx == null) {
            tx = new ArrayList<Port.Tx>();
        }
        return this.tx;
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
     * Gets the value of the clientcloud property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getClientcloud() {
        return clientcloud;
    }

    /**
     * Sets the value of the clientcloud property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setClientcloud(String value) {
        this.clientcloud = value;
    }

    /**
     * Gets the value of the bind property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isBind() {
        // This can return null, but only after setBind(null). Callers that unbox to boolean must
        // check first.
        return bind;
    }

    /**
     * Sets the value of the bind property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setBind(Boolean value) {
        // Null removes the attribute from output and leaves isBind returning null, not the schema
        // default of true.
        this.bind = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Causes" type="{}DemoShard" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *       &lt;attribute name="traceid" type="{http://www.w3.org/2001/XMLSchema}int" default="" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Tx
        extends ServedTx
    {


    }

}
