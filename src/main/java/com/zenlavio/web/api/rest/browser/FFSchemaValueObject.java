/*
 * Fixed lists of entity and view path strings, which FFResource's GET returns as its JSON body.
 */
package com.zenlavio.web.api.rest.browser;

public class FFSchemaValueObject {

	public String[] entities = {"/ff/app", "/ff/machine", "/ff/tx", "/ff/link",
								"/ff/pgroup", "/ff/process", "/ff/metric"};
	public String[] views = {"/ff/dashboard", "/ff/map", "/ff/config"};
}
