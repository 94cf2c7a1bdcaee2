/*
 * Base class for Swing actions that need the server. Every instance is tracked weakly and follows
 * one shared enabled flag, which setAllEnabled flips for all live actions on the Swing thread and
 * isConnectedToMS reports.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.WeakHashSet;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class SwingRmiAction extends AbstractAction {

	private static WeakHashSet<SwingRmiAction> allInstances = new WeakHashSet<SwingRmiAction>();
	private static boolean allEnabled = true;


	public static void setAllEnabled(boolean allEnabled) {
		BlueSwingUtilities.checkSwingThread();
		SwingRmiAction.allEnabled = allEnabled;
		for (SwingRmiAction action : allInstances) {
			action.setEnabled(allEnabled);
		}
	}


	public SwingRmiAction(String name) {
		this(name, null);
	}

	public SwingRmiAction(String name, Icon icon) {
		super(name, icon);
		allInstances.add(this);
		// New actions take the current shared state, so one built while disconnected starts
		// disabled.
		setEnabled(allEnabled);
	}

	public static boolean isConnectedToMS() {
		BlueSwingUtilities.checkSwingThread();
		return allEnabled;
	}

	public String getToolTipText() {
		return (String) getValue(AbstractAction.SHORT_DESCRIPTION);
	}
}
