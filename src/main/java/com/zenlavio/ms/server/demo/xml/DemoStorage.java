package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoStorage complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoStorage">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StorageResourceMetric" type="{}StorageResourceMetric"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoStorage", propOrder = {
        "storageResourceMetric"
})
public class DemoStorage {

    // Required by the schema, but the field is null if the element was missing.
    @XmlElement(name = "StorageResourceMetric", required = true)
    protected StorageResourceMetric storageResourceMetric;
    // Required name attribute, stored as given.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the storageResourceMetric property.
     *
     * @return possible object is
     *         {@link StorageResourceMetric }
     */
    public StorageResourceMetric getStorageResourceMetric() {
        // May be null when the element was absent.
        return storageResourceMetric;
    }

    /**
     * Sets the value of the storageResourceMetric property.
     *
     * @param value allowed object is
     *              {@link StorageResourceMetric }
     */
    public void setStorageResourceMetric(final StorageResourceMetric value) {
        // Stores the passed object itself, not a copy.
        storageResourceMetric = value;
    }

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

}
