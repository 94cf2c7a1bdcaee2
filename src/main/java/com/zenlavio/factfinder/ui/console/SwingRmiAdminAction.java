/*
 * Server actions that become enabled only when connected as an admin user; every enable request,
 * including those from setAllEnabled, is ANDed with that check.
 */
package com.zenlavio.factfinder.ui.console;

import javax.swing.Icon;

public abstract class SwingRmiAdminAction extends SwingRmiAction {

	public SwingRmiAdminAction(String name) {
		super(name);
	}

	public SwingRmiAdminAction(String name, Icon icon) {
		super(name, icon);
	}


	@Override public void setEnabled(boolean enable) {
		super.setEnabled(enable && isConnectedAsAdmin());
	}


	public static boolean isConnectedAsAdmin() {
		return isConnectedToMS() && ConsoleMain.getConnectedUser() != null && ConsoleMain.getConnectedUser().isAdmin();
	}
}
