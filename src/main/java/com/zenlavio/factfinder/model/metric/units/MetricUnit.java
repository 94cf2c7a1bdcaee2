/*
 * Shared unit-name strings for metric values. UNKNOWN is null, so test it with ==. MS and MaxMS
 * hold the same text and compare equal.
 */
package com.zenlavio.factfinder.model.metric.units;

public interface MetricUnit
{
   public static final String UNKNOWN = null;

   public static final String BYTES = "bytes";
   public static final String KB = "KB";
   public static final String KBPS = "KBps";
   public static final String MS = "ms";
   public static final String MaxMS = "ms";
   public static final String COUNT = "count";
   public static final String ERRORS = "errors";
   public static final String RESPONSES = "responses";
   public static final String PERCENT = "%";
}
