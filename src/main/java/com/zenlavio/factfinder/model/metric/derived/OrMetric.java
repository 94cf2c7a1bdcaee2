/*
 * Chooses between two metrics and forwards each query to the chosen one: a when a has data, b
 * otherwise. The choice calls a.hasData() afresh on every query, so consecutive calls can be
 * answered by different metrics if a's data changes between them. The constructor requires both
 * metrics to report the same source object, so getSource is consistent whichever metric answers.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.List;

/**
 * A metric that delegates to its first metric when that has data, and to its second metric otherwise.
 *
 */
public class OrMetric implements IMetric {
	public static final long serialVersionUID = 7067664244015797474L;
	private final IMetric a;
	private final IMetric b;

	public OrMetric(IMetric a, IMetric b) {
		this.a = a;
		this.b = b;
		// Sources are compared by reference; different source objects throw before the instance
		// can be used.
		if (a.getSource() != b.getSource())
			throw new UnsupportedOperationException("left source = " + a.getSource() + " right source = " + b.getSource());
	}

	/**
	 * Every delegating method goes through this one check, so overriding it changes which metric
	 * answers all queries at once.
	 */
	protected boolean useA() {
		return a.hasData();
	}
	@Override
	public boolean hasField(MetricDisplayInformation field) {
		return useA() ? a.hasField(field) : b.hasField(field);
	}

	@Override
	public Number getAverage(MetricDisplayInformation field) {
		return useA() ? a.getAverage(field) : b.getAverage(field);
	}

	@Override
	public Number getMax(MetricDisplayInformation field) {
		return useA() ? a.getMax(field) : b.getMax(field);
	}

	@Override
	public MetricSource getSource() {
		return useA() ? a.getSource() : b.getSource();
	}

	@Override
	public Number getReportValue(MetricDisplayInformation field) {
		return useA() ? a.getReportValue(field) : b.getReportValue(field);
	}

	@Override
	public Number getSum(MetricDisplayInformation field) {
		return useA() ? a.getSum(field) : b.getSum(field);
	}

	@Override
	public List<Downsample> getValueSeries(MetricDisplayInformation field) {
		return useA() ? a.getValueSeries(field) : b.getValueSeries(field);
	}

	@Override
	public List<Number> getAverageSeries(MetricDisplayInformation field) {
		return useA() ? a.getAverageSeries(field) : b.getAverageSeries(field);
	}

	@Override
	public List<Number> getTotalSeries(MetricDisplayInformation field) {
		return useA() ? a.getTotalSeries(field) : b.getTotalSeries(field);
	}

	@Override
	public List<Number> getMaxSeries(MetricDisplayInformation field) {
		return useA() ? a.getMaxSeries(field) : b.getMaxSeries(field);
	}

	@Override
	public boolean hasData() {
		// True when either metric has data; unlike the other methods, this checks b even when a is
		// not chosen.
		return useA() || b.hasData();
	}

	@Override
	public boolean hasData(MetricDisplayInformation field) {
		return useA() ? a.hasData(field) : b.hasData(field);
	}

	@Override
	public boolean hasNonZeroData(MetricDisplayInformation field) {
		return useA() ? a.hasNonZeroData(field) : b.hasNonZeroData(field);
	}

	@Override
	public boolean isDataApproximate() {
		return useA() ? a.isDataApproximate() : b.isDataApproximate();
	}

}
