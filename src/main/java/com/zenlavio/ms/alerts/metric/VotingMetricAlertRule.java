/*
 * An alert rule that votes over the most recent samples of a metric series. It counts how many of
 * the last span samples cross the threshold and tells the action handler whether that count
 * reaches the required number of hits. The createNewRule overloads fill in defaults and a random
 * id, and all of them end in the full constructor. No firing times are stored here: isBackingOff
 * only compares timestamps the caller supplies. equals and hashCode include the id, so two rules
 * with the same settings but different ids are not equal.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertActionHandler;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.NumberUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class VotingMetricAlertRule extends MetricAlertRule {
	public static final long serialVersionUID = 4240674899231085094L;

	public static final int DEFAULT_N = 3;
	public static final int DEFAULT_M = 4;

	/**
	 * Five minutes in milliseconds, used as the default backoff time t.
	 */
	public static final int DEFAULT_T = 5 * Duration.ONE_MINUTE.getMS();

	/**
	 * How many threshold-crossing samples in the window are needed for checkSamples to pass true
	 * to the handler.
	 */
	private final int hitsNeededToFire;
	/**
	 * The backoff length in milliseconds; isBackingOff adds it to the last firing time.
	 */
	private final int backoffTime;
	private final boolean backoffEnabled;
	/**
	 * Constructors replace a null id with a random one; deserialized objects missing one are
	 * handled by readResolve.
	 */
	private final UUID id;
	
	/**
	 * Uses showPercent false, DEFAULT_M, DEFAULT_N and DEFAULT_T, with backoff turned on.
	 */
	public static VotingMetricAlertRule createNewRule(boolean enabled, Set<String> contacts, MetricFieldsFinder metricField, MetricDisplayInformation mdi, ThresholdOperatorNames.ThresholdOperator operator, int threshold) {
		return createNewRule(enabled, contacts, metricField, mdi, false, operator, threshold, DEFAULT_M, DEFAULT_N, DEFAULT_T, true);
	}

	public static VotingMetricAlertRule createNewRule(boolean enabled, Set<String> contacts, MetricFieldsFinder metricField, MetricDisplayInformation mdi, boolean showPercent, ThresholdOperatorNames.ThresholdOperator operator, int threshold, int m, int n, int t, boolean backoffOn) {
		return createNewRule(enabled, contacts, metricField, mdi, showPercent, operator, threshold, m, n, t, backoffOn, Collections.<String,String>emptyMap());
	}

	/**
	 * Every rule made through these factories gets a fresh random id.
	 */
	public static VotingMetricAlertRule createNewRule(boolean enabled, Set<String> contacts, MetricFieldsFinder metricField, MetricDisplayInformation mdi, boolean showPercent, ThresholdOperatorNames.ThresholdOperator operator, int threshold, int m, int n, int t, boolean backoffOn, Map<String,String> additionalFields) {
		return new VotingMetricAlertRule(enabled, contacts, metricField, mdi, showPercent, operator, threshold, m, n, t, backoffOn, UUID.randomUUID(), additionalFields);
	}

	/**
	 * n becomes hitsNeededToFire and t the backoff time, while m goes to the superclass together
	 * with the operator and threshold.
	 */
	public VotingMetricAlertRule(boolean enabled, Set<String> contacts, MetricFieldsFinder metricField, MetricDisplayInformation mdi, boolean showPercent, ThresholdOperatorNames.ThresholdOperator operator, int threshold, int m, int n, int t, boolean backoffOn, UUID id, Map<String,String> additionalFields) {
		super(enabled, contacts, metricField, mdi, operator, showPercent, threshold, m, additionalFields);

		this.hitsNeededToFire = n;
		this.backoffTime = t;
		this.backoffEnabled = backoffOn;
		this.id = (id == null) ? UUID.randomUUID() : id;
	}
	
	/**
	 * Keeps the source's id, so the copy and the source agree on the id part of equals and
	 * hashCode.
	 */
	public VotingMetricAlertRule(VotingMetricAlertRule copyFrom) {
		super(copyFrom);

		hitsNeededToFire = copyFrom.hitsNeededToFire;
		backoffTime = copyFrom.backoffTime;
		backoffEnabled = copyFrom.backoffEnabled;
		this.id = (copyFrom.id == null) ? UUID.randomUUID() : copyFrom.id;
	}

	public UUID getId() { return id; }
	
	@Override
	public String getValueDescription(String value) {
		return "most recent exceeded value was " + getValueAndUnits(value);
	}

	@Override
	public void checkSamples(MetricField metricField, AlertActionHandler handler, long windowTimeStamp) {
		@SuppressWarnings("unchecked")
		final IMetric metric = metricField.metric;
		// A null series means there is no data, so the handler is not called at all.
		List<Number> series = metric.getTotalSeries(metricField.mdi);
		if (series == null) {
			return;
		}

		int count = 0;
		double hit = 0.0;
		// Walks backward from the newest sample: with span 4 and a series of 10 it reads indexes
		// 9, 8, 7 and 6. Null samples are skipped and count as non-hits.
		for (int i = 0; i < span; i++) {
			final Number number = series.get(series.size() - 1 - i);
			if (number != null) {
				final double currVal = number.doubleValue();
				// hit keeps the newest crossing value.
				if (crossesThreshold(currVal)) {
					if (count == 0) { hit = currVal; }
					count++;
				}
			}
		}

		// The handler is called on every check with this flag. With 3 hits needed, 3 crossings out
		// of 4 give true and 2 give false; hit stays 0.0 when nothing crossed.
		boolean isNotBackingOff = count >= this.hitsNeededToFire;

		try {
			handler.handleTriggerActions(this, windowTimeStamp, metric.getSource(), hit, isNotBackingOff);
		} catch (Exception e) {
			Globals.Log.error("Exception while firing alert: " + e, e);
		}
	}

	public Integer getHitsNeededToFire() {
		return hitsNeededToFire;
	}

	public int getBackoffTime() {
		return backoffTime;
	}

	public boolean isBackoffEnabled() {
		return backoffEnabled;
	}

	/**
	 * For example, lastFired 1000, backoffTime 300000 and lastChecked 200000 give 301000 > 200000,
	 * so the rule is still backing off. The result is always false when backoff is disabled.
	 */
	public boolean isBackingOff(long lastFired, long lastChecked) {
		return backoffEnabled && (lastFired + backoffTime) > lastChecked;
	}

	@Override
	public String getConditionString() {
		String backoffString = "";

		if (backoffEnabled) {
			// This is integer division, so a backoff of 90000 ms is shown as 1 minute.
			backoffString = " with " +  (backoffTime / Duration.ONE_MINUTE.getMS()) + " minute backoff";
		}

		// This yields, for example, "... for 3 out of 4 measurements with 5 minute backoff".
		return super.getConditionString() + " for " + hitsNeededToFire + " out of " + this.span + " measurements" + backoffString;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null.
		if (!(o instanceof VotingMetricAlertRule)) {
			return false;
		}

		final VotingMetricAlertRule other = (VotingMetricAlertRule) o;

		return super.equals(o) &&
		       other.hitsNeededToFire == this.hitsNeededToFire &&
		       other.backoffTime == this.backoffTime &&
		       other.backoffEnabled == this.backoffEnabled &&
		       ObjectUtils.equals(other.id, this.id);
	}

	@Override
	public int hashCode() {
		// Folds in the same fields that equals compares, each multiplied by 31, so equal rules get
		// equal hashes.
		int result = 17;
		
		result = 31 * result + super.hashCode();
		result = 31 * result + hitsNeededToFire;
		result = 31 * result + backoffTime;
		result = 31 * result + NumberUtils.booleanHashCode(backoffEnabled);
		result = 31 * result + ObjectUtils.hashCode(id);
		
		return result;
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private Object readResolve() {
		// objects deserialized without an id get a fresh one
		if (id == null) {
			// id is final, so a fresh id can only be set by building a copy through the
			// constructor, which supplies a random one.
			return new VotingMetricAlertRule(this);
		}
		return this;
	}
}
