/*
 * Keeps the observable list of attractions for the current map, plus a per-machine index of them.
 * findAttractions rebuilds the full set from the model graph's alert history and from the machines
 * in the yFiles node map whose agent has disconnected. It then syncs the list by removing stale
 * entries and adding the new set, so entries that are still current are not removed.
 * setApplication narrows the alerts to one application and triggers a rebuild. The machine index
 * is cleared and refilled on every rebuild, so per-machine counts reflect the latest call.
 */
package com.zenlavio.factfinder.ui.map.attraction;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelAlertHistory;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.ui.BlueListModel;
import com.zenlavio.util.ui.BlueListModelWithNoDuplicates;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttractionManager {
	private final BlueListModelWithNoDuplicates<Attraction> list = new BlueListModelWithNoDuplicates<Attraction>();
	/**
	 * Maps each machine to the attractions whose sources name it; addAttractionToList fills it
	 * during a rebuild.
	 */
	private final MapToSet<Machine,Attraction> machineToAttractionsMap = new MapToSet<Machine,Attraction>();

	private final YFilesModelMapper yFilesModelMapper;

	// The app we are creating Attractions for (or null for root map).
	private Application associatedApp;

	/**
	 * Both flags are read once from configuration at class load, default to true, and gate which
	 * link conditions count in linkWouldHaveAttraction.
	 */
	public static boolean showStallClocks = Globals.getConfigBoolean("zenlavio.factfinder.ShowStallClocks", true);
	public static boolean showPendingReads = Globals.getConfigBoolean("zenlavio.factfinder.ShowPendingReads", true);

	public AttractionManager(YFilesModelMapper yFilesModelMapper) {
		this.yFilesModelMapper = yFilesModelMapper;
	}

	public void setApplication(Application app) {
		this.associatedApp = app;
		findAttractions();
	}

	/**
	 * Collects the Attractions from the model's alert history and from
	 * disconnected collectors in the yfiles graph, then syncs the list with them.
	 */
	public void findAttractions() {
		// This is cleared first because addAttractionToList refills it while the new set is built.
		machineToAttractionsMap.clear();

		// The freshly built set relies on each attraction type's equals and hashCode to match
		// instances from earlier rebuilds.
		HashSet<Attraction> newUntestedList = new HashSet<Attraction>();

		ModelAlertHistory alertHistory = yFilesModelMapper.getModelGraph().getAlertHistory();
		for (ModelAlertHistory.ModelAlert modelAlert : alertHistory.getModelAlerts()) {
			MetricSource src = modelAlert.getSource();
			// don't show alerts without sources.
			if (src == null) {
				continue;
			}
			if (associatedApp != null && !src.isAssociatedWithApp(associatedApp)) {
				// skip alerts that don't belong to the associated app
				continue;
			}
			AlertAttraction alertAttraction = new AlertAttraction(modelAlert, src);
			addAttractionToList(alertAttraction, newUntestedList);
		}

		for (Map.Entry entry : yFilesModelMapper.getModelNodeToYfilesNodeMap().entrySet()) {
			ModelNode modelNode = (ModelNode) entry.getKey();
			// Only real machines, not shared-IP machines.
			if (!(modelNode instanceof Machine)) {
				continue;
			}
			if (modelNode instanceof SharedIpMachine) {
				continue;
			}
			Machine machine = (Machine)modelNode;
			// Only machines that have connected at least once count, so a machine whose agent
			// never connected produces no attraction.
			if (machine.hasAgentEverConnected() && !machine.isAgentConnected()) {
				addAttractionToList(new AgentDisconnectedAttraction(machine), newUntestedList);
			}
		}

		// remove all missing attractions.
		for (Attraction attraction : list.getListCopy()) {
			// The loop iterates over a copy, so removing elements does not disturb it. Membership
			// uses equals, so an equal rebuilt attraction keeps the old entry in place.
			if (!newUntestedList.contains(attraction)) {
				list.removeElement(attraction);
			}
		}

		// add any new attractions.
		for (Attraction attraction : newUntestedList) {
			// Every attraction in the new set is passed to addElement, including those kept from
			// the previous list.
			list.addElement(attraction);
		}
	}


	/**
	 * Any failure always counts. Hung transactions and growing pending reads count only when their
	 * configuration switches are on.
	 */
	public static boolean linkWouldHaveAttraction(CompositeLink link) {
		if (link.areAnyFailed()) {
			return true;
		}
		if (showStallClocks && link.hasHungTransactions()) {
			return true;
		}
		if (showPendingReads && link.arePendingReadsGrowing()) {
			return true;
		}
		return false;
	}

	private void addAttractionToList(Attraction attraction, Set<Attraction> untestAttrCollection) {
		// The attraction is added before the source check, so one with no source is still listed
		// but not indexed under any machine.
		untestAttrCollection.add(attraction);

		MetricSource src = attraction.getSource();
		if (src == null) {
			Globals.Log.error("addAttractionToList - missing source for attraction: " + attraction);
			return;
		}

		// Only Machine elements are indexed; link elements returned here are skipped.
		for (ModelElement modelElement : src.getAssociatedMachinesOrLink(yFilesModelMapper)) {
			if (!(modelElement instanceof Machine)) {
				continue;
			}
			machineToAttractionsMap.add((Machine)modelElement, attraction);
		}
	}

	public BlueListModel<Attraction> getAttractionList() {
		return list;
	}

	/**
	 * Returns a new set on each call, so callers can change it without touching the list.
	 */
	public Set<Attraction> getAllAttractions() {
		HashSet<Attraction> resultPairs = new HashSet<Attraction>();
		for (Attraction attraction : list) {
			resultPairs.add(attraction);
		}
		return resultPairs;
	}

	/**
	 * The Attraction comparator that sorts by firedTime (newest first) then focusStr.
	 *
	 * @return The Attraction comparator
	 */
	public static Comparator<Attraction> getFiredTimeComparator() {
		return new Comparator<Attraction>() {
			@Override
			public int compare(Attraction attraction1, Attraction attraction2) {
				// Sorts newest first by comparing the second time against the first. For example,
				// times 200 and 100 put the attraction at 200 first. Equal times fall back to the
				// HTML focus string.
				if (attraction1.getFiredTime() != attraction2.getFiredTime()) {
					return Long.compare(attraction2.getFiredTime(), attraction1.getFiredTime());
				}
				return attraction1.getFocusString().compareTo(attraction2.getFocusString());
			}
		};
	}

	public int getAttractionCountForMachine(Machine machine) {
		// A machine with no attractions gives 0 through getOrEmpty.
		return machineToAttractionsMap.getOrEmpty(machine).size();
	}

	/**
	 * Counts every listed attraction, covering both alerts and disconnected collectors.
	 */
	public int getEventAndAlertCount() {
		return list.size();
	}
}
