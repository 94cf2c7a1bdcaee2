/*
 * Caps one chosen field of a wrapped metric at a second metric's values, downsample by downsample,
 * and passes every other query through to the wrapped metric unchanged. For the capped field,
 * getValueSeries reads both series and pairs them by index. Any other field, and each
 * data-presence query, comes from the raw metric alone, so the max metric is consulted only for
 * that one field.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric that delegates to the raw metric, except that one of the fields from the RawMetric may
 * be displayed as the min(raw, max).  This caps metric values so they can not be seen as above the allowed value
 * range on such a metric.
 *
 */
public class CappedValueMetric extends ADerivedMetric {
	public static final long serialVersionUID = -6975338800470361577L;
	private final IMetric rawMetric;
	private final IMetric maxMetric;
	/**
	 * The single field whose series is capped; it is matched with equals, and every other field
	 * returns the raw series untouched.
	 */
	private final MetricDisplayInformation cappedField;

	public CappedValueMetric(IMetric rawMetric, IMetric maxMetric, MetricDisplayInformation cappedField) {
		this.rawMetric = rawMetric;
		this.maxMetric = maxMetric;
		this.cappedField = cappedField;
	}

	@Override
	public boolean hasField(MetricDisplayInformation field) {
		return rawMetric.hasField(field);
	}

	@Override
	public MetricSource getSource() {
		return rawMetric.getSource();
	}

	@Override
	public List<Downsample> getValueSeries(MetricDisplayInformation field) {
		// The raw series is read first so it can be returned as is when the field is not capped,
		// when either series is null, or when the lengths differ.
		List<Downsample> raw = rawMetric.getValueSeries(field);
		if (field.equals(cappedField)) {
			// The max series is read with the same field, so maxMetric must expose the capped
			// field under that same descriptor.
			List<Downsample> maxVals = maxMetric.getValueSeries(field);
			if (null!=raw && null!=maxVals) {
				// Values are paired by index, so equal length is required; on a mismatch the error
				// is logged and the uncapped raw series is returned.
				if (raw.size() != maxVals.size()) {
					Globals.Log.error("Unexpected size difference on raw/max metrics.");
					return raw;
				}
				ArrayList<Downsample> capped = new ArrayList<Downsample>();
				for (int i=0; i<raw.size(); i++) {
					Downsample newVal = raw.get(i);
					Downsample cap = maxVals.get(i);
					// A null or empty downsample on either side keeps the raw value; otherwise,
					// raw total 120 against cap total 100 puts the cap's own Downsample object in
					// that slot, while raw 80 keeps the raw one.
					if (!isNullOrEmpty(newVal) && !isNullOrEmpty(cap)
							&& newVal.getTotalAsdouble() > cap.getTotalAsdouble())
						newVal = cap;
					capped.add(newVal);
				}
				return capped;
			}
		}
		return raw;
	}

	private boolean isNullOrEmpty(Downsample ds) {
		return null==ds || ds.isEmpty();
	}

	@Override
	public boolean hasData() {
		return rawMetric.hasData();
	}

	@Override
	public boolean hasData(MetricDisplayInformation field) {
		return rawMetric.hasData(field);
	}

	@Override
	public boolean hasNonZeroData(MetricDisplayInformation field) {
		return rawMetric.hasNonZeroData(field);
	}

	@Override
	public boolean isDataApproximate() {
		return rawMetric.isDataApproximate();
	}

}
