package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AShardRequest")
@XmlSeeAlso({
        // Lets JAXB know both concrete request types when binding through this abstract base.
        ShardRequest.class,
        ShardRequestComposite.class
})
public abstract class AShardRequest {

    @XmlAttribute(name = "protocol", required = true)
    protected String protocol;
    // Boxed so an absent attribute stays null rather than reading as 0.
    @XmlAttribute(name = "transport")
    protected Integer transport;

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
     * Sets the value of the protocol property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProtocol(final String value) {
        protocol = value;
    }

    /**
     * Gets the value of the transport property, 6 if it is not set.
     */
    public int getTransport() {
        // An absent transport reads as 6, while the stored field stays null.
        return transport == null ? 6 : transport;
    }

    /**
     * Sets the value of the transport property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setTransport(final Integer value) {
        transport = value;
    }

}
