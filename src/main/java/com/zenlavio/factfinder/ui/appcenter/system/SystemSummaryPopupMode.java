/*
 * Popup mode for the system-summary map that builds no machine or shared-IP menus of its own.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import A.A.Y;

import com.zenlavio.factfinder.ui.appcenter.AppCenterPopupMode;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import javax.swing.JPopupMenu;

public class SystemSummaryPopupMode
		extends AppCenterPopupMode {

	public SystemSummaryPopupMode(ABlueAppMap appMap) {
		super(appMap);
	}

	/**
	 * Both overrides return null rather than a menu for the given node.
	 */
	@Override
	public JPopupMenu getMachinePopup(Y node) {
		return null;
	}

	@Override
	public JPopupMenu getSharedIpPopup(Y node) {
		return null;
	}
}
