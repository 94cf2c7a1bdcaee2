/*
 * Opens a support-data gathering dialog for the collectors selected in a table and keeps its own
 * enabled state in step with that selection. actionPerformed collects the agent session ids of the
 * selected rows and hands them to LaunchPDScript. shouldBeEnabled decides availability from the
 * edition, the admin connection and each row's connected flag. The selection provider must yield
 * CollectorValueObject rows and must itself be a Swing Container.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.menu.LaunchPDScript;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * Retrieves Support Data from selected Collectors.
 */
public class GetCollectorSDAction extends SwingRmiAdminAction implements
		BlueAction {
	/**
	 * The icon is loaded from the classpath once, when the class loads, and is shared by every
	 * instance.
	 */
	private static final String SUPPORT_DATA_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/support_data_16x16.png";
	private static final ImageIcon SUPPORT_DATA_ICON = new ImageIcon(
			GetCollectorSDAction.class.getResource(SUPPORT_DATA_ICON_PATH));

	private SelectionProvider selectionProvider;

	public GetCollectorSDAction(SelectionProvider selectionProvider) {
		this(null, selectionProvider);
	}

	/**
	 * A null actionName falls back to the default label, so the one-argument constructor gets that
	 * label.
	 */
	public GetCollectorSDAction(String actionName, SelectionProvider selectionProvider) {
		super((actionName == null ? "Retrieve Collector Support Data" : actionName), SUPPORT_DATA_ICON);
		this.selectionProvider = selectionProvider;

		putValue(SHORT_DESCRIPTION, "Send support data to ZenlaVio for selected Collector(s)");
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Every selected row is cast to CollectorValueObject, so any other row type fails here;
		// rows without a session id are skipped, and the set drops duplicate ids.
		Set<?> rows = selectionProvider.getSelection();
		final Set<UUID> agentSessionIds = new HashSet<>();
		Iterator<?> it = rows.iterator();
		while (it.hasNext()) {
			CollectorValueObject cvo = (CollectorValueObject) it.next();
			if (cvo.agentSessionId != null) {
				agentSessionIds.add(cvo.agentSessionId);
			}
		}

		// The provider is cast to Container to find the owning window for the dialog, so providers
		// that are not Swing components cannot use this action.
		Window owner = BlueSwingUtilities.getWindowAncestor((Container) selectionProvider);
		LaunchPDScript script = new LaunchPDScript(owner);
		int result = script.showFirstDialog();

		// Only dialog results 1 and 2 start gathering, and result 1 alone sets the first flag; any
		// other result ends the action with nothing sent.
		if (result == 1 || result == 2) {
			script.gatherPD((result == 1), false, false, true, agentSessionIds);
		}
	}

	@Override
	public boolean shouldBeEnabled() {
		// Starts disabled; it turns on only outside the express edition, with an admin connection,
		// and when at least one selected row reports connected, so a null or empty selection stays
		// disabled.
		boolean shouldBeEnabled = false;
		if (!ConsoleMain.isExpressEdition() && isConnectedAsAdmin()) {
			Set<?> rows = selectionProvider.getSelection();
			if (rows != null && rows.size() != 0) {
				shouldBeEnabled = false;
				Iterator<?> it = rows.iterator();
				while (it.hasNext()) {
					CollectorValueObject cvo = (CollectorValueObject) it.next();
					if (cvo.connected) {
						shouldBeEnabled = true;
						break;
					}
				}
			}
		}

		return shouldBeEnabled;
	}

	@Override
	public void updateState() {
		setEnabled(shouldBeEnabled());
	}
}
