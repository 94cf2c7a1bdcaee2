/*
 * Provides shared query logic for metric buffers: subclasses supply per-field raw numbers, raw
 * sums and entry counts, and this base class turns them into presence checks and translated
 * totals. Each single-field query wraps its field in a one-element list and calls the list
 * overload, so the multi-field logic lives in one place.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;

import java.util.Collections;
import java.util.List;

/**
 * This is a class to access the data within an IMetricBuffer.
 *
 * @param <T> This is the RawDataPointField class for the buffer to operate on.
 */
public abstract class QueryableMetricBuffer<T extends RawDataPointField> implements IMetricBuffer<T>
{
    public static final long serialVersionUID = 6561779210270120239L;

    /**
     * Per-field raw values that the list overload of getRawNumbers adds together slot by slot;
     * that overload skips a null return.
     */
    abstract protected Number[] getRawNumbers(T field);

    abstract protected long getRawSum(T field);

    @Override
    public boolean hasNonZeroData(T field)
    {
        // Only a strictly positive raw sum counts, so a sum of zero or below reports no data.
        return getRawSum(field) > 0L;
    }

    @Override
    public List<Number> getAverageSeries(T field, String valueType)
    {
        List<T> fields = Collections.singletonList(field);
        List<Number> result = getAverageSeries(fields, valueType);
        return result;
    }

    @Override
    public List<Number> getTotalSeries(T field, String valueType)
    {
        List<Number> result = getTotalSeries(Collections.singletonList(field), valueType);
        return result;
    }

    @Override
    public List<Downsample> getValueSeries(T field, String valueType)
    {
        final List<Downsample> result = getValueSeries(Collections.singletonList(field), valueType);
        return result;
    }

    @Override
    public Number getNumericSum(T field, String valueType)
    {
        List<T> list = Collections.singletonList(field);
        Number result = getNumericSum(list, valueType);
        return result;
    }

    @Override
    public Number getNumericSum(List<T> fields, String valueType)
    {
        // Fields whose entry count is zero are left out of the sum, even if their raw sum is not
        // zero. If every field is left out, or the list is empty, the result is null rather than
        // zero. For example, fields with counts 3 and 0 and raw sums 10 and 5 give a raw sum of 10
        // before translation.
        boolean anyToCareAbout = false;
        long sum = 0L;
        for (T field : fields)
        {
            if (getEntryCount(field) > 0)
            {
                anyToCareAbout = true;
                sum += getRawSum(field);
            }
        }
        Number sumTranslated = null;
        if (anyToCareAbout)
        {
            // The raw long sum is converted to the requested value type using the full field list,
            // including any fields that were skipped.
            sumTranslated = MetricUtils.translate(sum, fields, valueType);
        }
        return sumTranslated;
    }

    protected Number[] getRawNumbers(List<T> fields)
    {
        // Leading fields that return null are skipped. The first non-null array becomes the
        // accumulator, and later arrays are added into it in place, so each later array must be at
        // least as long as that first one.
        Number[] result = null;
        for (T field : fields)
        {
            Number[] p2 = getRawNumbers(field);
            if (result == null)
            {
                result = p2;
                continue;
            }
            if (p2 == null)
                continue;

            // Aggregate by adding.  Ignore nulls
            for (int i = 0; i < result.length; i++)
            {
                // An empty slot takes the other field's value as it is, and a null in the other
                // field leaves the slot alone. For example, slots [2, null] and [3, 4] become [5,
                // 4].
                if (result[i] == null)
                {
                    result[i] = p2[i];
                }
                else
                {
                    if (p2[i] == null)
                    {
                        continue;
                    }
                    result[i] = result[i].longValue() + p2[i].longValue();
                }
            }
        }

        return result;
    }
}
