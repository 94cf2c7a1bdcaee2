package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShardRequest complex type: a leaf cause of a {@link ShardRequestComposite},
 * which has no causes of its own.
 * <p/>
 * <pre>
 * &lt;complexType name="ShardRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{}AShardRequest">
 *       &lt;sequence>
 *         &lt;element name="RequestPattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
@XmlType(name = "ShardRequest", propOrder = {
    "requestPattern"
})
public class ShardRequest
    extends AShardRequest
{

    @XmlElement(name = "RequestPattern", required = true)
    protected String requestPattern;
    // Only read for a back-end request (frontend false).
    @XmlAttribute(name = "ip")
    protected String ip;
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "frontend", required = true)
    protected boolean frontend;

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
     * Gets the value of the frontend property.
     */
    public boolean isFrontend() {
        return frontend;
    }

}
