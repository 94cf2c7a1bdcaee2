/*
 * Numeric codes for grouping properties and for the side a property is displayed on, plus the
 * client/server heading label.
 */
package com.zenlavio.factfinder.ui.trace;

/** Constants for properties, mostly to support categorization / display grouping. */
public interface TracePropertyConstants
{
	static final String ENDPOINTS = "Client/Server";
	
	public static final int TX_GROUP = 1;
	public static final int PROCESS_MACHINE_GROUP = 2;
	public static final int TIMES_GROUP = 3;
	public static final int PROTOCOL_GROUP = 4;
	public static final int JOIN_KEYS_GROUP = 5;
	/**
	 * 9999 serves as the catch-all group and index for properties built from a key alone.
	 */
	public static final int OTHER_GROUP = 9999;
	public static final int OTHER_INDEX = 9999;
	
	/**
	 * Display-side codes, stored in TraceProperty's displaySide.
	 */
	public static final int BOTH = 0;
	public static final int CLIENT_ONLY = 1;
	public static final int SERVER_ONLY = 2;
	public static final int NONE = 3;
}
