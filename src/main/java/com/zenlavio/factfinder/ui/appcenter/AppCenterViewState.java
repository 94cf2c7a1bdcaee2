package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;

/**
 * The state of a single App Center Console tab that can be serialized and saved as part of Console
 * ViewState information.
 * 
 */
public class AppCenterViewState extends AFactFinderTabViewState {

	/**
	 * Fixed so that saved view states still deserialize after recompilation.
	 */
	public static final long serialVersionUID = -2486147170406439401L;

	/**
	 * The appMap portion of this viewState.
	 */
	private final AppCenterAppMapViewState appMapViewState;

	/**
	 * Zoom level of the graph.
	 */
	private transient int zoomLevel;

	/**
	 * Create a viewState tab by retrieving the tab parameters from the tab
	 * itself.
	 * 
	 * @param appCenter currently selected AppCenter.
	 */
	public AppCenterViewState(AppCenter appCenter) {
		super(appCenter);
		// getAppMap builds the map if it does not exist yet, so this never sees a null map.
		this.appMapViewState = appCenter.getAppMap().createViewState();
	}

	/**
	 * Create the default App Center view state.
	 * 
	 * @param endTime default end time (and more recent) of the time selection
	 */
	public AppCenterViewState(HistoricalTime endTime) {
		// Default tab title.
		super("App Center");
		this.appMapViewState = new AppCenterAppMapViewState(endTime);
	}

	/**
	 * Apply this ViewState to the UI's Console Tab.
	 * 
	 * @param appCenter object that this view will be applied to
	 */
	public void applyViewState(AppCenter appCenter) {
		super.applyViewState(appCenter);
		// Tab state is applied first, then the map's state.
		this.appMapViewState.applyViewState(appCenter.getAppMap());
	}

	public TimeSelection getTimeSelection() {
		return this.appMapViewState.getTimeSelection();
	}
}
