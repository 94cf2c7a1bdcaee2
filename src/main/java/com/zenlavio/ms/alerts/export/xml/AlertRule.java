package com.zenlavio.ms.alerts.export.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertRule complex type.
 * 
 * <pre>
 * &lt;complexType name="AlertRule">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}action" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ruleType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="targetSystem" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="field" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="units" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="operator" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="threshold" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="span" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="hitsToFire" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="cycleTimeSeconds" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="backoffTimeMinutes" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertRule", propOrder = {
    "action"
})
public class AlertRule {

    // Field access maps this list to repeated action elements. It stays null until getAction() is
    // first called, and a null or empty list writes no action elements.
    protected List<AlertRuleAction> action;
    // The required flags only describe the schema. Marshalling does not check them, so a null
    // String attribute is simply left out.
    @XmlAttribute(name = "ruleType", required = true)
    protected String ruleType;
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "targetSystem", required = true)
    protected String targetSystem;
    @XmlAttribute(name = "field", required = true)
    protected String field;
    // Units is optional. The exporter leaves it null when there is no short unit name, so the
    // attribute is left out.
    @XmlAttribute(name = "units")
    protected String units;
    @XmlAttribute(name = "operator", required = true)
    protected String operator;
    // The int and boolean fields are always written, as 0 or false if never set, because
    // primitives cannot be null.
    @XmlAttribute(name = "threshold", required = true)
    protected int threshold;
    @XmlAttribute(name = "span", required = true)
    protected int span;
    @XmlAttribute(name = "hitsToFire", required = true)
    protected int hitsToFire;
    @XmlAttribute(name = "cycleTimeSeconds", required = true)
    protected int cycleTimeSeconds;
    @XmlAttribute(name = "enabled", required = true)
    protected boolean enabled;
    // This is an Integer rather than an int so that null can mean "no backoff", which leaves the
    // attribute out entirely.
    @XmlAttribute(name = "backoffTimeMinutes")
    protected Integer backoffTimeMinutes;

    /**
     * Gets the value of the action property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the action property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AlertRuleAction }
     * 
     * 
     */
    public List<AlertRuleAction> getAction() {
        // The list is created lazily, so this getter never returns null. Callers add to the
        // returned live list, since there is no setter.
        if (action == null) {
            action = new ArrayList<AlertRuleAction>();
        }
        return this.action;
    }

    /**
     * Gets the value of the ruleType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRuleType() {
        return ruleType;
    }

    /**
     * Sets the value of the ruleType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRuleType(String value) {
        this.ruleType = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the targetSystem property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetSystem() {
        return targetSystem;
    }

    /**
     * Sets the value of the targetSystem property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetSystem(String value) {
        this.targetSystem = value;
    }

    /**
     * Gets the value of the field property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setField(String value) {
        this.field = value;
    }

    /**
     * Gets the value of the units property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnits() {
        return units;
    }

    /**
     * Sets the value of the units property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnits(String value) {
        this.units = value;
    }

    /**
     * Gets the value of the operator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Sets the value of the operator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperator(String value) {
        this.operator = value;
    }

    /**
     * Gets the value of the threshold property.
     * 
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Sets the value of the threshold property.
     * 
     */
    public void setThreshold(int value) {
        this.threshold = value;
    }

    /**
     * Gets the value of the span property.
     * 
     */
    public int getSpan() {
        return span;
    }

    /**
     * Sets the value of the span property.
     * 
     */
    public void setSpan(int value) {
        this.span = value;
    }

    /**
     * Gets the value of the hitsToFire property.
     * 
     */
    public int getHitsToFire() {
        return hitsToFire;
    }

    /**
     * Sets the value of the hitsToFire property.
     * 
     */
    public void setHitsToFire(int value) {
        this.hitsToFire = value;
    }

    /**
     * Gets the value of the cycleTimeSeconds property.
     * 
     */
    public int getCycleTimeSeconds() {
        return cycleTimeSeconds;
    }

    /**
     * Sets the value of the cycleTimeSeconds property.
     * 
     */
    public void setCycleTimeSeconds(int value) {
        this.cycleTimeSeconds = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Gets the value of the backoffTimeMinutes property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getBackoffTimeMinutes() {
        // Returns null when backoff was never set.
        return backoffTimeMinutes;
    }

    /**
     * Sets the value of the backoffTimeMinutes property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setBackoffTimeMinutes(Integer value) {
        // Passing null removes the backoffTimeMinutes attribute from the output.
        this.backoffTimeMinutes = value;
    }

}
