/*
 * Plain holder pairing an application's two labels with its policy and a JSON string; only the
 * primary label and the JSON have getters.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;

public class AppValueObject {

	public String  primaryLabel;
	public String  secondaryLabel;
	public ApplicationPolicy applicationPolicy;

	public String json;

	/**
	 * @return the primaryLabel
	 */
	public String getPrimaryLabel() {
		return primaryLabel;
	}

	/**
	 * @return the json
	 */
	public String getJson() {
		return json;
	}


}
