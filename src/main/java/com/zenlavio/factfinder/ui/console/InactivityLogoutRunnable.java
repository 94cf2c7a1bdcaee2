package com.zenlavio.factfinder.ui.console;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.LoggingRunnable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Logs the user out after a period of inactivity and tells them so. Nothing is done if there is no current ServerConnection.
 */
public class InactivityLogoutRunnable extends LoggingRunnable {

	/**
	 * Does nothing when there is no connection, so a repeated run is harmless. The modal message
	 * is queued to the Swing thread so this thread does not wait for the user.
	 */
	@Override public void doRun() throws Exception {
		if (ConsoleMain.getServerConnection() == null) {
			// already logged out, nothing to do
			return;
		}
		Globals.Log.info("Logging user out due to inactivity");
		ConsoleMain.logout();
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				JOptionPane.showMessageDialog(null, "You have been logged out of the MS due to inactivity");
			}
		});
	}
}
