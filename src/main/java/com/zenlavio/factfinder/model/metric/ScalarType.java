/*
 * Names how a metric is reduced to a single value, parsed from its lower-case name.
 */
package com.zenlavio.factfinder.model.metric;

public enum ScalarType
{
	Unknown,
	Average,
	Max,
	Sum;
	
	/**
	 * Matching ignores case, so "MAX" gives Max; Unknown is never returned, and null or any other
	 * text throws IllegalArgumentException.
	 */
	public static ScalarType parse(String s) {
		if ("average".equalsIgnoreCase(s))
			return Average;
		else if ("max".equalsIgnoreCase(s))
			return Max;
		else if ("sum".equalsIgnoreCase(s))
			return Sum;
		else
			throw new IllegalArgumentException("Unexpected type " + s);
	}
	
}
