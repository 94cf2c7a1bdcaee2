/*
 * Immutable summary of one snapshot folder that the manager builds from the folder's title, notes,
 * configuration and view-state files. The folder's name and walked size are captured when the
 * object is constructed.
 */
package com.zenlavio.ms.snapshot;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.appex.AppExplorerViewState;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.io.File;

public class SnapshotMetadata implements BlueSerializable {
	public static final long serialVersionUID = 6039955649749083956L;
	
	public final long dirSize;
	public final String snapshotName;
	public final FactFinderViewState viewState;
	public final TimeSelection timeSelection;
	public final ApplicationPolicy appPolicy;
	public final UIConfiguration.ConfigurationData uiConfig;
	public final String title;
	public final String notes;
	public final ProfileConfiguration profileConfig;
	
	public SnapshotMetadata(File sDir, FactFinderViewState viewState, TimeSelection timeRan, ApplicationPolicy appPolicy,
			UIConfiguration.ConfigurationData uiConfiguration, ProfileConfiguration cfg, String title, String notes) {
		this.viewState = viewState;
		this.timeSelection = timeRan;
		this.appPolicy = appPolicy;
		this.uiConfig = uiConfiguration;
		this.profileConfig = cfg;
		this.title = title;
		this.notes = notes;
		this.dirSize = DirUtils.getDirSize(sDir);
		this.snapshotName = sDir.getName();
	}
	
	/**
	 * Returns "" when there is no view state and "App Center" when the view state has no app
	 * explorer part; otherwise it returns that part's tab name.
	 */
	public String getViewContextString() {
		if (this.viewState == null) {
			return "";
		}
		AppExplorerViewState aevs = this.viewState.getAppExplorerViewState();
		if (aevs == null) {
			return "App Center";
		}
		return aevs.getTabName();
	}

	/**
	 * A snapshot is expected to hold a historical selection; a live one is logged as an error and
	 * converted with makeHistorical.
	 */
	public HistoricalTime getHistoricalTime() {
		if (this.timeSelection instanceof HistoricalTime) {
			return (HistoricalTime) this.timeSelection;
		} else {
			Globals.Log.error("Snapshot " + this.snapshotName + " had Live time selection.");
			return this.timeSelection.makeHistorical();
		}
	}

}
