package com.zenlavio.factfinder.ui.automation;

import java.awt.Component;

import javax.swing.Action;

/**
 * Implemented by actions which are a new instance associated with a specific component.
 */
public interface ComponentAction extends Action {
	/**
	 * Binds this instance to one component; each component gets its own instance.
	 */
	void setComponent(Component component);
}
