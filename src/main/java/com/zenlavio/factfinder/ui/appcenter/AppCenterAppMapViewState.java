package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.viewstate.ABlueAppMapViewState;

/**
 * The state of a single ABlueAppMap that can be serialized and saved as part of Console ViewState
 * information.
 * 
 */
public class AppCenterAppMapViewState extends ABlueAppMapViewState {

    /**
     * Fixed so that saved view states still deserialize after this class is recompiled.
     */
    public static final long serialVersionUID = -4284810952193672029L;

    /**
     * Create an AppCenter System Map view state by retrieving view parameters from the BlueAppMap.
     * 
     * @param appMap appMap object to read view state parameters from.
     */
    public AppCenterAppMapViewState(AppCenterAppMap appMap) {
        super(appMap);
    }

    /**
     * Create the default AppCenter System Map view state.
     * 
     * @param endTime default end time (and more recent) of the time selection
     */
    public AppCenterAppMapViewState(HistoricalTime endTime) {
        super(endTime);
    }

    /**
     * Apply this ViewState to the UI's BlueAppMap.
     * 
     * @param appMap object that this view will be applied to
     */
    public void applyViewState(AppCenterAppMap appMap) {
        // Only the map's view receives the saved state.
        super.applyViewState(appMap.getView());
    }

}
