package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StorageResourceMetric complex type.</p>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "StorageResourceMetric", propOrder = { "bytesRead", "bytesWritten", "numCompletedReads", "numCompletedWrites", "queueLength", "totalReadWaitTime", "totalWriteWaitTime" } )
public class StorageResourceMetric {

   // The XML element names are capitalised while the Java field names are not. propOrder must list
   // the field names, and it fixes the order of the elements on output.
   @XmlElement( name = "BytesRead", required = true )
   protected DemoMetricField bytesRead;
   @XmlElement( name = "BytesWritten", required = true )
   protected DemoMetricField bytesWritten;
   @XmlElement( name = "NumCompletedReads", required = true )
   protected DemoMetricField numCompletedReads;
   @XmlElement( name = "NumCompletedWrites", required = true )
   protected DemoMetricField numCompletedWrites;
   // The seven fields are all the same DemoMetricField type, so a wrong XmlElement name pairing
   // would still compile. Check names against fields when adding or renaming one.
   @XmlElement( name = "QueueLength", required = true )
   protected DemoMetricField queueLength;
   // required = true only shapes the schema contract. The setters below accept null and nothing
   // here enforces presence.
   @XmlElement( name = "TotalReadWaitTime", required = true )
   protected DemoMetricField totalReadWaitTime;
   @XmlElement( name = "TotalWriteWaitTime", required = true )
   protected DemoMetricField totalWriteWaitTime;

   /**
    * Gets the value of the bytesRead property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getBytesRead() {
      // Returns null when the element was never set or was set to null. Callers must check before
      // reading the field's contents.
      return this.bytesRead;
   }

   /**
    * Sets the value of the bytesRead property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setBytesRead( DemoMetricField value ) {
      // Stores the reference as given, so later changes to the passed object show through this
      // metric.
      this.bytesRead = value;
   }

   /**
    * Gets the value of the bytesWritten property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getBytesWritten() {
      return this.bytesWritten;
   }

   /**
    * Sets the value of the bytesWritten property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setBytesWritten( DemoMetricField value ) {
      this.bytesWritten = value;
   }

   /**
    * Gets the value of the numCompletedReads property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getNumCompletedReads() {
      return this.numCompletedReads;
   }

   /**
    * Sets the value of the numCompletedReads property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setNumCompletedReads( DemoMetricField value ) {
      this.numCompletedReads = value;
   }

   /**
    * Gets the value of the numCompletedWrites property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getNumCompletedWrites() {
      return this.numCompletedWrites;
   }

   /**
    * Sets the value of the numCompletedWrites property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setNumCompletedWrites( DemoMetricField value ) {
      this.numCompletedWrites = value;
   }

   /**
    * Gets the value of the queueLength property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getQueueLength() {
      return this.queueLength;
   }

   /**
    * Sets the value of the queueLength property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setQueueLength( DemoMetricField value ) {
      this.queueLength = value;
   }

   /**
    * Gets the value of the totalReadWaitTime property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getTotalReadWaitTime() {
      return this.totalReadWaitTime;
   }

   /**
    * Sets the value of the totalReadWaitTime property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setTotalReadWaitTime( DemoMetricField value ) {
      this.totalReadWaitTime = value;
   }

   /**
    * Gets the value of the totalWriteWaitTime property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getTotalWriteWaitTime() {
      return this.totalWriteWaitTime;
   }

   /**
    * Sets the value of the totalWriteWaitTime property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setTotalWriteWaitTime( DemoMetricField value ) {
      this.totalWriteWaitTime = value;
   }

}
