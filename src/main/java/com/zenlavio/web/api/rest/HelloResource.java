/*
 * Serves /hello as a static greeting page stamped with the current time, plus /hello/fail, which
 * throws on every call.
 */
package com.zenlavio.web.api.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DateFormatUtils;

@Path("/hello")
public class HelloResource {

	@GET
	@Produces({ javax.ws.rs.core.MediaType.TEXT_HTML })
	public Response hello() {
		String html = "<div style='text-align: center'>"
				+ "<h1>Hello, Blue World!</h1>" 
				+ "<h2>It's "
				+ DateFormatUtils.SMTP_DATETIME_FORMAT.format(System
						.currentTimeMillis()) + "</h2>" + "</div>";
		return Response.ok(html, MediaType.TEXT_HTML_TYPE).build();
	}

	@GET
	@Path("/fail")
	public Response fail() throws Exception {
		throw new Exception("This page is supposed to throw an exception.");
	}

}
