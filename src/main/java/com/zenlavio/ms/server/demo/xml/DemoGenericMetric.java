package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoGenericMetric complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoGenericMetric">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DemoGenericMetricField" type="{}DemoGenericMetricField" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoGenericMetric", propOrder = {
        "name",
        "demoGenericMetricField"
})
public class DemoGenericMetric {

    // Required text naming this metric. It is null if the element was missing.
    @XmlElement(name = "Name", required = true)
    protected String name;
    // The schema expects one or more fields. The list is created empty on first read when none
    // were bound.
    @XmlElement(name = "DemoGenericMetricField", required = true)
    protected List<DemoGenericMetricField> demoGenericMetricField;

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
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(final String value) {
        name = value;
    }

    /**
     * Gets the value of the demoGenericMetricField property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the demoGenericMetricField property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDemoGenericMetricField().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoGenericMetricField }
     */
    public List<DemoGenericMetricField> getDemoGenericMetricField() {
        // Returns the live list, so callers add fields to it instead of setting it.
        if (demoGenericMetricField == null) {
            demoGenericMetricField = new ArrayList<>();
        }
        return demoGenericMetricField;
    }

}
