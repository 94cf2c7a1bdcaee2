/*
 * Renames the single dashboard selected in a table by prompting with its current name. It then
 * sends the old and the changed configuration to the server. The subclass's
 * renameDashboardInConfiguration builds the changed configuration from the dashboard id and the
 * new name, so the id, not the name, identifies the target. updateState enables the action only
 * for an admin with exactly one row selected, which actionPerformed relies on.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public abstract class ARenameDashboardAction extends SwingRmiAdminAction implements BlueAction {

	private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/edit_16x16.png";

	private static final ImageIcon ICON = new ImageIcon(ARenameDashboardAction.class.getResource(ICON_PATH));

	private final SelectionProvider<ManageDashboardsValueObject> selection;

	private final Component parentComponent;

	public ARenameDashboardAction(Component parentComponent, SelectionProvider<ManageDashboardsValueObject> selection) {
		super("Rename", ICON);
		this.parentComponent = parentComponent;

		assert selection != null;
		this.selection = selection;

		putValue(SHORT_DESCRIPTION, "Rename selected dashboard");
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		Set<ManageDashboardsValueObject> selected = selection.getSelection();

		// Assertions run only when enabled in the JVM; otherwise a multi-row selection goes on and
		// renames whichever element the iterator returns first.
		assert selected.size() == 1 : "You cannot rename multiple dashboards at once.";

		ManageDashboardsValueObject vo = selected.iterator().next();

		// With no choice values given, the dialog shows a text field prefilled with the current
		// name, so the returned Object is either a String or null.
		String newName = (String) JOptionPane.showInputDialog(parentComponent,
				"Enter the new name of the dashboard below.", "Rename Shared Dashboard", JOptionPane.PLAIN_MESSAGE,
				null, null, vo.name);

		// Cancelling, or confirming the name unchanged, ends here without any server call.
		if (newName == null || vo.name.equals(newName)) {
			return;
		}

		final DashboardsConfiguration oldConfiguration = ClientDashboardsConfiguration.getCurrentCopy();
		final DashboardsConfiguration newConfiguration = renameDashboardInConfiguration(vo.id, newName);

		new SwingRmiCall("Renaming shared dashboard") {
			@Override
			public void call() throws Exception {
				ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldConfiguration, newConfiguration);
			}
		}.start();

	}

	@Override
	public boolean shouldBeEnabled() {

		return ConsoleMain.getConnectedUser().isAdmin() && selection.getSelection().size() == 1;
	}

	protected abstract DashboardsConfiguration renameDashboardInConfiguration(UUID id, String newName);

	@Override
	public void updateState() {

		setEnabled(shouldBeEnabled());
	}

}
