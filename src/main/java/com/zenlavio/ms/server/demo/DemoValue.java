/*
 * Turns metric field text into numbers for demo output. A field holds either one value or a
 * "low-high" range, and a range yields a random pick from one shared generator. Problem mode swaps
 * in the field's bad value when one is set.
 */
package com.zenlavio.ms.server.demo;

import com.zenlavio.ms.server.demo.xml.DemoMetricField;

import java.util.Random;

public class DemoValue {

    /**
     * The fixed seed 0 makes each run produce the same sequence. Every getter draws from this one
     * instance, so call order decides the values.
     */
    public static final Random Random;
    static {
        Random = new Random(0);
    }

    public static final int SUCCESS_CODE = 200;
    public static final int ERROR_CODE = 500;

    /**
     * Splitting on '-' gives one element for "42" and two for "10-20"; the getters read only the
     * first two.
     */
    private static String[] parseField(final DemoMetricField df) {
        String value = df.getGood();
        if (DemoTool.isProblemMode() && df.getBad() != null && !df.getBad().isEmpty()) {
            value = df.getBad();
        }
        return value.split("-");
    }
    /**
     * Drops any fraction by cutting at the first '.', so "12.9" gives 12; null gives 0.
     */
    private static int parseInt(final String value) {
        if (value == null) return 0;
        return value.indexOf('.') == -1 ? Integer.parseInt(value) : Integer.parseInt(value.substring(0,value.indexOf('.')));
    }
    private static long parseLong(final String value) {
        if (value == null) return 0L;
        return value.indexOf('.') == -1 ? Long.parseLong(value) : Long.parseLong(value.substring(0,value.indexOf('.')));
    }


    public static int getInt(final DemoMetricField f) {
        final String[] s = parseField(f);
        if (s == null) return 0;
        return s.length == 1 ? parseInt(s[0]) : rand(parseInt(s[0]), parseInt(s[1]));
    }

    /**
     * The result runs from the lower bound up to but not including max: rand(10, 20) uses vDiff 10
     * and returns 10..19. Equal bounds give vDiff 1 and return min.
     */
    public static int rand(final int min, final int max) {
        // error check & correction
        int vMax = max == Integer.MAX_VALUE ? max - 1 : max;
        int vDiff = vMax - min == 0 ? 1 : Math.abs(vMax - min);

        // This can't just be a simple modulus operation.  The distribution
        // wouldn't be even.  We have to imagine a pigeon holing or bucket
        // sort filling to nRange buckets from a sequence from RAND_MIN to
        // RAND_MAX.  No matter how large RAND_MAX is and how small nRange is,
        // you will always get an approximately even distribution across all
        // buckets if nRange is less than RAND_MAX+1.  Assuming max(random)
        // = RAND_MAX.
        final int nRndReturn = Integer.MAX_VALUE/vDiff*vDiff;
        int randomValue;
        // Redraws until the value lies in 0..nRndReturn-1 (2147483640 when vDiff is 10), so each
        // remainder is equally likely.
        do {
            randomValue = Random.nextInt();
        } while (randomValue < 0 || randomValue >= nRndReturn);

        return Math.min(min, vMax) + randomValue % vDiff;
    }

    public static float getReal(final DemoMetricField f) {
        final String[] s = parseField(f);
        if (s == null) return 0.0f;
        return s.length == 1 ? Float.parseFloat(s[0]) : rand(Float.parseFloat(s[0]), Float.parseFloat(s[1]));
    }

    /**
     * nextFloat is below 1, so the result is at least the smaller bound and below the larger one.
     */
    public static float rand(final float min, final float max) {
        return Math.min(min, max) + (Math.abs(max-min) * Random.nextFloat());
    }

    public static long getLong(final DemoMetricField f) {
        final String[] s = parseField(f);
        if (s == null) return 0L;
        return s.length == 1 ? parseLong(s[0]) : rand(parseLong(s[0]), parseLong(s[1]));
    }

    /**
     * Gives the smaller end of a range, or the single value, without drawing a random number.
     */
    public static int getMin(final DemoMetricField f) {
        final String[] s = parseField(f);
        if (s == null) return 0;
        return s.length == 1 ? parseInt(s[0]) : Math.min(parseInt(s[0]), parseInt(s[1]));
    }

    public static int getMax(final DemoMetricField f) {
        final String[] s = parseField(f);
        if (s == null) return 0;
        return s.length == 1 ? parseInt(s[0]) : Math.max(parseInt(s[0]), parseInt(s[1]));
    }

    /**
     * Here vDiff adds 1, so max is included: rand(10L, 20L) returns 10..20.
     */
    public static long rand(final long min, final long max) {
        final long mx = max == Long.MAX_VALUE ? max - 1L : max;
        final long vDiff = Math.abs(mx - min) + 1L;
        final long nRndReturn = Long.MAX_VALUE/vDiff*vDiff;
        long randomValue;
        do {
            randomValue = Random.nextLong();
        } while (randomValue < 0L || randomValue >= nRndReturn);
        return Math.min(min, mx) + randomValue % vDiff;
    }
}
