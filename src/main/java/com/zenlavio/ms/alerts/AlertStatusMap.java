/*
 * Tracks, for each voting rule and metric source, whether an alert is active or backing off, and
 * turns trigger results into fired and clear events. A new (rule, source) pair fires once; a later
 * false result sends a clear. The entry then remains, marked cleared, until gc finds the rule's
 * backoff expired, so the same source cannot fire again while backing off. gc also clears and
 * drops entries for disabled rules and removed sources. Every event goes to the one
 * FiredAlertHandler given at construction.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AlertStatusMap implements AlertActionHandler<VotingMetricAlertRule> {
	private final HashMap<VotingMetricAlertRule, HashMap<MetricSource, AlertStatus>> map = new HashMap<VotingMetricAlertRule, HashMap<MetricSource, AlertStatus>>();
	private final FiredAlertHandler realHandler;

	public AlertStatusMap(FiredAlertHandler realHandler) {
		this.realHandler = realHandler;
	}

	public void handleTriggerActions(VotingMetricAlertRule rule, long now, MetricSource source, double value, boolean isTriggered) throws Exception {
		HashMap<MetricSource, AlertStatus> sourceToAlertStatus = map.get(rule);
		if (isTriggered) {
			if (sourceToAlertStatus == null) {
				sourceToAlertStatus = new HashMap<MetricSource, AlertStatus>();
				map.put(rule, sourceToAlertStatus);
			}
			// Any existing entry, whether active or cleared but still backing off, suppresses a
			// new fire.
			if (!sourceToAlertStatus.containsKey(source)) {
				IEventNode event = rule.buildAlertEventNode(source, value, now);
				UUID alertId = event.getGuid();
				sourceToAlertStatus.put(source, new AlertStatus(now, alertId));
				realHandler.handleFiredAlert(new FiredAlert(rule, event));
			}
		} else {
			// A clear is sent only when this source has an entry; sendClearIfNecessary also skips
			// entries already cleared, so repeated false results yield at most one clear.
			if (sourceToAlertStatus != null) {
				AlertStatus alertStatus = sourceToAlertStatus.get(source);
				if (alertStatus != null) {
					sendClearIfNecessary(alertStatus, rule, now);
				}
			}
		}
    }
	
    public void gc(Set<MetricAlertRule> enabledRules, long now) {
    	//map: alert->(machine->alertstatus)
    	//alert->machine will only contain items to backoff or fire
    	if (enabledRules.isEmpty()) {
        	if (!map.isEmpty()) {
    			sendAllClear(now);
        		map.clear();
        	}
    		return;
    	}
    	// scan entire map and clean up old and uninteresting entries
    	Iterator<Map.Entry<VotingMetricAlertRule,HashMap<MetricSource,AlertStatus>>> itOuter = map.entrySet().iterator();
    	while (itOuter.hasNext()) {
    		Map.Entry<VotingMetricAlertRule,HashMap<MetricSource,AlertStatus>> kvOuter = itOuter.next();
    		VotingMetricAlertRule rule = kvOuter.getKey();
    		HashMap<MetricSource,AlertStatus> byMetricValue = kvOuter.getValue();
    		// A rule no longer enabled has each of its still-active alerts cleared, then its whole
    		// entry is dropped.
    		if (!enabledRules.contains(rule)) {
    			//the rule is no longer enabled: clear its alerts
    			for (Map.Entry<MetricSource, AlertStatus> kv2 : byMetricValue.entrySet()) {
    				AlertStatus alertStatus = kv2.getValue();
    				sendClearIfNecessary(alertStatus, rule, now);
    			}
    			itOuter.remove();
    			continue;
    		}
    		Iterator<Map.Entry<MetricSource,AlertStatus>> itReal = byMetricValue.entrySet().iterator();
    		while (itReal.hasNext()) {
    			Map.Entry<MetricSource, AlertStatus> kvInner = itReal.next();
    			MetricSource node = kvInner.getKey();
    			AlertStatus alertStatus = kvInner.getValue();
    			// A removed model node is cleared and dropped at once. A cleared entry is dropped
    			// only after isBackingOff reports false, and until then it still blocks a refire.
    			if (node.isRemoved()) {
    				//clear backoff if the underlying model node has been removed
    				sendClearIfNecessary(alertStatus, rule, now);
        			itReal.remove();
        		} else if (alertStatus.isAlertCleared() && !rule.isBackingOff(alertStatus.firedTime, now)) {
        			//clear backoff if backoff has expired
        			itReal.remove();
        		}
    		}
			// Empty inner maps are removed; debug_getMetricSources relies on this and throws if it
			// finds one.
			if (byMetricValue.isEmpty()) {
				itOuter.remove();
			}
    	}
    }

	public void sendAllClear(long now) {
		IEventNode event = AlertUtils.makeAllClearEvent(now);
		realHandler.handleFiredAlert(new FiredAlert(null, event));
	}

	/**
	 * The id is nulled before the event goes out, so a second call on the same status does
	 * nothing.
	 */
	private void sendClearIfNecessary(AlertStatus alertStatus, MetricAlertRule rule, long now) {
		UUID alertId = alertStatus.getAlertId();
		if (alertId != null) {
			alertStatus.markAlertCleared();
			IEventNode clearEvent = AlertUtils.makeAlertClearEvent(alertId, now);
			realHandler.handleFiredAlert(new FiredAlert(rule, clearEvent));
		}
	}

	/**
	 * Returns null when the rule has no tracked sources.
	 */
	public Set<MetricSource> debug_getMetricSources(MetricAlertRule rule) {
		HashMap<MetricSource, AlertStatus> byMetricValue = map.get(rule);
		if (byMetricValue == null) {
			return null;
		} else if (byMetricValue.isEmpty()) {
			throw new IllegalStateException("Map should be removed when it is empty");
		} else {
			return byMetricValue.keySet();
		}
	}
}
