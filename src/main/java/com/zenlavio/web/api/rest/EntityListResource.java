package com.zenlavio.web.api.rest;

public abstract class EntityListResource extends EntityResource {
	
	/**
	 * Override this method in the subclass and parse out parameters from the query string. 
	 */
	protected QueryParams parseQueryString() {
		// The default leaves every filter, limit and orderby unset.
		return new QueryParams();
	}

}
