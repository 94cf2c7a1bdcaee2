/*
 * Static helpers that treat null numbers as zero or as empty text, format numbers in full or
 * compact form, check whether a long fits a narrower type, and sum or minimise array ranges. Other
 * helpers build hashes, comparisons, an MD5-derived id, heap size parsing and count-prefixed
 * plurals. None of them keep state.
 */
package com.zenlavio.util;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Number helpers: null handling, formatting, range checks and array arithmetic.
 */
public class NumberUtils {
  
  public static final Double DoubleZero = 0.0;

  public static Double valueOf(double v){
    // -0.0 == 0 is true, so negative zero also returns the shared positive DoubleZero.
    if(v == 0){
      return DoubleZero;
    }
    return v;
  }

  public static int getZeroIfNullInt(Number a) {
    return a == null ? 0 : a.intValue();
  }

  public static long getZeroIfNullLong(Number a) {
    return a == null ? 0 : a.longValue();
  }
  
  public static double getZeroIfNullDouble(Number a){
    return a == null ? 0 : a.doubleValue();
  }

  /**
   * null is not > 0
   */
  public static boolean isBiggerThanZeroAsDouble(Number a) {
    return a != null && a.doubleValue() > 0;
  }

  public static String toLongString(Number value){
    if(value == null){
      return "";
    }

    // Integer and Long print exactly; every other type gets three decimals, for example 2.5
    // becomes "2.500".
    if(value instanceof Long || value instanceof Integer){
      return "" + value;
    }

    DecimalFormat df = new DecimalFormat("0.000");
    return df.format(value.doubleValue());
  }

  public static String toShortString(Number n) {
    if (n == null) {
      return "";
    }
    
    if (n instanceof Long || n instanceof Integer) {
      return getShortStringForLong(n);
    }
    else {
      return getShortStringForFloat(n);
    }
  }

  /**
   * For example, 1234 is returned as is. 12345 formats as "1.2e4", which is five characters and is
   * kept. 12345678901 gives "1.2e10", which is six characters, so it falls back to "1e10".
   * Negative values gain a sign and fall back sooner.
   */
  private static String getShortStringForLong(Number n) {
    long l = n.longValue();

    String pl = String.valueOf(l);
    if (pl.length() <= 4) {
      return pl;
    }

    String shortScientific = new DecimalFormat("0.#E0").format(l).toLowerCase();
    
    if (shortScientific.length() <= 5) {  // <= "0.9e7"
      return shortScientific;
    }
    
    String minimalScientific = new DecimalFormat("0E0").format(l).toLowerCase();

    return minimalScientific;
  }

  private static String getShortStringForFloat(Number n) {
    // longValue truncates toward zero, so 12.7 takes the long path and prints "12", while every
    // negative value stays on the "0.###" path.
    long l = n.longValue();
    if (l >= 10) {
      return getShortStringForLong(n);
    }

    DecimalFormat oneToThreeSigfigs = new DecimalFormat("0.###");
    String oneToThree = oneToThreeSigfigs.format(n.floatValue());

    return oneToThree.equals("0.000")
        ? "0"
        : oneToThree;
  }

  public static String getFullDetailsFormat(Number n) {
    
    if (n == null) {
      return "";
    }
    else if (n instanceof Double || n instanceof Float) {
      // Doubles and floats at 100 or above round to whole numbers with grouping, so 1234.5 becomes
      // "1,235". Smaller values get 1, 2 or 3 decimals, so 0.05 becomes "0.05". Negative values
      // always take the three-decimal branch.
      if (n.doubleValue() >= 100) {
        return String.format("%,.0f", n);
      }
      else if (n.doubleValue() >= 0.1) {
        return String.format("%.1f", n);
      }
      else if (n.doubleValue() >= 0.01) {
        return String.format("%.2f", n);
      }
      else {
        return String.format("%.3f", n);
      }
    }
    
    // Integral types
    return String.format("%,d", n);
  }

  public static final boolean fitsInInt(long value){
    return value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE;
  }

  public static final boolean fitsInShort(long value){
    return value <= Short.MAX_VALUE && value >= Short.MIN_VALUE;
  }

  public static final boolean fitsInByte(long value){
    return value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE;
  }
 
  public static Integer[] primitiveIntArrayToIntegerArray(int[] array){
    Integer[] a = new Integer[array.length];
    for(int i = 0; i < array.length; i++){
      a[i] = array[i];
    }
    return a;
  }

  public static long sum(final long[] vector){
    return sum(vector, 0, vector.length);
  }
  
  /**
   * Reads vector[offset] through vector[offset+length-1], and indexes outside the array throw. The
   * int overloads accumulate into a long, so two Integer.MAX_VALUE elements sum to 4294967294
   * instead of wrapping.
   */
  public static long sum(final long[] vector, int offset, int length){
    long sum = 0;
    for(int i = 0; i < length; i++){
      sum += vector[offset + i];
    }
    return sum;
  }
  
