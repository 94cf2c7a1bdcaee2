// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.ExComboBoxFocusListener: passes focus events of an
// ExComboBox on to the look and feel's listener and repaints the combo box.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class ExComboBoxFocusListener implements FocusListener {
    private final ExComboBox _comboBox;
    private final FocusListener _listener;

    public ExComboBoxFocusListener(ExComboBox comboBox, FocusListener listener) {
        _comboBox = comboBox;
        _listener = listener;
    }

    public void focusGained(FocusEvent e) {
        if (_listener != null) {
            _listener.focusGained(e);
        }
        if (_comboBox != null) {
            _comboBox.repaint();
        }
    }

    public void focusLost(FocusEvent e) {
        if (_listener != null) {
            _listener.focusLost(e);
        }
        if (_comboBox != null) {
            _comboBox.repaint();
        }
    }
}
