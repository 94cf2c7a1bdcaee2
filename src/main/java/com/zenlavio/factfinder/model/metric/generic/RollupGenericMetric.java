/*
 * Derived rollup metric over a single GenericMetricStore. Its components are the raw metrics of
 * the store's GenericMetrics whose full name matches a regular expression and that have the given
 * display field. It serves as its own finder, and its source is the store's owning process pool.
 */
package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.derived.ARollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * This derived metric aggregates the GenericMetrics of a store whose names
 * match a regular expression and that have the given field.
 */
public class RollupGenericMetric extends ARollupMetric implements RollupMetricFinder
{
	public static final long serialVersionUID = 5417795406726367202L;
	
	
	
	private final GenericMetricStore metricStore;
	private final String regex;
	private final MetricDisplayField field;
	

	public RollupGenericMetric(GenericMetricStore metricStore, String regex, MetricDisplayField field)
	{
		this.metricStore = metricStore;
		this.regex = regex;
		this.field = field;
	}
	
	public String getOwnerName() {
		return getSource().getName();
	}

	
	@Override
	public MetricSource getSource() {
		return metricStore.getOwner();
	}

	@Override
	public RollupMetricFinder getFinder() {
		return this;
	}
	
	@Override
	public Collection<IMetric> getRollupComponents() {
		// Compiled on each call, so an invalid pattern throws PatternSyntaxException here rather
		// than in the constructor.
		Pattern pattern = Pattern.compile(regex);
		ArrayList<IMetric> list = new ArrayList<IMetric>();
		for(GenericMetric metric : metricStore.getAllMetrics()) {
			// matches() needs the whole name to match: "disk:.*" accepts "disk:sda" but not
			// "net:disk:sda".
			if(pattern.matcher( metric.getMetricName() ).matches()) {
				if(metric.hasField(field)) {
					list.add( metric.getMetric() );
				}
			}
		}
		// Reflects the store's contents at the moment of the call.
		return list;
	}

}
