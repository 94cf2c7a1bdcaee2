/*
 * An immutable pair of the rule and the event node handed to a FiredAlertHandler; rule is null for
 * an all-clear, and toString uses the identity hash to tell instances apart.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;

public class FiredAlert {
	public final MetricAlertRule rule;
	public final IEventNode event;
	
	public FiredAlert(MetricAlertRule rule, IEventNode event) {
		super();
		this.rule = rule;
		this.event = event;
	}
	
	@Override
	public String toString() {
		return "Alert event " + System.identityHashCode(this) + " rule " + rule + " event " + event;
	}
}
