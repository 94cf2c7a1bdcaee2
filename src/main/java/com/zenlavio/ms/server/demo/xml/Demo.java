package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the document root. The type name is empty because the schema declares it as an anonymous
 * type. Child elements are written in propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "demoCollector",
        "hostSystemResourceMetric",
        "traceGroup"
})
@XmlRootElement(name = "Demo")
public class Demo {

    // All three lists are optional in the input. Each field stays null until its getter is first
    // called.
    @XmlElement(name = "DemoCollector")
    protected List<DemoCollector> demoCollector;
    @XmlElement(name = "HostSystemResourceMetric")
    protected List<HostSystemResourceMetric> hostSystemResourceMetric;
    @XmlElement(name = "TraceGroup")
    protected List<TraceGroup> traceGroup;

    /**
     * Gets the value of the demoCollector property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the demoCollector property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDemoCollector().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoCollector }
     */
    public List<DemoCollector> getDemoCollector() {
        // Creating the list on first read means callers never get null and can add to it directly.
        // There is no setter, so this live list is the only way to fill it.
        if (demoCollector == null) {
            demoCollector = new ArrayList<>();
        }
        return demoCollector;
    }

    /**
     * Gets the value of the hostSystemResourceMetric property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostSystemResourceMetric property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostSystemResourceMetric().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link HostSystemResourceMetric }
     */
    public List<HostSystemResourceMetric> getHostSystemResourceMetric() {
        // Lazily created like the other lists, so an empty result means no host metrics were
        // bound.
        if (hostSystemResourceMetric == null) {
            hostSystemResourceMetric = new ArrayList<>();
        }
        return hostSystemResourceMetric;
    }

    /**
     * Gets the value of the traceGroup property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the traceGroup property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTraceGroup().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link TraceGroup }
     */
    public List<TraceGroup> getTraceGroup() {
        // Lazily created. Items added here are written out in list order.
        if (traceGroup == null) {
            traceGroup = new ArrayList<>();
        }
        return traceGroup;
    }

}
