/*
 * Swing action that opens a time selection dialog for a tab, with subclasses deciding which tab
 * through getTab. Each click first disposes the dialog this instance opened before, if it is still
 * displayable, so one instance keeps at most one dialog open. The button factory binds a fixed
 * tab, while the menu factory asks the frame for its current tab at click time.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;

import java.awt.event.ActionEvent;

abstract public class ShowTimeSelectionDialogAction extends SwingRmiAction {
	private TimeSelectionDialog timeSelectionDialog;

	protected ShowTimeSelectionDialogAction(String name) {
		super(name);
	}

	public void actionPerformed(ActionEvent e) {
		disposeTimeSelectionFrame();
		timeSelectionDialog = new TimeSelectionDialog(getTab());
		timeSelectionDialog.packAndShow();
	}

	abstract protected FactFinderTab getTab();

	private void disposeTimeSelectionFrame() {
		if(timeSelectionDialog!=null && timeSelectionDialog.isDisplayable()) {
			timeSelectionDialog.dispose();
			timeSelectionDialog = null;
		}
	}

	// static factory methods
	public static ShowTimeSelectionDialogAction buildButtonAction(final FactFinderTab tab) {
		return new ShowTimeSelectionDialogAction("Time Range...") {
			protected FactFinderTab getTab() {
				return tab;
			}
		};
	}

	public static ShowTimeSelectionDialogAction buildMenuAction(final FactFinderFrame frame) {
		return new ShowTimeSelectionDialogAction("Change Time Range...") {
			protected FactFinderTab getTab() {
				return frame.getCurrentTab();
			}
		};
	}
}
