/*
 * Root JAX-RS resource at /ff: a GET returns the FFSchemaValueObject path lists as JSON, and
 * /ff/dashboards hands off to DashboardTypeSelectionResource, so /ff/dashboards/sla reaches
 * SlaDashboardResource.
 */
package com.zenlavio.web.api.rest.ff;

import com.zenlavio.web.api.rest.EntityResource;
import com.zenlavio.web.api.rest.browser.FFSchemaValueObject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/ff")
public class FFResource extends EntityResource {

	@Override
	protected String getDataKey() {
		return null;
	}
	
	@Override
	protected Object getData() {
		return null;
	}

	@Override
	protected String getTemplateName() {
		return "FFSchema";
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMachineDataJson() {
		return Response.ok(new FFSchemaValueObject(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * This method has no HTTP method annotation, so JAX-RS matches the rest of the path against
	 * the object it returns.
	 */
	@Path("/dashboards")
	public DashboardTypeSelectionResource dashboards() {
		return new DashboardTypeSelectionResource();
	}
}
