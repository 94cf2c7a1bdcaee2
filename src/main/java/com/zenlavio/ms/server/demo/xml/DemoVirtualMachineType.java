package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DemoVirtualMachineType.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;simpleType name="DemoVirtualMachineType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="vmware"/>
 *     &lt;enumeration value="hyperv"/>
 *     &lt;enumeration value="ldom"/>
 *     &lt;enumeration value="lpar"/>
 *     &lt;enumeration value="vpc"/>
 *     &lt;enumeration value="xen"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "DemoVirtualMachineType")
@XmlEnum
public enum DemoVirtualMachineType {

    @XmlEnumValue("vmware") VMWARE("vmware"),
    @XmlEnumValue("hyperv") HYPERV("hyperv"),
    @XmlEnumValue("ldom") LDOM("ldom"),
    @XmlEnumValue("lpar") LPAR("lpar"),
    @XmlEnumValue("vpc") VPC("vpc"),
    @XmlEnumValue("xen") XEN("xen");
    private final String value;

    DemoVirtualMachineType(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. "VMware" or null throws IllegalArgumentException with
     * the input as its message.
     */
    public static DemoVirtualMachineType fromValue(final String v) {
        for (DemoVirtualMachineType c : DemoVirtualMachineType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
