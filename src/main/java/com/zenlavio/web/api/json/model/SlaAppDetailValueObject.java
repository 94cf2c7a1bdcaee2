/*
 * Immutable row for one app on an SLA dashboard: its labels, traffic-light and dependency states,
 * response-time and load figures with their series, and an optional link to a parent row.
 */
package com.zenlavio.web.api.json.model;

import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class SlaAppDetailValueObject {
	public final UUID id;
	public final String primaryLabel;
	public final String secondaryLabel;
	public final TrafficLightState trafficState;
	public final Number artSummary;
	public final Number alertThreshold;
	public final List<Number> sparklineData;
	public final Number load;
	public final List<Number> loadSeries;
	public final String policyUniqueText;
	public final TrafficLightState dependencyState;
	@Nullable
	public final UUID parentId;
	/**
	 * Transient, so Gson leaves the parent object out of the JSON and clients see only parentId.
	 */
	@Nullable
	transient private SlaAppDetailValueObject parent;

	/**
	 * Argument order differs from field order: dependencyState comes before alertThreshold, and
	 * alertThreshold before artSummary. Both of those are Numbers, so swapping them still
	 * compiles.
	 */
	public SlaAppDetailValueObject(UUID id, String primaryLabel, String secondaryLabel, TrafficLightState trafficState,
			TrafficLightState dependencyState, Number alertThreshold, Number artSummary, List<Number> sparklineData,
			Number load, List<Number> loadSeries, String policyUniqueText, @Nullable SlaAppDetailValueObject parent) {
		super();
		this.id = id;
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
		this.trafficState = trafficState;
		this.artSummary = artSummary;
		this.alertThreshold = alertThreshold;
		this.sparklineData = sparklineData;
		this.load = load;
		this.loadSeries = loadSeries;
		this.policyUniqueText = policyUniqueText;
		this.dependencyState = dependencyState;
		this.parent = parent;
		// parentId is copied from the parent, so a top-level app with no parent gets a null
		// parentId.
		if (null == parent)
			this.parentId = null;
		else
			this.parentId = parent.id;
	}

}
