package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TraceGroup complex type.</p>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "TraceGroup", propOrder = { "servedTrace", "clientTrace" } )
public class TraceGroup {

   // With XmlAccessType.FIELD, JAXB fills these lists directly while unmarshalling. When no
   // ServedTrace or ClientTrace element is present, the field stays null until a getter is called.
   @XmlElement( name = "ServedTrace" )
   protected List<ServedTrace> servedTrace;
   @XmlElement( name = "ClientTrace" )
   protected List<ClientTrace> clientTrace;
   // name is a required attribute of the group. setName(null) is still accepted here.
   @XmlAttribute( name = "name", required = true )
   protected String name;
   // onlyBad and onlyGood are separate nullable attributes. A null field is left off the output,
   // and the is-methods read null as false.
   @XmlAttribute( name = "onlyBad" )
   protected Boolean onlyBad;
   @XmlAttribute( name = "onlyGood" )
   protected Boolean onlyGood;

   /**
    * Gets the value of the servedTrace property.
    * 
    * <p>This accessor method returns a reference to the live list,
    * not a snapshot. Therefore any modification you make to the
    * returned list will be present inside the JAXB object.
    * This is why there is not a <CODE>set</CODE> method for the servedTrace property.</p>
    * 
    * <p>
    * For example, to add a new item, do as follows:
    * <pre>
    *    getServedTrace().add(newItem);
    * </pre>
    * 
    * 
    * <p>
    * Objects of the following type(s) are allowed in the list
    * {@link ServedTrace }
    * 
    * 
    * @return the value of the servedTrace property. Never null.
    */
   public List<ServedTrace> getServedTrace() {
      // Creates the list lazily on first access, so the getter never returns null. The list it
      // returns is the live field, not a copy.
      return this.servedTrace == null ? (this.servedTrace = new ArrayList<>()) : this.servedTrace;
   }

   /**
    * Gets the value of the clientTrace property.
    * 
    * <p>This accessor method returns a reference to the live list,
    * not a snapshot. Therefore any modification you make to the
    * returned list will be present inside the JAXB object.
    * This is why there is not a <CODE>set</CODE> method for the clientTrace property.</p>
    * 
    * <p>
    * For example, to add a new item, do as follows:
    * <pre>
    *    getClientTrace().add(newItem);
    * </pre>
    * 
    * 
    * <p>
    * Objects of the following type(s) are allowed in the list
    * {@link ClientTrace }
    * 
    * 
    * @return the value of the clientTrace property. Never null.
    */
   public List<ClientTrace> getClientTrace() {
      return this.clientTrace == null ? (this.clientTrace = new ArrayList<>()) : this.clientTrace;
   }

   /**
    * Gets the value of the name property.
    * 
    * @return possible object is
    * {@link String }
    */
   public String getName() {
      return this.name;
   }

   /**
    * Sets the value of the name property.
    * 
    * @param value allowed object is
    *              {@link String }
    */
   public void setName( String value ) {
      this.name = value;
   }

   /**
    * Gets the value of the onlyBad property.
    * 
    * @return the onlyBad flag, false when unset
    */
   public boolean isOnlyBad() {
      // An absent attribute and an explicit false both read as false here. Use the field itself to
      // tell them apart.
      return this.onlyBad == null ? false : this.onlyBad;
   }

   /**
    * Sets the value of the onlyBad property.
    * 
    * @param value allowed object is
    *              {@link Boolean }
    */
   public void setOnlyBad( Boolean value ) {
      this.onlyBad = value;
   }

   /**
    * Gets the value of the onlyGood property.
    * 
    * @return the onlyGood flag, false when unset
    */
   public boolean isOnlyGood() {
      return this.onlyGood == null ? false : this.onlyGood;
   }

   /**
    * Sets the value of the onlyGood property.
    * 
    * @param value allowed object is
    *              {@link Boolean }
    */
   public void setOnlyGood( Boolean value ) {
      this.onlyGood = value;
   }
}
