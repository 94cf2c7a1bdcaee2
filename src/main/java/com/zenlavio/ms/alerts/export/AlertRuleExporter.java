/*
 * Turns each rule of an AlertConfiguration into a JAXB AlertRule bean, collects these under one
 * AlertRuleConfiguration root, and marshals that root to the destination file through IOUtils.
 * Only voting rules supply the backoff, hit count and id values. All other rules leave those
 * fields at their defaults. Each rule's action labels are resolved against the same configuration,
 * so that the exported actions carry their type, default flag and config where the label is known.
 */
package com.zenlavio.ms.alerts.export;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.export.xml.AlertRule;
import com.zenlavio.ms.alerts.export.xml.AlertRuleAction;
import com.zenlavio.ms.alerts.export.xml.AlertRuleConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.bind.JAXBException;

public class AlertRuleExporter
{
	public static void export(AlertConfiguration config, File destFile) throws FileNotFoundException, JAXBException
	{
		AlertRuleConfiguration xmlData = new AlertRuleConfiguration();
		
		for (MetricAlertRule rule : config.getAllRules())
		{
			AlertRule ar = new AlertRule();
			
			if (rule instanceof VotingMetricAlertRule)
			{
				VotingMetricAlertRule vmar = (VotingMetricAlertRule)rule;
				
				if (vmar.isBackoffEnabled())
				{
					// Backoff is divided by the length of one minute in milliseconds, so 300000
					// becomes 5 and any remainder is dropped. When backoff is disabled the Integer
					// stays null and the optional attribute is left out.
					ar.setBackoffTimeMinutes(vmar.getBackoffTime() / Duration.ONE_MINUTE.getMS());
				}
				
				ar.setHitsToFire(vmar.getHitsNeededToFire());
				ar.setId(vmar.getId().toString());
			}
			
			// Every exported rule gets a cycle time of 15 seconds, whatever the source rule holds.
			ar.setCycleTimeSeconds(15);
			ar.setEnabled(rule.isEnabled());
			
			MetricDisplayInformation mdi = rule.getMetricDisplayInformation();
			
			ar.setField(mdi.getLongName());
			
			String shortUnitsName = mdi.getShortUnitsName();
			// The schema marks units as optional, so a null short name leaves the attribute unset
			// instead of writing it.
			if (shortUnitsName != null)
			{
				ar.setUnits(shortUnitsName);
			}
			
			ar.setOperator(rule.getOperator().getLabel());
			ar.setSpan(rule.getSpan());
			ar.setTargetSystem(rule.getMetricFinder().getRuleName());
			ar.setThreshold(rule.getThreshold());
			ar.setRuleType(rule.getRuleType());

			for (String actionLabel : rule.getAlertActions())
			{
				AlertRuleAction ara = new AlertRuleAction();
				ara.setLabel(actionLabel);
				
				// A label that the configuration cannot resolve is still exported, but as an
				// action carrying only its label.
				AlertAction action = config.getAlertAction(actionLabel);
				
				if (action != null)
				{
					ara.setActionType(action.type);
					ara.setIsDefault(action.isDefault);
				
					Object config2 = action.config;
					
					// Only script configurations, which contribute their command line, or plain
					// strings fill the config. A config of any other type leaves it unset.
					if (config2 instanceof AlertConfiguration.ScriptConfiguration)
					{
						ara.setConfig(((AlertConfiguration.ScriptConfiguration) config2).commandLine);
					}
					else if (config2 instanceof String)
					{
						ara.setConfig((String) config2);
					}
				}
				
				ar.getAction().add(ara);
			}
			
			xmlData.getRule().add(ar);
		}
		
		IOUtils.serializeJaxbObject(ClassesToBeBound, xmlData, destFile);
	}

	/**
	 * These are the three export types that are handed to the serializer as the classes to bind.
	 */
	private static final Class[] ClassesToBeBound = { 
		AlertRule.class, AlertRuleAction.class, AlertRuleConfiguration.class
		};
}
