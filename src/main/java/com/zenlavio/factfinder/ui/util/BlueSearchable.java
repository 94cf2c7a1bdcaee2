package com.zenlavio.factfinder.ui.util;

import java.util.Collection;

/**
 * An object which has a set of "search strings" to search through.
 */
public interface BlueSearchable {
	/**
	 * The index picks which set of strings to return.
	 */
	public Collection<String> getSearchStrings(int index);
}
