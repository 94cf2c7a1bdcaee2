/*
 * Builds plain-text and HTML descriptions of a metric alert rule's condition, optionally followed
 * by the measured value taken from an event's "Value" data. The plain builders stack on one
 * another: the typed form puts the rule type in front of the bare condition, and the HTML form
 * escapes that text and wraps it in bold. Context text is handed off to TypeName.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.TypeName;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueStringUtils;

public class AlertFormat
{
	public static String formatConditionHtml(MetricAlertRule alert, IEventNode event, boolean includeValue)
	{
		// Escaping comes before the tags are added, so rule names or values can't be read as
		// markup; the bold tags are the only HTML.
		return "<b>" + BlueStringUtils.escapeHtml(formatTypeAndConditionPlain(alert, event, includeValue)) + "</b>";
	}

	public static String formatTypeAndConditionPlain(MetricAlertRule alert, IEventNode event, boolean includeValue)
	{
		String value = event.getStringData("Value");

		return formatTypeAndConditionPlain(alert, value, includeValue);
	}

	public static String formatTypeAndConditionPlain(MetricAlertRule alert, String alertValue, boolean includeValue)
	{
		// The result is the rule type, a space and the condition; with includeValue, the rule's
		// description of alertValue follows in parentheses.
		String result = alert.getRuleType() + " " + formatConditionPlain(alert);


		if (includeValue)
		{
			String fullValue = alert.getValueDescription(alertValue);
			result += " (" + fullValue + ")";
		}

		return result;
	}

	public static String formatConditionPlain(MetricAlertRule alert)
	{
		MetricDisplayInformation metricDI = alert.getMetricDisplayInformation();

		// The result reads as the metric's long name, "was", the operator's short name and the
		// threshold.
		String result = metricDI.getLongName() + " was " + alert.getOperatorShortName() + " " + alert.getThreshold();

		String units = metricDI.getShortUnitsName(); //e.g. %, ms

		// The units follow after a space only when non-null, otherwise the text ends with the
		// threshold.
		if (units != null)
		{
			result += " " + units;
		}

		return result;
	}

	public static String formatValuePlain(MetricAlertRule alert, IEventNode event)
	{
		String value = event.getStringData("Value");
		// Reads the same "Value" key as formatTypeAndConditionPlain and always wraps the
		// description in parentheses.
		return "(" + alert.getValueDescription(value) + ")";
	}

	public static String formatContextHtml(IEventNode event, boolean includeSubject)
	{
		return TypeName.formatContextHtml(event, includeSubject);
	}

	public static String formatContextPlain(IEventNode event)
	{
		return TypeName.formatContextPlain(event);
	}
}
