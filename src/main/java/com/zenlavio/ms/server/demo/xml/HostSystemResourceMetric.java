package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostSystemResourceMetric complex type: the metrics of one VMware host.
 * <p/>
 * <pre>
 * &lt;complexType name="HostSystemResourceMetric">
 *   &lt;complexContent>
 *     &lt;extension base="{}AVirtualMetric">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostSystemResourceMetric")
public class HostSystemResourceMetric
    extends AVirtualMetric
{

    // The host name, matching the host attribute of the collectors' VmWareInfo.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
    }

}
