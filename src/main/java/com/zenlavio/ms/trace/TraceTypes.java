package com.zenlavio.ms.trace;

import com.zenlavio.util.io.BlueSerializable;

public enum TraceTypes implements BlueSerializable {
	FullTracesOnly,    //Full traces only
	AutoTracesOnly,    //Auto traces only
	AllTraces;         //Both full and auto traces

	/**
	 * AllTraces counts as both kinds, so each check accepts it.
	 */
	public static boolean hasAutoTrace(TraceTypes tt) {
		return tt == AutoTracesOnly || tt == AllTraces;
	}

	public static boolean hasFullTrace(TraceTypes tt) {
		return tt == FullTracesOnly || tt == AllTraces;
	}
}
