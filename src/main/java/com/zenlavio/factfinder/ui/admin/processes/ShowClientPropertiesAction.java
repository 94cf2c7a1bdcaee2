/*
 * Swing action for showing a client's properties, built from a selection provider. It defaults its
 * name to "Client Properties" when null is passed and sets a tooltip. Its icon is loaded by
 * absolute classpath path through another class's getResource, which resolves the same from any
 * class.
 */
package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.collectors.ActivateCollectorsAction;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ShowClientPropertiesAction extends AbstractAction {
	private static final String PROPERTIES_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/activate_16x16.png";
	private static final ImageIcon PROPERTIES_ICON = new ImageIcon(
			ActivateCollectorsAction.class.getResource(PROPERTIES_ICON_PATH));
	private final SelectionProvider selectionProvider;

	public ShowClientPropertiesAction(SelectionProvider selectionProvider) {
		this(null, selectionProvider);
	}

	public ShowClientPropertiesAction(String name, SelectionProvider selectionProvider) {
		super(name == null ? "Client Properties" : name, PROPERTIES_ICON);
		putValue(AbstractAction.SHORT_DESCRIPTION, "Show Client Properties");
		this.selectionProvider = selectionProvider;
	}

	public void actionPerformed(ActionEvent e) {

	}

}
