package com.zenlavio.factfinder.ui.appcenter.machine;

import com.zenlavio.factfinder.ui.appcenter.AppCenterEditMode;

/**
 * Edit mode of the Machine Summary map; adds nothing to the App Center edit mode, whose popup
 * mode comes from the map.
 */
public class MachineSummaryEditMode extends AppCenterEditMode {

	public MachineSummaryEditMode(MachineSummaryAppMap appMap) {
		super(appMap);
	}

}
