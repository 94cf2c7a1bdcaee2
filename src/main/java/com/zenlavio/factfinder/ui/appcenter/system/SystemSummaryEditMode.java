/*
 * Edit mode for the system-summary map that adds nothing to AppCenterEditMode.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.appcenter.AppCenterEditMode;

public class SystemSummaryEditMode extends AppCenterEditMode {

	public SystemSummaryEditMode(AppCenterAppMap appMap) {
		super(appMap);
	}

}
