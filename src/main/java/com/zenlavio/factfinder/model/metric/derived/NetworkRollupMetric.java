/*
 * Merges a read-wait metric with one server-side metric into a single network series for each
 * field. The server response metric is preferred; the server read-wait metric is used only when
 * the response metric has no data, and that fallback is what isDataApproximate reports.
 * getValueSeries copies the read-wait series and merges the server series into the copy with the
 * inherited combineData. The field and data-presence queries are true when any of the three
 * metrics reports true.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.ArrayList;
import java.util.List;

public class NetworkRollupMetric extends ADerivedMetric {
	public static final long serialVersionUID = 8208339967169011702L;
	private final IMetric readWaitMetric;
	private final IMetric serverResponseMetric;
	private final IMetric serverReadWaitMetric;
	private final MetricSource source;

	public NetworkRollupMetric(IMetric readWait, IMetric serverResponseMetric, IMetric serverReadWaitMetric, MetricSource source) {
		this.readWaitMetric = readWait;
		this.serverResponseMetric = serverResponseMetric;
		this.serverReadWaitMetric = serverReadWaitMetric;
		this.source = source;
	}

	@Override
	public boolean hasField(MetricDisplayInformation field) {
		return readWaitMetric.hasField(field)
				|| serverResponseMetric.hasField(field)
				|| serverReadWaitMetric.hasField(field);
	}

	@Override
	public MetricSource getSource() {
		return source;
	}

	@Override
	public List<Downsample> getValueSeries(MetricDisplayInformation field) {
		List<Downsample> readWaitData = getValues(readWaitMetric, field);
		List<Downsample> serverData;
		// The choice is made again on every call, so the result can switch between response and
		// read-wait data as the response metric gains or loses data.
		if (metricHasData(serverResponseMetric)) {
			serverData = getValues(serverResponseMetric, field);
		} else {
			serverData = getValues(serverReadWaitMetric, field);
		}
    	if (null!=readWaitData && null!=serverData) {
    		// Copied so that combineData changes the new list and not the list returned by
    		// readWaitMetric.
    		List<Downsample> netData = new ArrayList<Downsample>(readWaitData);
    		combineData(netData, serverData);
    		return netData;
    	} else if (null==readWaitData && null!=serverData) {
    		return serverData;
    	} else if (null!=readWaitData && null==serverData) {
    		return readWaitData;	
    	} else {
    		return null;
    	}
	}

	private List<Downsample> getValues(IMetric metric,	MetricDisplayInformation field) {
		// A null metric yields a null series, which feeds the null branches of getValueSeries.
		return null==metric ? null : metric.getValueSeries(field);
	}

	@Override
	public boolean hasData() {
		return readWaitMetric.hasData() ||
				serverResponseMetric.hasData() ||
				serverReadWaitMetric.hasData();
	}

	@Override
	public boolean hasData(MetricDisplayInformation field) {
		return readWaitMetric.hasData(field) ||
				serverResponseMetric.hasData(field) ||
				serverReadWaitMetric.hasData(field);
	}

	@Override
	public boolean hasNonZeroData(MetricDisplayInformation field) {
		// Non-zero data also requires hasData across all three metrics to be true before the
		// per-field checks are made.
		return hasData() && 
			   (readWaitMetric.hasNonZeroData(field) ||
			    serverResponseMetric.hasNonZeroData(field) ||
			    serverReadWaitMetric.hasNonZeroData(field));
	}

	@Override
	public boolean isDataApproximate() {
		// Approximate exactly when the read-wait fallback is in use: for example, response without
		// data and read-wait with data gives true, while response with data gives false.
		return !serverResponseMetric.hasData() && serverReadWaitMetric.hasData();
	}

}
