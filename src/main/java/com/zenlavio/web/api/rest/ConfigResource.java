/*
 * Serves /config from the Configuration template; the null key and null data leave only the
 * stylesheet in its model.
 */
package com.zenlavio.web.api.rest;

import javax.ws.rs.Path;

@Path("/config")
public class ConfigResource extends EntityResource {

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
		return "Configuration";
	}

}
