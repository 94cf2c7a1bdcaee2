package com.zenlavio.ms.server.demo.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 *             A trace
 *
 *
 * <p>Java class for ServedTx complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ServedTx">
 *   &lt;complexContent>
 *     &lt;extension base="{}Tx">
 *       &lt;sequence>
 *         &lt;element name="Causes" type="{}DemoShard" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServedTx", propOrder = {
    "causes"
})
@XmlSeeAlso({
    // Lists the subclass so that a context built from ServedTx also binds Port.Tx.
    Port.Tx.class
})
public class ServedTx
    extends Tx
{

    // Causes elements are written after all content inherited from Tx, as the schema extension
    // requires.
    @XmlElement(name = "Causes")
    protected List<DemoShard> causes;

    /**
     * Gets the value of the causes property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the causes property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCauses().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DemoShard }
     *
     *
     * @return
     *     The value of the causes property.
     */
    public List<DemoShard> getCauses() {
        // Created on first call, with no setter. An empty list writes no Causes elements.
        if (causes == null) {
            causes = new ArrayList<DemoShard>();
        }
        return this.causes;
    }

}
