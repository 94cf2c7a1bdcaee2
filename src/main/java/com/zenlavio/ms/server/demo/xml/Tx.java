package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Tx complex type.</p>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Tx", propOrder = { "requestPattern", "requestMetric" } )
@XmlSeeAlso( {ServedTx.class} )
public class Tx {

   // Element order on output is RequestPattern then RequestMetric, as fixed by propOrder.
   // Subclasses listed in XmlSeeAlso append their own elements after these.
   @XmlElement( name = "RequestPattern", required = true )
   protected String requestPattern;
   @XmlElement( name = "RequestMetric", required = true )
   protected RequestMetric requestMetric;
   @XmlAttribute( name = "protocol", required = true )
   protected String protocol;
   // Unlike transport, fbs has no default. isFbs returns the raw Boolean, which may be null.
   @XmlAttribute( name = "fbs" )
   protected Boolean fbs;
   // A null transport is left off the output. On read it is treated as 6 by getTransport.
   @XmlAttribute( name = "transport" )
   protected Integer transport;

   /**
    * Gets the value of the requestPattern property.
    * 
    * @return possible object is
    * {@link String }
    */
   public String getRequestPattern() {
      return this.requestPattern;
   }

   /**
    * Sets the value of the requestPattern property.
    * 
    * @param value allowed object is
    *              {@link String }
    */
   public void setRequestPattern( String value ) {
      this.requestPattern = value;
   }

   /**
    * Gets the value of the requestMetric property.
    * 
    * @return possible object is
    * {@link RequestMetric }
    */
   public RequestMetric getRequestMetric() {
      return this.requestMetric;
   }

   /**
    * Sets the value of the requestMetric property.
    * 
    * @param value allowed object is
    *              {@link RequestMetric }
    */
   public void setRequestMetric( RequestMetric value ) {
      this.requestMetric = value;
   }

   /**
    * Gets the value of the protocol property.
    * 
    * @return possible object is
    * {@link String }
    */
   public String getProtocol() {
      return this.protocol;
   }

   /**
    * Sets the value of the protocol property.
    * 
    * @param value allowed object is
    *              {@link String }
    */
   public void setProtocol( String value ) {
      this.protocol = value;
   }

   /**
    * Gets the value of the fbs property.
    * 
    * @return possible object is
    * {@link Boolean }
    */
   public Boolean isFbs() {
      // Can return null, so unboxing it into a boolean without a check throws
      // NullPointerException.
      return this.fbs;
   }

   /**
    * Sets the value of the fbs property.
    * 
    * @param value allowed object is
    *              {@link Boolean }
    */
   public void setFbs( Boolean value ) {
      this.fbs = value;
   }

   /**
    * Gets the value of the transport property.
    * 
    * @return the transport, 6 when unset
    */
   public int getTransport() {
      // An absent attribute reads as 6. setTransport(null) brings back that default rather than
      // clearing to 0.
      return this.transport == null ? 6 : this.transport;
   }

   /**
    * Sets the value of the transport property.
    * 
    * @param value allowed object is
    *              {@link Integer }
    */
   public void setTransport( Integer value ) {
      this.transport = value;
   }
}
