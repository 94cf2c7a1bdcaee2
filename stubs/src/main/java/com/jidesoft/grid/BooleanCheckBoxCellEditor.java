// Stub replacing JIDE's commercial com.jidesoft.grid.BooleanCheckBoxCellEditor: edits a Boolean cell with a check box;
// a JideTable uses it for cells whose editor context is CONTEXT.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanCheckBoxCellEditor extends DefaultCellEditor {
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBox");

    public BooleanCheckBoxCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
        setClickCountToStart(1);
    }
}
