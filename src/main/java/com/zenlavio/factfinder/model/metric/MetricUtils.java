/*
 * Static helpers for reading, timing and converting raw metric data points held in event nodes.
 * Times are aligned to a fixed 15-second period, and values are read from nodes by each field's
 * dictionary name and numeric type. translate then scales the raw values into the units requested
 * for display. makeZeroesDataPoint builds placeholder points whose FakeData flag isFakeDataPoint
 * later detects, while the scalar-type switches map display information to a report value or a
 * label.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.util.NumberUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetricUtils 
{
    //---------------------------------------------------------------
    // Section: Constants
    //---------------------------------------------------------------
    
    public static final long PERIOD							= 15_000;
    /**
     * Must stay consistent with PERIOD: 15,000 ms is 15 seconds, and four such periods make one
     * minute.
     */
    public static final long PERIOD_IN_SECS					= 15;       // (15)
    public static final long PERIODS_PER_MINUTE				= 4;
    
    /**
     * Fixed-point values carry 16 fraction bits; multiplying by 1/65,536 turns a raw 65,536 into
     * 1.0.
     */
    private static final double FIXED_POINT_UNSCALED_TO_SCALED		= 1.0 / (1L<<16);           // FIXED_POINT_UNSCALED_TO_SCALED = 0.000015258789;

    /**
     * Applied to byte totals when KB/sec is requested; e.g. 30,000 bytes times this factor is
     * about 2.0.
     */
    private static final double HEARTBEAT_BYTES_TO_KBPS				= 6.666666666666667e-05;    // HEARTBEAT_BYTES_TO_KBPS = 0.000066666667
    /**
     * Turns a per-period count into a per-second rate, e.g. 30 responses in one period become 2.0.
     */
    private static final double PERIOD_TO_SECOND					= 1.0 / PERIOD_IN_SECS;
    /**
     * Example: 2,097,152 bytes become 2.0 MB.
     */
    private static final double BYTES_TO_MB							= (1.0 / (1L<<20)); 
        
    //---------------------------------------------------------------
    // Section: Basic Metric Evaluation
    //---------------------------------------------------------------
    
    public static long currentTimeMillisNormalized()
    {
        final long timeMillis = System.currentTimeMillis();
        // Rounds to the nearest period boundary: 22,600 ms gives (22,600 + 7,500) / 15,000 = 2
        // ticks, i.e. 30,000, while 22,400 ms gives 1 tick, i.e. 15,000.
        return getNormalizedTicks(timeMillis) * PERIOD;
    }

    private static long getNormalizedTicks(final long timeMillis)
    {
        // round to the nearest whole number of metric ticks
        return (timeMillis + (PERIOD / 2)) / PERIOD;
    }
    
    public static <T extends RawDataPointField> boolean downsamplesAsMax(List<T> metricFields)
    {
        // Only the first field is consulted, so the list must be non-empty and its fields are
        // treated as sharing one max type.
        return downsamplesAsMax(getExampleField(metricFields));
    }

    public static <T extends RawDataPointField> boolean downsamplesAsMax(T metricField)
    {
        return metricField.getMaxType() == RawDataPointField.MaxType.DOWNSAMPLES_AS_MAX;
    }

    public static boolean usesMax(RawDataPointField metricField)
    {
        return metricField.getMaxType() == RawDataPointField.MaxType.USES_MAX;
    }
    
    public static boolean anyFieldUsesMax(RawDataPointField[] fields)
    {
        for (RawDataPointField field : fields)
        {
            // Stops at the first field that uses max; an empty array yields false.
            if (usesMax(field)) return true;
        }
        
        return false;
    }
    
    public static Number getAverageOfLast(IMetric metric, MetricDisplayInformation mdi, int count)
    {
        final List<Number> totalSeries = metric.getTotalSeries(mdi);
        
        // A metric with no total series yields null rather than a number.
        if (totalSeries == null)
            return null;
        
        double acc = 0.0;
        
        // Walks back from the last entry, so count must not exceed the series size or get throws.
        // Null entries add nothing but still count in the divisor: for [2, null, 4, 6] and count 3
        // the result is (6 + 4 + 0) / 3 ≈ 3.33. A count of zero gives NaN.
        for (int i = 0; i < count; i++)
        {
            final Number n = totalSeries.get(totalSeries.size() - 1 - i);
            if (n != null)
                acc += n.doubleValue();
        }
        
        return acc / count;
    }    

    public static long getValueOrZero(RawDataPointField field, IEventNode data)
    {
        // A null node or a missing key reads as 0, so callers cannot tell an absent value from a
        // stored zero.
        return hasValue(field, data) ? getValueNoCheck(field, data) : 0;
    }

    public static boolean hasValue(RawDataPointField field, IEventNode data)
    {
        return data != null && data.containsKey(field.getDictionaryName());
    }

    public static long getValueNoCheck(RawDataPointField field, IEventNode data)
    {
        final String name = field.getDictionaryName();

        // Fixed-point values come back unscaled, and translate applies the 1/65,536 scale later;
        // any other numeric type is rejected.
        switch (field.numType())
        {
        case INT:
            return data.getIntData(name);
        case LONG:
            return data.getLongData(name);
        case FIXED_POINT:
            return data.getFixedPointData(name);
        default:
            throw new IllegalArgumentException("Unexpected field numType '" + field.numType() + "' from " + field);
        }
    }

    public static int getNumTicksWide(IEventNode p)
    {
        final long start = getStartTime(p);
        final long stop = getStopTime(p);
        // The duration is rounded to whole periods the same way as times: start 0 and stop 37,000
        // ms give (37,000 + 7,500) / 15,000 = 2 ticks.
        return (int) getNormalizedTicks(stop - start);
    }

    public static boolean isConsecutive(IEventNode prev, IEventNode next)
    {
        // A missing previous point is never consecutive; otherwise the two points must meet
        // exactly, with no rounding, and next must resolve a Start time or getTime throws.
        if (prev == null)
            return false;

        final long prevStop = getStopTime(prev);
        final long nextStart = getStartTime(next);
        
        return prevStop == nextStart;
    }

    public static long getStartTime(IEventNode d)
    {
        return getTime(d, "Start");
    }

    public static long getStopTime(IEventNode d)
    {
        return getTime(d, "Stop");
    }

    private static long getTime(IEventNode d, final String name)
    {
        IEventNode node;
        
        // Climbs the parent chain until a node holds the key, so child points can take Start and
        // Stop from an enclosing node; a null node goes straight to the exception.
        for (node = d; node != null && !node.containsKey(name); node = node.getParent());

        if (node == null)
            throw new IllegalStateException("Unable to locate '" + name + "' field for event: " + d);

        return node.getDateData(name);
    }

    public static EventNode makeZeroesDataPoint(long start, long end)
    {
        // Every value field is zero and FakeData is set, so isFakeDataPoint recognises the point
        // as filler spanning start to end.
        EventNode zero = new EventNode();
        zero.addDateData("Start", start);
        zero.addDateData("Stop", end);
        zero.addLongData("TotalResponseTime", 0);
        zero.addIntData("NumCompletedResponses", 0);
        zero.addIntData("MaxResponseTime", 0);
        zero.addIntData("NumErrors", 0);
        zero.addLongData("TotalBytes", 0);
        zero.addBooleanData("FakeData", true);
        return zero;
    }

    public static Number getReportValue(IMetric metric, MetricDisplayInformation mdi)
    {
        // Unrecognised scalar types give null; the two methods below map the same three cases to
        // labels.
        switch (mdi.getScalarType())
        {
        case Average:
            return metric.getAverage(mdi);
        case Max:
            return metric.getMax(mdi);
        case Sum:
            return metric.getSum(mdi);
        default:
            return null;
        }
    }
    
    /**
     * Sum is described as "total" in lower case here, and as "Total" in getScalarizationName.
     */
    public static String getAggregationDescription(MetricDisplayInformation mdi)
    {
        switch (mdi.getScalarType())
        {
        case Average:
            return "average";
        case Max:
            return "max";
        case Sum:
            return "total";
        default:
            return null;
        }
    }

    public static String getScalarizationName(MetricDisplayInformation mdi)
    {
        switch (mdi.getScalarType())
        {
        case Average:
            return "Average";
        case Max:
            return "Max";
        case Sum:
            return "Total";
        default:
            return null;
        }
    }    
    
    //---------------------------------------------------------------
    // Section: Unit Conversion
    //---------------------------------------------------------------

    public static <T extends RawDataPointField> void translate(Number[] values, List<T> metricFields, String units)
    {
        translate(values, getExampleField(metricFields), units);
    }
    
    public static <T extends RawDataPointField> void translate(Number[] values, T metricField, String units)
    {
        // Fixed-point scaling always comes first, then at most one unit conversion, tested in
        // load, KB/sec, MB order. Example: a fixed-point responses field shown as "responses/s"
        // with raw 1,966,080 becomes 30.0 and then 2.0. The array is rewritten in place.
        if (metricField.numType() == RawDataPointField.NumType.FIXED_POINT)
        {
            convert(values, FIXED_POINT_UNSCALED_TO_SCALED);
        }

        if (isLoadConversion(metricField, units))
        {
            convert(values, PERIOD_TO_SECOND);
        }
        else if (isKbpsConversion(metricField, units))
        {
            convert(values, HEARTBEAT_BYTES_TO_KBPS);
        }
        else if (isMegabyteConversion(metricField, units))
        {
            convert(values, BYTES_TO_MB);
        }
    }
    
    private static void convert(Number[] values, double multiplier)
    {
        for (int idx = 0; idx < values.length; ++idx)
        {
            // Null slots stay null, so gaps in a series survive conversion.
            if (values[idx] != null)
            {
                values[idx] = NumberUtils.valueOf(values[idx].doubleValue() * multiplier);
            }
        }
    }
    
    public static <T extends RawDataPointField> Number translate(long value, List<T> metricFields, String units)
    {
        return translate(value, getExampleField(metricFields), units);
    }

    public static <T extends RawDataPointField> Number translate(long value, T metricField, String units)
    {
        // When no step applies, the boxed long is returned unchanged, so the result is then a Long
        // rather than a Double.
        Number doubleVal = value;
        if (metricField.numType() == RawDataPointField.NumType.FIXED_POINT)
        {
            doubleVal = convert(doubleVal, FIXED_POINT_UNSCALED_TO_SCALED);
        }
        
        if (isLoadConversion(metricField, units))
        {
            doubleVal = convert(doubleVal, PERIOD_TO_SECOND);
        }
        else if (isKbpsConversion(metricField, units))
        {
            doubleVal = convert(doubleVal, HEARTBEAT_BYTES_TO_KBPS);
        }
        else if (isMegabyteConversion(metricField, units))
        {
            doubleVal = convert(doubleVal, BYTES_TO_MB);
        }

        return doubleVal;
    }
    
    private static Double convert (final Number num, final double multiplier)
    {
        return NumberUtils.valueOf(num.doubleValue() * multiplier);
    }
    
    /**
     *  @return True if the specified combination of origin/target units implies
     *  that responses per period should be divided by the period's duration
     *  to be a load per second
     */
    private static boolean isLoadConversion(RawDataPointField metricField, String units)
    {
        // StringUtils.endsWith is null-safe, so null target units never trigger the load
        // conversion.
        return "responses".equals(metricField.getUnits()) && StringUtils.endsWith(units, "/s");
    }

    private static boolean isKbpsConversion(RawDataPointField metricField, String units)
    {
        // Both unit strings must match exactly, so "KB/sec" and "MB" are the only byte targets
        // that get converted.
        return "bytes".equals(metricField.getUnits()) && "KB/sec".equals(units);
    }

    private static boolean isMegabyteConversion(RawDataPointField metricField, String units)
    {
        return "bytes".equals(metricField.getUnits()) && "MB".equals(units);
    }
    
    private static <T extends RawDataPointField> T getExampleField(List<T> metricFields)
    {
        // Throws on an empty list; the first field stands in for all, so a mixed list is converted
        // by the first field's rules.
        return metricFields.get(0);
    }
    
    public static boolean isFakeDataPoint(IEventNode data)
    {
        // A point without the FakeData key counts as real.
        return data.containsKey("FakeData") && data.getBooleanData("FakeData");
    }
    
} // end of class MetricUtils
