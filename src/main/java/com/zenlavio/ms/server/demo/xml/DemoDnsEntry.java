package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoDnsEntry complex type: a name the demo collector has resolved.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoDnsEntry">
 *   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="ip" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoDnsEntry")
public class DemoDnsEntry {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Dotted IPv4 text; DemoTool reserves it so the cloud address never collides with it.
    @XmlAttribute(name = "ip", required = true)
    protected String ip;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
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

}
