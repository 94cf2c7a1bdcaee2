package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ClientTrace complex type: the client side of a traced request, optionally
 * stitched to a {@link ServedTrace} of the same group by its traceid.
 * <p/>
 * <pre>
 * &lt;complexType name="ClientTrace">
 *   &lt;sequence>
 *     &lt;element name="RequestPattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="KV" type="{}KV" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;attribute name="machine" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="pid" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   &lt;attribute name="protocol" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="ip" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="port" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   &lt;attribute name="stitchToServed" type="{http://www.w3.org/2001/XMLSchema}int" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientTrace", propOrder = {
    "requestPattern",
    "kv"
})
public class ClientTrace {

    @XmlElement(name = "RequestPattern", required = true)
    protected String requestPattern;
    @XmlElement(name = "KV")
    protected List<KV> kv;
    @XmlAttribute(name = "machine", required = true)
    protected String machine;
    @XmlAttribute(name = "pid", required = true)
    protected int pid;
    @XmlAttribute(name = "protocol", required = true)
    protected String protocol;
    // The remote (server) address and port the client called.
    @XmlAttribute(name = "ip", required = true)
    protected String ip;
    @XmlAttribute(name = "port", required = true)
    protected int port;
    // Null when the trace is not stitched.
    @XmlAttribute(name = "stitchToServed")
    protected Integer stitchToServed;

    /**
     * Gets the value of the requestPattern property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getRequestPattern() {
        return requestPattern;
    }

    /**
     * Gets the value of the kv property, a live list created on first read.
     */
    public List<KV> getKV() {
        if (kv == null) {
            kv = new ArrayList<KV>();
        }
        return this.kv;
    }

    /**
     * Gets the value of the machine property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getMachine() {
        return machine;
    }

    /**
     * Gets the value of the pid property.
     */
    public int getPid() {
        return pid;
    }

    /**
     * Gets the value of the protocol property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Gets the value of the ip property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getIp() {
        return ip;
    }

    /**
     * Gets the value of the port property.
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets the value of the stitchToServed property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getStitchToServed() {
        return stitchToServed;
    }

}
