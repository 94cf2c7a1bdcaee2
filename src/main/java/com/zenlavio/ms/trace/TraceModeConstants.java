/*
 * Shared trace constants; a trace file is named by its trace UUID plus SpoolTraceExtension.
 */
package com.zenlavio.ms.trace;

public interface TraceModeConstants {
	public static final String DefaultTracesDir = "traces";
	public static final String SpoolTraceExtension = ".strc";
	public static final int GzippedLogVersion = 1;
	public static final int ChildEventsLogVersion = 2;
}
