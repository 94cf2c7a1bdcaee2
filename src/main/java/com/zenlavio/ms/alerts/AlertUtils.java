/*
 * Static helpers for alert events and rule lookups. They build a sample alert and a sample rule,
 * and build the clear and all-clear event nodes that AlertStatusMap sends. They count the rules
 * tied to an application or transaction policy. They map a model alert's source to an application
 * policy by its RuleType string, and pick the metric types for a link from its transport.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.nav.HostSystemNavigator;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.alerts.metric.ThresholdOperatorNames;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AlertUtils {
	/**
	 * Built once during class initialisation from makeExampleRule.
	 */
	public static final MetricAlertRule exampleRule = makeExampleRule();
	
	/**
	 * A fully populated exceeded event with fixed sample values and a fresh random GUID; its value
	 * of 56.7 against a threshold of 50 is consistent with the Greater operator.
	 */
	public static IEventNode makeExampleAlert() {
		EventNode event = new EventNode();
		event.addStringData("Type", "AlertThresholdExceeded");
		event.addDateData("FiredTime", System.currentTimeMillis());
		event.setGuid(UUID.randomUUID());

    	event.addStringData("RuleType", "Machine");
    	event.addStringData("RuleName", "test.example.com");

    	event.addStringData("SourceType", "Machine");
    	event.addStringData("SourceName", "test.example.com");
    	event.addStringData(ContextName.Machine.getAlertSourceName(), "test.example.com");
    	event.addStringData(ContextName.MachineIPv4s.getAlertSourceName(), "1.2.3.4");
    	
    	event.addStringData("Metric", MetricDisplayInformation.MetricType.AverageResponseTime.getFieldName());
    	event.addStringData("MetricFriendlyName", MetricAlertRule.buildMetricFriendlyName(MetricDisplayInformation.MetricType.AverageResponseTime));
    	event.addStringData("Operator", ThresholdOperatorNames.ThresholdOperator.Greater.getShortName());
    	event.addIntData("Threshold", 50);
    	event.addStringData("Value", "56.7");
    	event.addStringData("Unit", MetricDisplayInformation.MetricType.AverageResponseTime.getShortUnitsName());
    	event.addIntData("Span", 4);
		return event;
	}
	
	private static MetricAlertRule makeExampleRule() {
    	// An empty action set, so this rule names no actions to run.
    	Set<String> actions = BlueCollections.EMPTY_SET;
		
    	String hostname = "test.example.com";
    	HashSet<IPv4> ips = new HashSet<IPv4>();
    	ips.add(IPv4.IP127dot0dot0dot1);
    	MachineIdentityPolicy policy = new MachineIdentityPolicy("testid", false, ips, hostname);
    	
    	return VotingMetricAlertRule.createNewRule(true, actions, new MachineMetricFieldsFinder(policy), MetricDisplayInformation.MetricType.AverageResponseTime, ThresholdOperatorNames.ThresholdOperator.Greater, 50);
	}

	/**
	 * Carries the fired alert's GUID, so the clear can be matched to the alert it ends;
	 * AlertManager's handler logs it under that GUID.
	 */
	public static IEventNode makeAlertClearEvent(UUID id, long now) {
		EventNode clear = new EventNode();
		clear.setType("AlertThresholdClear");
		clear.addDateData("ClearedTime", now);
		clear.setGuid(id);
		return clear;
	}

	/**
	 * Has no GUID, and FiredAlert carries no rule for it; AlertManager's handler passes it to
	 * every action with sendClear set.
	 */
	public static IEventNode makeAllClearEvent(long now) {
		EventNode clear = new EventNode();
		clear.setType("AlertThresholdAllClear");
		clear.addDateData("ClearedTime", now);
		return clear;
	}

    /** Return the number of alerts that are specifically associated with an application */
    public static int getNumAppAlerts(AlertConfiguration config, ApplicationPolicy appPolicy) {
    	// Counts across all rules, enabled or not, since getAllRules is used; only
    	// application-scoped finders with an equal policy match.
    	int count = 0;
    	Set<MetricAlertRule> allRules = config.getAllRules();
    	for (MetricAlertRule rule : allRules) {
    		MetricFieldsFinder finder = rule.getMetricFinder();
    		if (finder instanceof ApplicationMetricFieldsFinder) {
    			if (appPolicy.equals(((ApplicationMetricFieldsFinder) finder).getAppPolicy())) {
    				++count;
    			}
    		}
    	}
    	return count;
    }

    /** Return the number of alerts that are specifically associated with a transaction */
    public static int getNumTxAlerts(AlertConfiguration config, ApplicationPolicy txPolicy) {
    	// The same count over transaction (ARequest) finders; finders of any other kind never
    	// match.
    	int count = 0;
    	Set<MetricAlertRule> allRules = config.getAllRules();
    	for (MetricAlertRule rule : allRules) {
    		MetricFieldsFinder finder = rule.getMetricFinder();
    		if (finder instanceof ARequestMetricFieldsFinder) {
    			ApplicationPolicy finderTxPolicy = ((ARequestMetricFieldsFinder) finder).getApplicationPolicy();
    			if (txPolicy.equals(finderTxPolicy)) {
    				++count;
    			}
    		}
    	}
    	return count;
    }

	/** Find the application policy matching the source of an alert */
	public static ApplicationPolicy findPolicyForAlert(ModelAlertHistory.ModelAlert modelAlert) {
		// An alert without a source yields null rather than a policy.
		MetricSource source = modelAlert.getSource();
		if (source == null) {
			return null;
		}
		IEventNode event = modelAlert.getEvent();
		// RuleType decides how the policy is built; each branch casts the source or its finder to
		// the type that RuleType implies, which throws ClassCastException if they disagree.
		String sourceType = event.getStringData("RuleType");
		if ("Transaction".equals(sourceType)) {
			ARequestMetricFieldsFinder txFinder = (ARequestMetricFieldsFinder) source.getMetricsFinder();
			ApplicationPolicy txPolicy = ApplicationPolicyBuilder.makeTransactionPolicy(txFinder);
			return txPolicy;
		}

		if ("Host System".equals(sourceType)) {
			final ApplicationPolicy policy =
			                                 ApplicationPolicyBuilder.makeSearchItemPolicy(new HostSystemNavigator.HostMatchingPolicy(
			                                                                 source.getName()),
			                                                 "Host Systems");
			return policy;
		}

		if ("App".equals(sourceType)) {
			Application app = (Application) source;
			ApplicationPolicy appPolicy = app.getAppPolicy();
			return appPolicy;
		}

		if ("Tx Group".equals(sourceType)) {
			TxGroupMetricFieldsFinder txFinder = (TxGroupMetricFieldsFinder) source.getMetricsFinder();
			TxGroupApplicationPolicy policy = new TxGroupApplicationPolicy(txFinder);
			return policy;
		}
		
		// Any other or missing RuleType, for example "Machine" as in the sample alert, falls back
		// to a policy listing the source's machine.
		return ApplicationPolicyBuilder.makeMachineListPolicy(source.getMachine());
	}

	/**
	 * UDP links get the UDP-specific metric list; every other transport value, such as 6 for TCP,
	 * gets the general link list.
	 */
	public static MetricDisplayInformation.MetricType[] getPossibleLinkAlertFields(IpPort ipPort) {
		// 17 is the UDP protocol number
		if (ipPort.getTransport() == 17) {
			return MetricAlertRule.TypesForUdpLinks;
		}
		return MetricAlertRule.TypesForLinks;
	}
}
