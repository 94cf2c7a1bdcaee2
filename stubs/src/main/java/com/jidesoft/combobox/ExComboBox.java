// Stub replacing JIDE's commercial com.jidesoft.combobox.ExComboBox: a JComboBox whose arrow button can be hidden and
// whose UI parts (popup, renderer, editor classes) can be named in UIDefaults.
package com.jidesoft.combobox;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

public class ExComboBox extends JComboBox<Object> {
    private boolean _buttonHidden;

    public ExComboBox() {
        super();
    }

    public boolean isButtonVisible() {
        return !_buttonHidden;
    }

    public void setButtonVisible(boolean visible) {
        boolean old = isButtonVisible();
        _buttonHidden = !visible;
        firePropertyChange("buttonVisible", old, visible);
    }

    /** The arrow button to use, or null for the look and feel's own. */
    public AbstractButton createButtonComponent() {
        return null;
    }

    public String getUIComboBoxPopupClassID() {
        return "ExComboBox.comboPopupClass";
    }

    public String getUIComboBoxRendererClassID() {
        return "ExComboBox.rendererClass";
    }

    public String getUIComboBoxEditorClassID() {
        return "ExComboBox.editorClass";
    }
}
