package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoGenericMetricField complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoGenericMetricField">
 *   &lt;sequence>
 *     &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Unit" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Value" type="{}DemoMetricField"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoGenericMetricField", propOrder = {
        "name",
        "unit",
        "type",
        "value"
})
public class DemoGenericMetricField {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Unit", required = true)
    protected String unit;
    // A RawDataPointField.NumType name; the collector rejects an unknown one at startup.
    @XmlElement(name = "Type", required = true)
    protected String type;
    @XmlElement(name = "Value", required = true)
    protected DemoMetricField value;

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
     * Gets the value of the unit property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     *         {@link DemoMetricField }
     */
    public DemoMetricField getValue() {
        return value;
    }

}
