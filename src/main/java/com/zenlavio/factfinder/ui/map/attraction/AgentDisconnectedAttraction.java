/*
 * Represents, as a map attraction, a machine whose collector agent has disconnected.
 * AttractionManager creates one for each machine that has connected before but is not connected
 * now. Equality and hash depend only on the machine, so a rebuild for the same machine yields an
 * equal object that matches the one already listed.
 */
package com.zenlavio.factfinder.ui.map.attraction;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.alerts.AlertIcons;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.net.URL;

import javax.swing.Icon;

public class AgentDisconnectedAttraction extends Attraction {
	private final Machine machine;

	public AgentDisconnectedAttraction(Machine machine) {
		this.machine = machine;
	}

	@Override
	protected String getFocusString(boolean fHtml) {
		if (fHtml) {
			return "<html>" + makeBold11PtInline(true, "Collector Disconnected") + "<br>" +
				 makePlain11PtInline(true, machine.getName());
		}
		return makeBold11PtInline(false, "Collector Disconnected from") + " " +
				 makePlain11PtInline(false, machine.getName());
	}

	@Override
	public MetricSource getSource() {
		return machine;
	}

	@Override
	public long getFiredTime() {
		// A zero fired time places these after alerts with later fired times under the
		// newest-first comparator, where ties fall back to the focus string.
		return 0;
	}

	@Override
	public URL getImageURL() {
		return AlertIcons.class.getResource("/com/zenlavio/factfinder/ui/map/attraction/icons/event_collector_inactive_34x26.png");
	}

	@Override
	public Icon getIcon() {
		return AlertIcons.AgentDisconnected;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AgentDisconnectedAttraction)) {
			return false;
		}
		AgentDisconnectedAttraction col = (AgentDisconnectedAttraction) other;
		return machine.equals(col.machine);
	}

	@Override
	public int hashCode() {
		return machine.hashCode();
	}
}
