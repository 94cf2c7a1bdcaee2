/*
 * Serves /map from the static mapData and appMapName strings, which nothing in this class assigns.
 * When mapData is null or empty, every path returns the error JSON.
 */
package com.zenlavio.web.api.rest;

import com.zenlavio.web.api.rest.browser.AppValueObject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/map")
public class MapResource extends EntityResource {

	public static String JSON_ERR_MSG = "{\"error\":\"App Explorer must be active\"}";

	public static String appMapName = "";

	/**
	 * Raw JSON text that getJsonString returns as-is; it is not parsed or checked here.
	 */
	public static String mapData = "";

	@Override
	public String getJsonString() {
		if (null == mapData || 0 == mapData.length()) {
			return JSON_ERR_MSG;
		}
		return mapData;
	}

	@Override
	protected Object getData() {
		AppValueObject vo = new AppValueObject();

		// Falls back to a placeholder label when appMapName is empty, and embeds the same JSON
		// text that the JSON endpoint returns.
		vo.primaryLabel = (null == appMapName || 0 == appMapName.length()) ? "(App Explorer must be active)" : appMapName;
		vo.json = getJsonString();

		return vo;
	}

	@Override
	protected String getDataKey() {
		return "app";
	}

	@Override
	protected String getTemplateName() {
		return "Map";
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON})
	public Response getMapDataJson() {
		// Returns the same text as getJsonString, including the error text when map data is empty.
		return Response.ok(getJsonString(), MediaType.APPLICATION_JSON_TYPE).build();
	}


}
