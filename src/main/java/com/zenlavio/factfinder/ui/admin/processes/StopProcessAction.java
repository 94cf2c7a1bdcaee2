package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.collectors.RemoveCollectorsAction;
import com.zenlavio.factfinder.ui.automation.BlueAction;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Swing action that stops one launched process chosen in a table. It takes the selected row, asks
 * for confirmation, and then calls the server in a SwingRmiCall to kill that process by the row's
 * id. Enablement comes from shouldBeEnabled(), which updateState() applies. The action is offered
 * only outside the express edition, to an admin connection, with exactly one row selected. The
 * selection provider must also be a Component, since it parents the dialog.
 */
public class StopProcessAction extends SwingRmiAdminAction implements BlueAction {
	private static final String STOP_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/remove_16x16.png";
	private static final ImageIcon STOP_ICON = new ImageIcon(RemoveCollectorsAction.class
			.getResource(STOP_ICON_PATH));
	private final SelectionProvider selectionProvider;

	public StopProcessAction(SelectionProvider selectionProvider) {
		this(null, selectionProvider);
	}

	public StopProcessAction(String name, SelectionProvider selectionProvider) {
		super(name == null ? "Stop Process" : name, STOP_ICON);
		putValue(AbstractAction.SHORT_DESCRIPTION, "Stop selected Management Server process(es)");
		this.selectionProvider = selectionProvider;
	}

	public void actionPerformed(ActionEvent e) {
		Set selection = selectionProvider.getSelection();
		selection.size();
		// Takes the first selected row, which relies on shouldBeEnabled() having required exactly
		// one; an empty selection would throw here.
		final ProcessTable.ProcessValueObject pv = (ProcessTable.ProcessValueObject) selection.iterator().next();
		
		final String[] options = new String[] { "Stop", "Cancel" };
		// The "<html>" prefix makes the dialog render the text as HTML.
		final String[] message = new String[] {
				MessageFormat.format("<html> Process {0} will be stopped.", pv.process) };
		int res = JOptionPane.showOptionDialog(JOptionPane.getFrameForComponent((Component) selectionProvider),
				message, "Stop Process", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options,
				options[1]);
		// showOptionDialog returns the index of the chosen option, so "Stop" (index 0) equals
		// YES_OPTION, while "Cancel" (1) or closing the dialog (-1) returns without stopping.
		if (res != JOptionPane.YES_OPTION)
			return;
		
		new SwingRmiCall(MessageFormat.format("Stopping Process {0}", pv.process)) {
			@Override
			public void call() throws Exception {
				// pv is final so this anonymous call can read its id; the id is the process uuid
				// the row was built from.
				ConsoleMain.getServerConnection().killLaunchedJavaProcess(pv.id);
			}

			@Override
			public void success() {
			}
		}.start();
	}

	public boolean shouldBeEnabled() {
		return !ConsoleMain.isExpressEdition()
				&& isConnectedAsAdmin()
				&& selectionProvider.getSelection().size() == 1;
	}

	public void updateState() {
		setEnabled(shouldBeEnabled());
	}
}
