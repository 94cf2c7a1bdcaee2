package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VmResourceMetric complex type.</p>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "VmResourceMetric", propOrder = { "cpuReadyTimeInPercent", "vmMemCtlUsedInKB" } )
public class VmResourceMetric extends AVirtualMetric {

   // These elements come after any elements declared by AVirtualMetric, because JAXB places a
   // subclass's properties after its superclass's.
   @XmlElement( name = "CpuReadyTimeInPercent", required = true )
   protected DemoMetricField cpuReadyTimeInPercent;
   // The element name is VMMemCtlUsedInKB while the field is vmMemCtlUsedInKB. propOrder uses the
   // field name, and the accessors follow the element's capitalisation.
   @XmlElement( name = "VMMemCtlUsedInKB", required = true )
   protected DemoMetricField vmMemCtlUsedInKB;

   /**
    * Gets the value of the cpuReadyTimeInPercent property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getCpuReadyTimeInPercent() {
      return this.cpuReadyTimeInPercent;
   }

   /**
    * Sets the value of the cpuReadyTimeInPercent property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setCpuReadyTimeInPercent( DemoMetricField value ) {
      this.cpuReadyTimeInPercent = value;
   }

   /**
    * Gets the value of the vmMemCtlUsedInKB property.
    * 
    * @return possible object is
    * {@link DemoMetricField }
    */
   public DemoMetricField getVMMemCtlUsedInKB() {
      return this.vmMemCtlUsedInKB;
   }

   /**
    * Sets the value of the vmMemCtlUsedInKB property.
    * 
    * @param value allowed object is
    *              {@link DemoMetricField }
    */
   public void setVMMemCtlUsedInKB( DemoMetricField value ) {
      this.vmMemCtlUsedInKB = value;
   }

}
