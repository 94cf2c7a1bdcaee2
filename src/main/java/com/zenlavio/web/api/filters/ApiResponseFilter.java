package com.zenlavio.web.api.filters;

import com.zenlavio.web.WebServer;
import com.zenlavio.web.api.ApiWebApplication;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Adds custom headers to the server response.
 */
public class ApiResponseFilter implements ContainerResponseFilter {

	private final static String POWERED_BY_VALUE =  "FactFinder";

	@Override
	public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {

		// add default response headers
		response.getHttpHeaders().add("X-Powered-By", POWERED_BY_VALUE);

		// return the version from the request
		String version = request.getHeaderValue("X-Version");
		// A client-sent X-Version is echoed back unchanged; otherwise the fixed default is sent.
		if( null != version) {
			// return the requested version
			response.getHttpHeaders().add("X-Version", version );
		} else {
			// return the latest api version
			response.getHttpHeaders().add("X-Version", WebServer.API_VERSION );
		}

		// fix the character coding by adding ";charset=<charset>" to the content-type tag. 
		List<Object> contentTypeList = response.getHttpHeaders().get("Content-Type");
		// Only the first Content-Type value survives, because putSingle replaces the whole list.
		// For example, "text/html" becomes "text/html; charset=UTF-8".
		if (null != contentTypeList && 0 < contentTypeList.size()) {
			// The cast requires the header to hold a MediaType object, not a String.
			MediaType mediaType = (MediaType) contentTypeList.get(0);
			response.getHttpHeaders().putSingle("Content-Type", mediaType.toString() + "; charset=" + ApiWebApplication.CHARSET);
		}

		return response;
	}
}
