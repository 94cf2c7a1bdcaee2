/*
 * Base component for tab contents. It keeps the holder that closes tabs by index and the header
 * that CloseableTabHeader registers on it. Subclasses supply the title, whether the tab can close,
 * and the shown and close hooks.
 */
package com.zenlavio.factfinder.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class ABlueTab extends JComponent {
	private final BlueTabHolder tabHolder;
	
	private CloseableTabHeader tabHeaderComponent;
	
	public ABlueTab(BlueTabHolder tabHolder) {
		this.tabHolder = tabHolder;
	}

	public Icon getIcon() {
		// No icon by default; CloseableTabHeader copies this value into its label.
		return null;
	}
	
	public abstract boolean isCloseable();

	public abstract void tabShown();
	
	public abstract void closeTab();
	
	public abstract String getTitle();

	public BlueTabHolder getTabHolder() {
		return tabHolder;
	}

	public void setTabHeaderComponent(CloseableTabHeader tabHeaderComponent) {
		this.tabHeaderComponent = tabHeaderComponent;
	}
	
	public CloseableTabHeader getTabHeaderComponent() {
		return tabHeaderComponent;
	}
	
}
