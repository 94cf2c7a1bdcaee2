// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.ExComboBoxPopup: the combo popup of an ExComboBox, holding a PopupPanel.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.PopupPanel;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

public class ExComboBoxPopup extends BasicComboPopup {
    private final PopupPanel _popupPanel = new PopupPanel();

    public ExComboBoxPopup(JComboBox combo) {
        super(combo);
    }

    public PopupPanel getPopupPanel() {
        return _popupPanel;
    }
}
