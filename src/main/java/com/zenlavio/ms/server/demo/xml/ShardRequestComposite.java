package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The composite shard is the entry shard we know the outcome from, eg the port the frontend started at.
 *
 * <p>Java class for ShardRequestComposite complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ShardRequestComposite">
 *   &lt;complexContent>
 *     &lt;extension base="{}AShardRequest">
 *       &lt;sequence>
 *         &lt;element name="RequestPattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Causes" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Request" type="{}ShardRequest" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="ip" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="port" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="frontend" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShardRequestComposite", propOrder = {
    "requestPattern",
    "causes"
})
public class ShardRequestComposite
    extends AShardRequest
{

    // Required and written first after the inherited AShardRequest content. A missing element
    // leaves it null.
    @XmlElement(name = "RequestPattern", required = true)
    protected String requestPattern;
    // This is a single wrapper object, not a list. Null means no Causes element is written.
    @XmlElement(name = "Causes")
    protected ShardRequestComposite.Causes causes;
    // Optional. The field can be null even though getIp never returns null.
    @XmlAttribute(name = "ip")
    protected String ip;
    // Primitive, so a missing port reads as 0 and a missing frontend reads as false.
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "frontend", required = true)
    protected boolean frontend;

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
     * Gets the value of the causes property.
     *
     * @return
     *     possible object is
     *     {@link ShardRequestComposite.Causes }
     *
     */
    public ShardRequestComposite.Causes getCauses() {
        return causes;
    }

    /**
     * Sets the value of the causes property.
     *
     * @param value
     *     allowed object is
     *     {@link ShardRequestComposite.Causes }
     *
     */
    public void setCauses(ShardRequestComposite.Causes value) {
        this.causes = value;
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
        if (ip == null) {
            return "0.0.0.0";
        } else {
            return ip;
        }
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
     * Gets the value of the frontend property.
     *
     */
    public boolean isFrontend() {
        return frontend;
    }

    /**
     * Sets the value of the frontend property.
     *
     */
    public void setFrontend(boolean value) {
        this.frontend = value;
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
     *         &lt;element name="Request" type="{}ShardRequest" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "request"
    })
    public static class Causes {

        // The schema asks for at least one Request inside Causes, but an empty list writes none.
        // Leave causes null when there are no requests.
        @XmlElement(name = "Request", required = true)
        protected List<ShardRequest> request;

        /**
         * Gets the value of the request property.
         *
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the request property.
         *
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getRequest().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ShardRequest }
         *
         *
         * @return
         *     The value of the request property.
         */
        public List<ShardRequest> getRequest() {
            // Created on first call and changed in place through the returned list, since there is
            // no setter.
            if (request == null) {
                request = new ArrayList<ShardRequest>();
            }
            return this.request;
        }

    }

}
