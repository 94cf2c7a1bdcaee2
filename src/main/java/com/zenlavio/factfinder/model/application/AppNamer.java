package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;

/**
 * The primary label depends only on the root policy; the secondary gets the whole Application to
 * tell apart apps sharing a primary label.
 */
public interface AppNamer {

	/**
     * Determines the primary label to be displayed for the {@link ApplicationRootPolicy}. This is displayed on
     * both the canvas and the list.
     * should return null when name is currently unknown. (for instance, when not yet loading model)
     */
	public String getPrimaryLabel(ApplicationRootPolicy applicationRootPolicy);

    /**
     * Allows for a second label to help differentiate apps with the same name.
     * For instance, "dev" vs "staging." The second label will be displayed
     * only in the list.
     * The secondary label should be null when only one app exists with the prime name.
     */
    public String getSecondaryLabel(Application app);

}
