/*
 * Prompts for a name and asks the server to add a shared dashboard. Subclasses decide which
 * dashboard list of the configuration receives it. actionPerformed reads the current configuration
 * and lets addNewDashboardToConfiguration build the changed one. It then sends both to the server
 * through a SwingRmiCall.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public abstract class ACreateDashboardAction extends SwingRmiAdminAction implements BlueAction {

	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/new_document_16x16.png";

	/**
	 * ICON_PATH starts with a slash, so getResource resolves it from the classpath root rather
	 * than from this class's package.
	 */
	private static final ImageIcon ICON = new ImageIcon(ACreateDashboardAction.class.getResource(ICON_PATH));

	private final Component parentComponent;

	public ACreateDashboardAction(Component parentComponent) {
		super("New", ICON);
		this.parentComponent = parentComponent;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		String name = JOptionPane.showInputDialog(parentComponent, "Enter the name of the new dashboard below.",
				"Create New Shared Dashboard", JOptionPane.PLAIN_MESSAGE);

		// Null means the dialog was cancelled or closed; any text confirmed with OK, even an empty
		// one, continues to the configuration change.
		if (name == null) {
			return;
		}

		// The starting configuration is read first. It is sent alongside the one the subclass
		// builds, so the server receives both the state the edit began from and its result.
		final DashboardsConfiguration oldConfiguration = ClientDashboardsConfiguration.getCurrentCopy();
		final DashboardsConfiguration newConfiguration = addNewDashboardToConfiguration(name);

		new SwingRmiCall("Creating shared dashboard") {
			@Override
			public void call() throws Exception {
				ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldConfiguration, newConfiguration);
			}
		}.start();

	}

	@Override
	public boolean shouldBeEnabled() {
		// Unlike rename and delete, creating checks neither admin rights nor a selection, and
		// updateState below never changes the enabled state.
		return true;
	}

	@Override
	public void updateState() {

	}

	protected abstract DashboardsConfiguration addNewDashboardToConfiguration(String name);

}
