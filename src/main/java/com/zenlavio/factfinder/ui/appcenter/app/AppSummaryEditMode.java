package com.zenlavio.factfinder.ui.appcenter.app;

import com.zenlavio.factfinder.ui.appcenter.AppCenterEditMode;

/**
 * Edit mode of the App Summary map; adds nothing to the App Center edit mode, whose popup
 * mode comes from the map.
 */
public class AppSummaryEditMode extends AppCenterEditMode {

	public AppSummaryEditMode(AppSummaryAppMap appMap) {
		super(appMap);
	}

}
