package com.zenlavio.ms.alerts;

import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;

/**
 * Carries out the actions of a triggered alert rule
 */
public interface AlertActionHandler<T extends MetricAlertRule>
{
	/**
	 * Declared to throw any Exception, so every caller must catch it or pass it on.
	 */
	void handleTriggerActions(T alertType, long when, MetricSource where, double value, boolean isClear) throws Exception;
}
