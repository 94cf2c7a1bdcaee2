/*
 * Tab header for an ABlueTab. It shows the tab's icon and, for closeable tabs, an "x" label that
 * closes the tab through its holder. It registers itself with the tab when built. In initUI it
 * listens for "indexForTitle" changes on the tabbed pane to refresh the title, and removeNotify
 * removes that listener.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class CloseableTabHeader extends TabHeader {
	private final BlueLabel xLabel = new BlueLabel("x").noToolTip(); //TODO: fancy this up -- maybe a picture?
	private PropertyChangeListener tabTitleChangeListener;

	public CloseableTabHeader(ABlueTab comp, JTabbedPane panes) {
		super(comp, panes);
		comp.setTabHeaderComponent(this);
	}

	//TODO: fancy up the tab headers -- draw them explicitly, pick out the close X, support selection colors, etc.
	@Override
	public void initUI() {
		super.initUI();
		getLabel().setIcon(getTab().getIcon());
		if (getTab().isCloseable())
			addClosingX();
		
		tabTitleChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				getLabel().setText(FactFinderFrame.truncate(getTab().getTitle()));
			}
		};
		// The pane fires this property for any tab, so each header re-reads only its own tab's
		// title, shortened by FactFinderFrame.truncate.
		getTabs().addPropertyChangeListener("indexForTitle", tabTitleChangeListener);
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		// Pairs with the registration in initUI so the pane stops holding and calling a header
		// that has been removed.
		getTabs().removePropertyChangeListener("indexForTitle", tabTitleChangeListener);
	}
	
	
	private void addClosingX() {
		add(xLabel, "gap left 5, right");
		xLabel.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseExited(MouseEvent e) {
				xLabel.plain();
				xLabel.setForeground(Color.black);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				xLabel.bold();
				xLabel.setForeground(ZenlaVioColors.STATUS_RED);
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// The index is looked up at click time because positions shift as other tabs
				// close; -1 means the tab is no longer in the pane.
				int i = getTabs().indexOfComponent(getTab());
				if (i != -1)
					getTab().getTabHolder().closeTab(i);
			}
		});
	}
	
	
	public ABlueTab getTab() {
		// The cast relies on the constructor having been given an ABlueTab as the tab component.
		return (ABlueTab)getTabComponent();
	}
}
