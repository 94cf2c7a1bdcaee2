package com.zenlavio.factfinder.ui.navigation;

import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;

/**
 * Search results for an App Explorer map: its nodes, found and shown as in the App Center search.
 */
public class AppExplorerSearchPopup extends AppCenterSearchPopup {

	public AppExplorerSearchPopup(AppExplorerAppMap appMap) {
		super(appMap.getYFilesModelMapper(), null);
	}
}
