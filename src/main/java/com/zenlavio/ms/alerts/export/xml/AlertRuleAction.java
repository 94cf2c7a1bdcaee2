package com.zenlavio.ms.alerts.export.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the action element of an AlertRule.
 * 
 * <pre>
 * &lt;element name="action">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;attribute name="label" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="actionType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="isDefault" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *         &lt;attribute name="config" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;/restriction>
 *     &lt;/complexContent>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "action")
public class AlertRuleAction {

    @XmlAttribute(name = "label", required = true)
    protected String label;
    // Left out when the label names no configured action.
    @XmlAttribute(name = "actionType")
    protected String actionType;
    @XmlAttribute(name = "isDefault")
    protected Boolean isDefault;
    @XmlAttribute(name = "config")
    protected String config;

    public void setLabel(String value) {
        this.label = value;
    }

    public void setActionType(String value) {
        this.actionType = value;
    }

    public void setIsDefault(Boolean value) {
        this.isDefault = value;
    }

    public void setConfig(String value) {
        this.config = value;
    }

}
