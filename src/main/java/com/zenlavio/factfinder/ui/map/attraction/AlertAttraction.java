/*
 * Wraps one alert from the model's alert history, together with its metric source, as a map
 * attraction. It renders the alert's condition, fired time, optional cleared time and context as
 * HTML or as plain text. The tool tip passes a flag so the HTML formatting shows local time, while
 * the inherited focus string does not. Equality combines source and alert, so the manager can
 * match rebuilt instances against those already listed.
 */
package com.zenlavio.factfinder.ui.map.attraction;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.ui.alerts.AlertIcons;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.DateUtils;

import java.net.URL;
import java.util.Date;

import javax.swing.Icon;

public class AlertAttraction extends Attraction {
	private final ModelAlertHistory.ModelAlert alert;
	private final MetricSource source;


	public AlertAttraction(ModelAlertHistory.ModelAlert alert, MetricSource mSource) {
		this.alert = alert;
		this.source = mSource;
		// The source is required because equals and hashCode dereference it, so a null source
		// fails here rather than later inside a hash set.
		if (source == null) {
			throw new IllegalArgumentException("source must be non-null.", new NullPointerException());
		}
	}

	@Override
	protected String getFocusString(boolean fHtml) {
		return this.getFocusString(fHtml, false);
	}

	private String getFocusString(boolean fHtml, boolean fShowLocalTime) {
		String firedStr = makePlain11PtInline(fHtml, "Fired: " + DateUtils.DATE_TIME_MEDIUM.format(new Date(alert.getFiredTime())));
		// When this is null, the Cleared line is left out in both formats.
		Date interval = getClearedTimeForDisplayPurposes();

		StringBuilder sb = new StringBuilder();
		if (fHtml) {
			sb.append("<html>");
			sb.append("<p>");
			sb.append(makeBold11PtInline(fHtml, AlertFormat.formatConditionHtml(alert.getRule(), alert.getEvent(), fShowLocalTime)));
			sb.append("<br>");
			sb.append(firedStr);
			if (interval != null) {
				sb.append("<br>");
				sb.append(makePlain11PtInline(fHtml, "Cleared: " + DateUtils.DATE_TIME_MEDIUM.format(interval)));
			}
			sb.append(makePlain11PtBlock(fHtml, AlertFormat.formatContextHtml(alert.getEvent(), fShowLocalTime)));
		} else {
			// The plain branch skips the bold and block wrappers and always passes true as the
			// third argument, unlike the HTML branch, which passes fShowLocalTime.
			sb.append(AlertFormat.formatTypeAndConditionPlain(alert.getRule(), alert.getEvent(), true));
			sb.append("\n");
			sb.append(firedStr);
			if (interval != null) {
				sb.append("\n");
				sb.append("Cleared: ");
				sb.append(DateUtils.DATE_TIME_MEDIUM.format(interval));
			}
			sb.append("\n");
			sb.append(AlertFormat.formatContextPlain(alert.getEvent()));
		}
		return sb.toString();
	}

	@Override
	public String getAttractionToolTip() {
		// Only tool tips pass true for fShowLocalTime, so only they format the condition and
		// context with that flag set.
		return getFocusString(true, true);
	}

	@Override
	public MetricSource getSource() {
		return source;
	}

	@Override
	public URL getImageURL() {
		return AlertIcons.class.getResource("/com/zenlavio/factfinder/ui/resource/event_alert_34x26.png");
	}

	@Override
	public Icon getIcon() {
		return AlertIcons.AlertFired;
	}

	public MetricAlertRule getAlertRule() {
		return alert.getRule();
	}

	public IEventNode getAlertEvent() {
		return alert.getEvent();
	}

	@Override
	public long getFiredTime() {
		return alert.getFiredTime();
	}

	public Date getClearedTimeForDisplayPurposes() {
		return alert.getClearedTimeForDisplayPurposes();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AlertAttraction)) {
			return false;
		}
		AlertAttraction aa = (AlertAttraction) other;

		// Both the source and the alert must match, which lets findAttractions recognise a rebuilt
		// attraction as one already in the list.
		return this.source.equals(aa.source) && this.alert.equals(aa.alert);
	}

	@Override
	public int hashCode() {
		// XOR of the two hashes keeps hashCode consistent with equals, since equal objects have
		// equal sources and alerts.
		return source.hashCode() ^ this.alert.hashCode();
	}


}
