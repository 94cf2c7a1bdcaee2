/*
 * Holds one CompressedCircularBuffer per metric field, indexed by the field's ordinal, and each
 * add appends one value or null to every buffer, keeping them aligned tick for tick.
 * prepareDownsamples sums the oldest size minus DatabaseLoader.PostfixSizeInTicks entries of each
 * buffer into a Downsample, then starts a new buffer that holds only the remaining tail. Most
 * query methods throw UnsupportedOperationException.
 */
package com.zenlavio.export;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.util.bits.CompressedCircularBuffer;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class EmittingLiveMetricBuffer<T extends RawDataPointField>
implements IMetricBuffer<T> {
	public static final long serialVersionUID = 8858245847995584826L;
		
	private final T[] fields;
	private final char size;

	private final CompressedCircularBuffer[] ccbs;
	
	@SuppressWarnings("unchecked")
	public EmittingLiveMetricBuffer(T[] fields, int size) {
		this.fields = fields;
		// Only the low 16 bits are kept, so 70000 becomes 4464, while the buffers are built from
		// the unmasked int.
		this.size = (char) (size & 0xFFFF);
		// Ordinals index this array directly, so each field's ordinal must be below fields.length.
		ccbs = new CompressedCircularBuffer[fields.length]; // Map by ordinal
		for (int i=0; i < ccbs.length; i++) {
			ccbs[i] = new CompressedCircularBuffer(size);
		}
    }
	
    public Downsample[] prepareDownsamples() {
    	// With a size of 60 and a postfix of 5, the first 55 entries are summarized and the last 5
    	// are carried into the new buffer.
    	int effectiveSize = size - DatabaseLoader.PostfixSizeInTicks;

		// Compute stats for all fields and save new buffers.
    	Downsample[] rv = new Downsample[fields.length]; // Map by ordinal
    	for (T field: fields) {
    		int ordinal = field.ordinal();
    		Number[] valueSeries = ccbs[ordinal].get(size);
    		BitSet dataPresent = new BitSet(effectiveSize);
    		// The max starts at Long.MIN_VALUE but is used only when at least one entry is
    		// present.
    		long maxRaw = Long.MIN_VALUE;
    		long sumRaw = 0;
    		for (int i=0; i < effectiveSize; i++) { // For each value in series...
    			Number numVal = valueSeries[i];
    			if(numVal != null) {
    				long rawVal = numVal.longValue();
    				maxRaw = Math.max(rawVal, maxRaw);
    				sumRaw += rawVal;
    				dataPresent.set(i);
    			}
    		}
    		
    		// Now copy truncated last bit over
    		ccbs[ordinal] = new CompressedCircularBuffer(size);
    		// The new buffer is seeded with the tail entries, nulls included, so they are still
    		// there for the next round.
    		for (int i=effectiveSize; i < size; i++) { // For each value in series...
    			Number numVal = valueSeries[i];
    			if (numVal == null) {
    				ccbs[ordinal].appendNull();
    			} else {
    				ccbs[ordinal].append(numVal.longValue());
    			}
    		}
    		
    		Downsample ds;
    		if (dataPresent.isEmpty()) {
    			ds = Downsample.Empty;
    		} else {
    			double maxDbl;
    			double sumDbl;
    			// Fixed-point sums and maxima are divided by IEventNode.FixedPointScalingFactor;
    			// with a factor of 100, a raw sum of 2500 becomes 25.0.
    			if (field.numType() == RawDataPointField.NumType.FIXED_POINT) {
    				sumDbl = ((double) sumRaw) / IEventNode.FixedPointScalingFactor;
    				maxDbl = ((double) maxRaw) / IEventNode.FixedPointScalingFactor;
    			} else {
    				sumDbl = sumRaw;
    				maxDbl = maxRaw;
    			}
    			ds = new Downsample.DoubleDS(sumDbl, maxDbl, dataPresent);
    		}
    		// Store the downsample by ordinal
    		rv[ordinal] = ds;
    	}
    	
		return rv; 
	}
    
	/**
	 * Every field gets exactly one entry per call, null when the event has no value, so all
	 * buffers keep the same length.
	 */
	@Override
	public void add(IEventNode eventNode) {
		for (T field: fields) {
    		int ordinal = field.ordinal();
    		if (MetricUtils.hasValue(field, eventNode)) {
    			long value = MetricUtils.getValueNoCheck(field, eventNode);
        		ccbs[ordinal].append(value);
    		} else {
        		ccbs[ordinal].appendNull();
    		}
		}
	}

	@Override
	public void replaceMostRecent(IEventNode eventNode) {
		for (T field: fields) {
    		int ordinal = field.ordinal();
    		if (MetricUtils.hasValue(field, eventNode)) {
    			long value = MetricUtils.getValueNoCheck(field, eventNode);
        		ccbs[ordinal].replaceLast(value);
    		} else {
        		ccbs[ordinal].replaceLastWithNull();
    		}
		}
		
	}
	
	/**
	 * Counts the non-null entries across all size slots.
	 */
	public int getEntryCount(final T field) {
		int count = 0;
		Number[] valueSeries = ccbs[field.ordinal()].get(size);
		for (int i=0; i < valueSeries.length; i++) {
			if (valueSeries[i] != null) {
				count++;
			}
		}
		return count;
	}
	
    /**
     * True only when the buffer's rolling sum is above zero.
     */
    public boolean hasNonZeroData(final T field) {
    	return ccbs[field.ordinal()].rollingSum() > 0;
    }

	public List<Downsample> getValueSeries(List<T> retroFields,
			String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	/**
	 * Delegates to the list version, which throws UnsupportedOperationException.
	 */
	public List<Downsample> getValueSeries(T field, String metricSeriesName) {
		return this.getValueSeries(Collections.singletonList(field), metricSeriesName);
	}

	public IMetricBuffer<T> stasis() {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}
	
	public Number getNumericSum(final T field,
			final String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}
	
	public Number getNumericSum(List<T> sumFields,
			final String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public List<Number> getAverageSeries(T field, String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public List<Number> getAverageSeries(List<T> retroFields,
			String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public List<Number> getMaxSeries(T field, String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public Number getNumericMax(T field, String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public List<Number> getTotalSeries(T field, String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}

	public List<Number> getTotalSeries(List<T> retroFields,
			String metricSeriesName) {
		throw new UnsupportedOperationException("EmittingLiveMetricBuffer");
	}
}
