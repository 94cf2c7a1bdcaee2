package com.zenlavio.factfinder.ui.components;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Edits a Boolean cell with a centred check box; a single click toggles it.
 */
public class CheckBoxCellEditor extends DefaultCellEditor {

	public CheckBoxCellEditor() {
		super(new JCheckBox());
		JCheckBox checkBox = (JCheckBox) getComponent();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setOpaque(false);
		setClickCountToStart(1);
	}
}
