/*
 * Base class for the HTML browser pages. getHtml builds a FreeMarker model from the subclass's
 * key, data and rootHook, adds a shared stylesheet, and renders the template the subclass names.
 * If the query asks for JSON, getJsonString answers instead.
 */
package com.zenlavio.web.api.rest;

import com.zenlavio.ms.server.Globals;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public abstract class EntityResource {

	// subclass must implement
	protected abstract String getTemplateName();
	// subclass must implement
	protected abstract Object getData();
	// subclass must implement
	protected abstract String getDataKey();
	// subclass optionally implement.
	protected void rootHook(Map<String, Object> data) {
		
	}

	@GET
	@Produces({ MediaType.TEXT_HTML })
	public String getHtml(@Context UriInfo uriInfo) {
		String htmlString;
		try {
			
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
			String mediaType = queryParams.getFirst("mediatype");
			// mediatype=json, in any letter case and with surrounding spaces trimmed, returns
			// getJsonString's text directly without using a template.
			if (null != mediaType && mediaType.trim().toLowerCase().equals("json"))
				return getJsonString();

			Configuration cfg = new Configuration();
			// Templates load from a templates folder relative to the package of the runtime
			// subclass, not EntityResource's package.
			cfg.setClassForTemplateLoading(getClass(), "templates");
			cfg.setObjectWrapper(new DefaultObjectWrapper());
			cfg.setDefaultEncoding("UTF-8");
			cfg.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);

			Map<String, Object> data = new HashMap<String, Object>();

			String key = getDataKey();
			Object value = getData();
			// A null key or null data adds nothing, so the template sees no entry under that key.
			if (null != key && null != value) {
				data.put(key, value);
			}
			rootHook(data);
			
			// compute the style sheet
			String cssString = "";
			try {
				final URL cssUrl = Resources.getResource(EntityResource.class, "templates/apibrowser.css");
				cssString = Resources.toString(cssUrl, Charsets.UTF_8);
			} catch (Exception ex) {
				cssString = "";
			}
			// css is written after rootHook, so it replaces any css entry the hook set. A missing
			// or unreadable stylesheet yields an empty string instead of an error.
			data.put("css", cssString);

			// For example, MachineList becomes MachineList.template.
			Template template = cfg.getTemplate(getTemplateName() + ".template");

			StringWriter stringWriter = new StringWriter();
			template.process(data, stringWriter);
			htmlString = stringWriter.toString();
System.out.println("html = " + htmlString);
		} catch (Exception e) {
			Globals.Log.error("Error reading HTML template.", e);
			// Any failure, from template lookup to rendering, is logged and returned as HTTP 500.
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		return htmlString;
	}

	public String getJsonString() {
		// generate the json feed
		return "JSON format not implemented for this URI";
	}

}
