package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base for transaction metric finders, also holding a traffic light state.
 */
public abstract class ATxMetricFieldsFinder extends MetricFieldsFinder
{
	public static final long serialVersionUID = -8537406694841688283L;
	
	/**
	 * Transient, so it is not serialized and is null after deserialization until set again.
	 * Subclass equals and hashCode ignore it.
	 */
	private transient TrafficLightState trafficLight;
	
	// abstract methods

	public abstract String getName_RequestPatternOrRegex();
	/**
	 * Name accessors return the request pattern text with or without its matching type, in either
	 * order.
	 */
	public abstract String getName_PatternAndType();
	public abstract String getName_TypeAndPattern();
	public abstract Protocol getProtocol();
	public abstract Map<ContextName, String> getNameTuples();
	
	/**
	 * True for any aggregation type other than Individual.
	 */
	public abstract boolean isRollup();

	/**
	 * Request finders compare type, protocol, process, pattern and app policy, and otherwise check
	 * each contained finder.
	 */
	public abstract boolean isAssociatedWithApp(ATxMetricFieldsFinder other);
	
	/**
	 * A single request finder returns a set holding only itself, and isAssociatedWithApp walks
	 * this set for other finder kinds.
	 */
	public abstract Set<ARequestMetricFieldsFinder> getFinders();
	
	/**
	 * Same criteria as this finder, with only the aggregation type replaced.
	 */
	public abstract ATxMetricFieldsFinder createFinder(ARequestMetricFieldsFinder.AggregationType type);
	
	/**
	 * Find all metrics in the graph matching this finder.
	 */
	public abstract Collection<IRequestMetric> findMetrics(ModelGraph graph);
	
	/**
	 * Find all finders matching this finder which were not already individualized,
	 * e.g., for per-transaction rollups.
	 */
	public abstract Collection<? extends ATxMetricFieldsFinder> findFinders(ModelGraph graph);
	
	// ---------------------------------------------------------------------------------------------
	
	public void setTrafficLightState(TrafficLightState tls) {
		trafficLight = tls;
	}
	
	public TrafficLightState getTrafficLightState() {
		return trafficLight;
	}

}
