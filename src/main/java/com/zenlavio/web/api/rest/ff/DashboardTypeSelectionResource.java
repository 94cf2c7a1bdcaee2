/*
 * JAX-RS sub-resource locator that routes the sla path segment to SlaDashboardResource.
 */
package com.zenlavio.web.api.rest.ff;

import javax.ws.rs.Path;

public class DashboardTypeSelectionResource {

	@Path("/sla")
	public SlaDashboardResource slaDashboards() {
		return new SlaDashboardResource();
	}
	
}
