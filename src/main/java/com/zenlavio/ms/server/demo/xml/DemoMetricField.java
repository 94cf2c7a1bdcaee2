package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoMetricField complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoMetricField">
 *   &lt;attribute name="good" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="bad" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 * Each value is a number ("5") or a hyphenated range ("5-10") that DemoValue draws from.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoMetricField")
public class DemoMetricField {

    // The value used in good mode, and in problem mode when no bad value is given.
    @XmlAttribute(name = "good", required = true)
    protected String good;
    // Optional. Null or empty means problem mode keeps the good value.
    @XmlAttribute(name = "bad")
    protected String bad;

    /**
     * Gets the value of the good property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getGood() {
        return good;
    }

    /**
     * Gets the value of the bad property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getBad() {
        return bad;
    }

}
