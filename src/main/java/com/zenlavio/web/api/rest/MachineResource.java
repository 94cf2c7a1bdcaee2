/*
 * Single-machine view, rendered as HTML under key machine via the Machine template and as XML via
 * XStream. Both use getMachineVo, which returns null, so the model gets no machine entry and
 * XStream is handed null.
 */
package com.zenlavio.web.api.rest;

import com.zenlavio.web.api.rest.browser.MachineValueObject;
import com.thoughtworks.xstream.XStream;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public class MachineResource extends EntityResource {

	public MachineValueObject getMachineVo() {
		return null;
	}

	@Override
	protected String getDataKey() {
		return "machine";
	}

	@Override
	protected Object getData() {
		return getMachineVo();
	}

	@Override
	protected String getTemplateName() {
		return "Machine";
	}

	@GET
	@Produces({ MediaType.TEXT_XML })
	public String getXml() {
		XStream xstream = new XStream();
		String xml = xstream.toXML(getMachineVo());
		return xml;
	}

}
