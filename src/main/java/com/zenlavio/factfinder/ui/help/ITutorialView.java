/*
 * Lets a view create its tutorial and look up components by name.
 */
package com.zenlavio.factfinder.ui.help;

import javax.swing.JComponent;

public interface ITutorialView {
	public ITutorial createTutorial();
	public JComponent getComponentByName(String name);
}
