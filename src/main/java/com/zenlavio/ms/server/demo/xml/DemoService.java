package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoService complex type: an OS service hosted by a demo process.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoService">
 *   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="display" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoService")
public class DemoService {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "display", required = true)
    protected String display;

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
     * Gets the value of the display property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDisplay() {
        return display;
    }

}