  public static long sum(final int[] vector){
    return sum(vector, 0, vector.length);
  }
  
  public static long sum(final int[] vector, int offset, int length){
    long sum = 0;
    for(int i = 0; i < length; i++){
      sum += vector[offset + i];
    }
    return sum;
  }

  public static long min(long[] vector) {
    return min(vector, 0, vector.length);
  }

  public static long min(long[] vector, int offset, int length) {
    // An empty range returns Long.MAX_VALUE.
    long smallest = Long.MAX_VALUE;
    for (int i = 0; i < length; i++) {
      smallest = Math.min(smallest, vector[offset + i]);
    }
    return smallest;
  }

  /**
   * Returns the element with the smallest absolute value.
   */
  public static long absMin(long [] vector) {
    return absMin(vector, 0, vector.length);
  }

  public static long absMin(long [] vector, int offset, int length) {
    long smallest = Long.MAX_VALUE;
    for (int i = 0; i < length; i++) {
      // Because the comparison is strict, the first element wins a tie: {-3, 3} gives -3. An empty
      // range returns Long.MAX_VALUE.
      if(Math.abs(vector[offset + i]) < Math.abs(smallest)){
        smallest = vector[offset + i];
      }
    }
    return smallest;
  }
  
  public static int longHashCode(long value) {
    // XOR-folds the high 32 bits into the low 32 bits, the same formula Long.hashCode uses.
    return (int)(value^(value >>> 32));
  }
  
  public static int booleanHashCode(boolean value) {
    return Boolean.valueOf(value).hashCode();
  }
  
  public static int compare(boolean a, boolean b) {
    // false orders before true.
    return a == b
        ? 0
        : a
          ? 1
          : -1;
  }
  
  /**
   * Builds a long from the first 8 bytes of the MD5 of the string.
   */
  public static long debug_getMd5BasedRequestId(String s) {
    try {
      byte[] bytes = MessageDigest.getInstance("MD5")
          .digest(s.getBytes("UTF-8"));
      
      long out = 0;
      for (int i = 0; i < 8; i++) {
        // Step i puts digest byte 7-i at bit position (7-i)*8, so digest byte 0 ends up as the
        // lowest byte and byte 7 as the highest. The & 0xff stops sign extension from a negative
        // byte from filling the higher bits.
        out |= ((long)bytes[7-i] & 0xff) << (7-i)*8;
      }
      return out;
    } catch (Exception e) {
      SneakyThrow.sneakyThrow(e);
      // never get here, appease javac
      return 0;
    }
  }

  /**
   * Parses sizes like "512m" or "2g" into MiB; returns null for anything else.
   */
  public static Long heapSizeAsMiB(String memStr) {
    Pattern p = Pattern.compile("(\\d+)([mg])");
    // Matching ignores surrounding spaces and case, so " 2G " gives 2048 and "512m" gives 512,
    // while "512" and "1.5g" give null. A digit run too large for a long makes Long.valueOf throw.
    String heapString = StringUtils.trimToEmpty(memStr).toLowerCase();
    Matcher m = p.matcher(heapString);
    if (!m.matches()) {
      return null;
    }
    Long amt = Long.valueOf(m.group(1));
    if ("m".equals(m.group(2))) {
      return amt;
    }
    // else is g
    return amt * 1024L;
  }
 
  public static String pluralize(int item, String singular, String plural) {
    return pluralize(item, singular, plural, "");
  }

  /**
   * Prefixes the count to the word chosen by BlueStringUtils.pluralize.
   */
  public static String pluralize(int item, String singular, String plural, String suffix) {
    // For example, 3 with "file" and "files" gives "3 " followed by whatever
    // BlueStringUtils.pluralize chooses for a count of 3.
    return item + " " + BlueStringUtils.pluralize(item, singular, plural, suffix);    
  }

  /**
   * Pluralizes by count when item is numeric; otherwise just joins the parts.
   */
  public static String pluralize(String item, String singleItem, String pluralItem) {
    // Only integer text can be parsed here; a numeric string such as "1.5" passes isNumber but
    // makes Integer.parseInt throw. For non-numeric text, the singular and plural parts are joined
    // as they are, so ("some", "file", "s") gives "some files".
    if (org.apache.commons.lang3.math.NumberUtils.isNumber(item)) { 
      return pluralize(Integer.parseInt(item), singleItem, pluralItem);
    }
    else {
      return item + " " + singleItem + pluralItem;
    }
  }

  public static int compare(int a, int b) {
    return
      a < b 
        ? -1
        : a == b
          ? 0
          : 1;
  }

  
}
