package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ResultCodeValue complex type, the success and error parts of a
 * {@link ResultCode}. No demo code reads its content, so it binds none.
 * <p/>
 * <pre>
 * &lt;complexType name="ResultCodeValue"/>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultCodeValue")
public class ResultCodeValue {

}
