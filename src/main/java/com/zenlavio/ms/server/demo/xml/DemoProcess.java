package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoProcess complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="DemoProcess">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProcessCommandLine" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProcessResourceMetric" type="{}ProcessResourceMetric"/>
 *         &lt;element name="ProductInfo" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="ProcessGenericMetric" type="{}DemoGenericMetric" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Tx" type="{}ServedTx" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Port" type="{}Port" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="OutLink" type="{}OutLink" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Service" type="{}DemoService" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="pid" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DemoProcess", propOrder = {
        "processCommandLine",
        "processResourceMetric",
        "productInfo",
        "processGenericMetric",
        "tx",
        "port",
        "outLink",
        "service"
})
public class DemoProcess {

    // Optional, and null when the process entry has no command line.
    @XmlElement(name = "ProcessCommandLine")
    protected String processCommandLine;
    // Required by the schema, but null if the element was missing.
    @XmlElement(name = "ProcessResourceMetric", required = true)
    protected ProcessResourceMetric processResourceMetric;
    // Optional. Inside it, both name and version are required attributes.
    @XmlElement(name = "ProductInfo")
    protected DemoProcess.ProductInfo productInfo;
    // The XML element is ProcessGenericMetric while each item has the DemoGenericMetric type.
    // There may be any number of them.
    @XmlElement(name = "ProcessGenericMetric")
    protected List<DemoGenericMetric> processGenericMetric;
    // Each Tx element binds to a ServedTx. The list is optional.
    @XmlElement(name = "Tx")
    protected List<ServedTx> tx;
    // The Port, OutLink and Service lists are optional and are null until their getters run.
    @XmlElement(name = "Port")
    protected List<Port> port;
    @XmlElement(name = "OutLink")
    protected List<OutLink> outLink;
    @XmlElement(name = "Service")
    protected List<DemoService> service;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // A primitive int, so a missing pid attribute reads as 0 rather than null.
    @XmlAttribute(name = "pid", required = true)
    protected int pid;

    /**
     * Gets the value of the processCommandLine property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getProcessCommandLine() {
        return processCommandLine;
    }

    /**
     * Sets the value of the processCommandLine property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProcessCommandLine(final String value) {
        processCommandLine = value;
    }

    /**
     * Gets the value of the processResourceMetric property.
     *
     * @return possible object is
     *         {@link ProcessResourceMetric }
     */
    public ProcessResourceMetric getProcessResourceMetric() {
        return processResourceMetric;
    }

    /**
     * Sets the value of the processResourceMetric property.
     *
     * @param value allowed object is
     *              {@link ProcessResourceMetric }
     */
    public void setProcessResourceMetric(final ProcessResourceMetric value) {
        processResourceMetric = value;
    }

    /**
     * Gets the value of the productInfo property.
     *
     * @return possible object is
     *         {@link DemoProcess.ProductInfo }
     */
    public DemoProcess.ProductInfo getProductInfo() {
        // Null when the input had no ProductInfo element.
        return productInfo;
    }

    /**
     * Sets the value of the productInfo property.
     *
     * @param value allowed object is
     *              {@link DemoProcess.ProductInfo }
     */
    public void setProductInfo(final DemoProcess.ProductInfo value) {
        productInfo = value;
    }

    /**
     * Gets the value of the processGenericMetric property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the processGenericMetric property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcessGenericMetric().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoGenericMetric }
     */
    public List<DemoGenericMetric> getProcessGenericMetric() {
        // Created on first read. The getter returns the live list, so there is no setter.
        if (processGenericMetric == null) {
            processGenericMetric = new ArrayList<>();
        }
        return processGenericMetric;
    }

    /**
     * Gets the value of the tx property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tx property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTx().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link ServedTx }
     */
    public List<ServedTx> getTx() {
        // Created on first read. Items are written back in list order.
        if (tx == null) {
            tx = new ArrayList<>();
        }
        return tx;
    }

    /**
     * Gets the value of the port property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the port property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPort().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Port }
     */
    public List<Port> getPort() {
        // Lazily created like the other lists on this class.
        if (port == null) {
            port = new ArrayList<>();
        }
        return port;
    }

    /**
     * Gets the value of the outLink property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outLink property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutLink().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link OutLink }
     */
    public List<OutLink> getOutLink() {
        if (outLink == null) {
            outLink = new ArrayList<>();
        }
        return outLink;
    }

    /**
     * Gets the value of the service property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the service property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getService().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoService }
     */
    public List<DemoService> getService() {
        if (service == null) {
            service = new ArrayList<>();
        }
        return service;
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
     * Gets the value of the pid property.
     */
    public int getPid() {
        // Returns 0 if pid was never set or bound.
        return pid;
    }

    /**
     * Sets the value of the pid property.
     */
    public void setPid(final int value) {
        pid = value;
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
     *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ProductInfo {

        /**
         * Both attributes are required by the schema. Each stays null here if missing.
         */
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "version", required = true)
        protected String version;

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
         * Gets the value of the version property.
         *
         * @return possible object is
         *         {@link String }
         */
        public String getVersion() {
            // Null when the version attribute was absent. No default is applied, unlike
            // DemoCollector.
            return this.version;
        }

        /**
         * Sets the value of the version property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersion(final String value) {
            this.version = value;
        }

    }

}
