package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ResultCode complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ResultCode">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Success"/>
 *         &lt;element ref="{}Error"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultCode", propOrder = {
    "success",
    "error"
})
public class ResultCode {

    // The element name is given as in the schema. Success is written before
    // error, as set by propOrder.
    @XmlElement(name = "Success", required = true)
    protected ResultCodeValue success;
    // Required like success, but left null if absent on unmarshal, so both getters can return
    // null.
    @XmlElement(name = "Error", required = true)
    protected ResultCodeValue error;

    /**
     * Gets the value of the success property.
     *
     * @return
     *     possible object is
     *     {@link ResultCodeValue }
     *
     */
    public ResultCodeValue getSuccess() {
        return success;
    }

    /**
     * Sets the value of the success property.
     *
     * @param value
     *     allowed object is
     *     {@link ResultCodeValue }
     *
     */
    public void setSuccess(ResultCodeValue value) {
        this.success = value;
    }

    /**
     * Gets the value of the error property.
     *
     * @return
     *     possible object is
     *     {@link ResultCodeValue }
     *
     */
    public ResultCodeValue getError() {
        return error;
    }

    /**
     * Sets the value of the error property.
     *
     * @param value
     *     allowed object is
     *     {@link ResultCodeValue }
     *
     */
    public void setError(ResultCodeValue value) {
        this.error = value;
    }

}
