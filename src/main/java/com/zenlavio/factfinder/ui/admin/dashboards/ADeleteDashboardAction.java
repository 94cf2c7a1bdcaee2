/*
 * Asks for confirmation and then asks the server to remove every dashboard selected in a table.
 * Subclasses choose which dashboard list of the configuration loses them. actionPerformed builds
 * an HTML confirmation text from the selection and derives the new configuration through
 * removeDashboardsFromConfiguration. It then sends old and new to the server in a SwingRmiCall.
 * updateState enables the action only for an admin user with at least one row selected.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

public abstract class ADeleteDashboardAction extends SwingRmiAdminAction implements BlueAction {

	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/remove_16x16.png";

	private static final ImageIcon ICON = new ImageIcon(ADeleteDashboardAction.class.getResource(ICON_PATH));

	private final SelectionProvider<ManageDashboardsValueObject> selection;

	private final Component owner;

	public ADeleteDashboardAction(Component owner, SelectionProvider<ManageDashboardsValueObject> selection) {

		super("Delete", ICON);

		this.owner = owner;

		this.selection = selection;

		putValue(SHORT_DESCRIPTION, "Delete selected dashboard");
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		Set<ManageDashboardsValueObject> selected = selection.getSelection();
		int count = selected.size();

		// Each pluralWord call chooses one of two fragments by count. StringUtils.join lists the
		// selected rows by their toString, which is the dashboard name, separated by <br> tags
		// inside the bold markup.
		String message = "<html>Delete " + BlueStringUtils.pluralWord(count, "these ", "the ") + ""
				+ BlueStringUtils.pluralWord(count, count + " dashboards", "dashboard")
				+ BlueStringUtils.pluralWord(count, "?<br><blockquote>", ", ")
				+ "<b>" + StringUtils.join(selected, "<br>")
				+ BlueStringUtils.pluralWord(count, "", "</b>?");

		String title = BlueStringUtils.pluralize(count, "Delete Dashboard", "s");

		// A declined dialog ends the action before any configuration is read or sent.
		if (!BlueDialog.showConfirmationDialog(owner, title, message, "Delete")) {
			return;
		}

		final DashboardsConfiguration oldConfiguration = ClientDashboardsConfiguration.getCurrentCopy();
		final DashboardsConfiguration newConfiguration = removeDashboardsFromConfiguration(selected);

		new SwingRmiCall("Deleting shared dashboard(s)") {
			@Override
			public void call() throws Exception {
				ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldConfiguration, newConfiguration);
			}
		}.start();

	}

	@Override
	public boolean shouldBeEnabled() {

		// Both the connected user's admin flag and a non-empty selection are required; updateState
		// applies the result to the enabled state.
		return ConsoleMain.getConnectedUser().isAdmin() && selection.getSelection().size() > 0;
	}

	protected abstract DashboardsConfiguration removeDashboardsFromConfiguration(
			Set<ManageDashboardsValueObject> selection);

	@Override
	public void updateState() {

		setEnabled(shouldBeEnabled());
	}

}
