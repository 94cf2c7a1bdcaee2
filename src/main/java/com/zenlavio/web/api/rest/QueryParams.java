package com.zenlavio.web.api.rest;

/**
 * Filtering, limit and ordering options for list resources.
 */
public class QueryParams {

	/** Keep only entries whose name contains this term */
	public String nameContainsTerm = null;
	/** Keep only entries whose name equals this term */
	public String nameEqualsTerm = null;
	/** Maximum number of entries */
	public Integer limit = null; 
	/** Sort the result when set */
	public String orderby = null;

}
