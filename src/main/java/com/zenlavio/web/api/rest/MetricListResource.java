/*
 * Serves /metric through the Metrics template; getData returns null, so only the stylesheet
 * reaches the model.
 */
package com.zenlavio.web.api.rest;

import java.util.List;

import javax.ws.rs.Path;

@Path("/metric")
public class MetricListResource extends EntityListResource {

	@Override
	protected List getData() {
		return null;
	}

	@Override
	protected String getDataKey() {
		return "metrics";
	}

	@Override
	protected String getTemplateName() {
		return "Metrics";
	}

}
