/*
 * Gson exclusion strategy that drops values of two model classes from JSON output and never skips
 * a field because of its own attributes.
 */
package com.zenlavio.web.api.json;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.filter.AppFilter;
import com.google.common.base.Objects;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Exclude unnecessary classes/fields from gson serialization.
 */
public class BlueExclusions implements ExclusionStrategy {
	
	

	/* (non-Javadoc)
	 * @see com.google.gson.ExclusionStrategy#shouldSkipClass(java.lang.Class)
	 */
	@Override
	public boolean shouldSkipClass(Class<?> c) {
		// Compares classes exactly, so a subclass of ModelGraph or AppFilter is not skipped by
		// this test.
		return Objects.equal(ModelGraph.class, c) || Objects.equal(AppFilter.class, c);
	}
	


	/* (non-Javadoc)
	 * @see com.google.gson.ExclusionStrategy#shouldSkipField(com.google.gson.FieldAttributes)
	 */
	@Override
	public boolean shouldSkipField(FieldAttributes attributes) {
		return false;
	}

}
