/*
 * Application map of the system summary that always works from the app center's full-system model
 * mapper. It swaps in system-summary colors, edit mode and popup mode, and puts the application
 * count in front of the machine and collector counts on its status line.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;

public class SystemSummaryAppMap extends AppCenterAppMap {

	public SystemSummaryAppMap(AppCenter holder) {
		super(holder);
	}

	@Override
	protected YFilesModelMapper buildYFilesModelMapper(Object machine) {
		// The machine argument is ignored, so every call gets the same full-system mapper from the
		// holder.
		return getHolder().getFullSystemYFilesModelMapper();
	}

	@Override
	public void updateMapStatus() {
		// The superclass update runs first, and the counts label text is then replaced. The app
		// count is the app model's list size.
		super.updateMapStatus();
		int numActiveApps = getHolder().getAppModel().getAppListSize();

		// HTML text with the pluralized app count first, followed by the machine and collector
		// counts string.
		mapStatusCountsLabel.setText("<html>" + NumberUtils.pluralize(numActiveApps, "App", "s") + ", " + getMachineAndCollectorCountsString());
	}

	@Override
	protected Color getMapBackground() {
		return ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_MAP_COLOR;
	}

	@Override
	protected Color getStatusPanelBackground() {
		return ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR;
	}

	@Override
	public ABlueEditMode buildEditMode() {
		return new SystemSummaryEditMode(this);
	}

	@Override
	public ABluePopupMode buildPopupMode() {
		return new SystemSummaryPopupMode(this);
	}

}
