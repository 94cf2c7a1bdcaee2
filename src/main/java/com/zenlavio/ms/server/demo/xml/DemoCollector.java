package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoCollector complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoCollector">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="VmWareInfo" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="VmResourceMetric" type="{}VmResourceMetric" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="datacenter" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="host" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="MachineResourceMetric" type="{}MachineResourceMetric"/>
 *         &lt;element name="DemoStorage" type="{}DemoStorage" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="DemoProcess" type="{}DemoProcess" maxOccurs="unbounded"/>
 *         &lt;element name="DemoDnsEntry" type="{}DemoDnsEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ip" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="os" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="vmtype" type="{}DemoVirtualMachineType" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" default="7.0" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoCollector", propOrder = {
        "vmWareInfo",
        "machineResourceMetric",
        "demoStorage",
        "demoProcess",
        "demoDnsEntry"
})
public class DemoCollector {

    // Optional, and null when the input has no VmWareInfo element.
    @XmlElement(name = "VmWareInfo")
    protected DemoCollector.VmWareInfo vmWareInfo;
    // Required by the schema, yet the field is still null when the element is missing.
    @XmlElement(name = "MachineResourceMetric", required = true)
    protected MachineResourceMetric machineResourceMetric;
    // Optional and unbounded. This list and the other two lists are null until their getters run.
    @XmlElement(name = "DemoStorage")
    protected List<DemoStorage> demoStorage;
    // The schema asks for at least one process. The getter still returns an empty list when none
    // was bound.
    @XmlElement(name = "DemoProcess", required = true)
    protected List<DemoProcess> demoProcess;
    @XmlElement(name = "DemoDnsEntry")
    protected List<DemoDnsEntry> demoDnsEntry;
    // The ip, name and os attributes are required by the schema but are stored as plain strings
    // that may be null.
    @XmlAttribute(name = "ip", required = true)
    protected String ip;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "os", required = true)
    protected String os;
    // Binds only the six lowercase values of DemoVirtualMachineType, and is null when absent.
    @XmlAttribute(name = "vmtype")
    protected DemoVirtualMachineType vmtype;
    // Kept null when absent so that getVersion can supply the schema default.
    @XmlAttribute(name = "version")
    protected String version;

    /**
     * Gets the value of the vmWareInfo property.
     *
     * @return possible object is
     *         {@link DemoCollector.VmWareInfo }
     */
    public DemoCollector.VmWareInfo getVmWareInfo() {
        // May be null, so check it before reaching the VM metric inside.
        return vmWareInfo;
    }

    /**
     * Sets the value of the vmWareInfo property.
     *
     * @param value allowed object is
     *              {@link DemoCollector.VmWareInfo }
     */
    public void setVmWareInfo(final DemoCollector.VmWareInfo value) {
        vmWareInfo = value;
    }

    /**
     * Gets the value of the machineResourceMetric property.
     *
     * @return possible object is
     *         {@link MachineResourceMetric }
     */
    public MachineResourceMetric getMachineResourceMetric() {
        // Null if the required element was missing from the input.
        return machineResourceMetric;
    }

    /**
     * Sets the value of the machineResourceMetric property.
     *
     * @param value allowed object is
     *              {@link MachineResourceMetric }
     */
    public void setMachineResourceMetric(final MachineResourceMetric value) {
        machineResourceMetric = value;
    }

    /**
     * Gets the value of the demoStorage property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the demoStorage property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDemoStorage().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoStorage }
     */
    public List<DemoStorage> getDemoStorage() {
        // Created on first read. Changes to the returned list change this object.
        if (demoStorage == null) {
            demoStorage = new ArrayList<>();
        }
        return demoStorage;
    }

    /**
     * Gets the value of the demoProcess property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the demoProcess property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDemoProcess().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoProcess }
     */
    public List<DemoProcess> getDemoProcess() {
        // Created on first read, so an empty list means no process was bound.
        if (demoProcess == null) {
            demoProcess = new ArrayList<>();
        }
        return demoProcess;
    }

    /**
     * Gets the value of the demoDnsEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the demoDnsEntry property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDemoDnsEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoDnsEntry }
     */
    public List<DemoDnsEntry> getDemoDnsEntry() {
        // Created on first read. Entries keep the order they had in the input.
        if (demoDnsEntry == null) {
            demoDnsEntry = new ArrayList<>();
        }
        return demoDnsEntry;
    }

    /**
     * Gets the value of the ip property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the value of the ip property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIp(final String value) {
        ip = value;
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

    /**
     * Gets the value of the os property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getOs() {
        return os;
    }

    /**
     * Sets the value of the os property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOs(final String value) {
        os = value;
    }

    /**
     * Gets the value of the vmtype property.
     *
     * @return possible object is
     *         {@link DemoVirtualMachineType }
     */
    public DemoVirtualMachineType getVmtype() {
        // Null when the vmtype attribute was absent.
        return vmtype;
    }

    /**
     * Sets the value of the vmtype property.
     *
     * @param value allowed object is
     *              {@link DemoVirtualMachineType }
     */
    public void setVmtype(final DemoVirtualMachineType value) {
        vmtype = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getVersion() {
        // An absent version reads as "7.0", the schema default.
        return version == null ? "7.0" : version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersion(final String value) {
        // Passing null makes getVersion report "7.0" again.
        this.version = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * <p/>
     * <p>The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="VmResourceMetric" type="{}VmResourceMetric" minOccurs="0"/>
     *       &lt;/sequence>
     *       &lt;attribute name="datacenter" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="host" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "vmResourceMetric"
    })
    public static class VmWareInfo {

        // VmResourceMetric is optional even when VmWareInfo itself is present.
        @XmlElement(name = "VmResourceMetric")
        protected VmResourceMetric vmResourceMetric;
        // The datacenter and host attributes are optional and stay null when absent.
        @XmlAttribute(name = "datacenter")
        protected String datacenter;
        @XmlAttribute(name = "host")
        protected String host;

        /**
         * Gets the value of the vmResourceMetric property.
         *
         * @return possible object is
         *         {@link VmResourceMetric }
         */
        public VmResourceMetric getVmResourceMetric() {
            // Null when the input gave no VmResourceMetric.
            return vmResourceMetric;
        }

        /**
         * Sets the value of the vmResourceMetric property.
         *
         * @param value allowed object is
         *              {@link VmResourceMetric }
         */
        public void setVmResourceMetric(final VmResourceMetric value) {
            vmResourceMetric = value;
        }

        /**
         * Gets the value of the datacenter property.
         *
         * @return possible object is
         *         {@link String }
         */
        public String getDatacenter() {
            return datacenter;
        }

        /**
         * Sets the value of the datacenter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDatacenter(final String value) {
            datacenter = value;
        }

        /**
         * Gets the value of the host property.
         *
         * @return possible object is
         *         {@link String }
         */
        public String getHost() {
            return host;
        }

        /**
         * Sets the value of the host property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setHost(final String value) {
            host = value;
        }

    }

}
