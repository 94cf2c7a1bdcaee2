// Stub replacing JIDE's commercial com.jidesoft.plaf.ExComboBoxUI: the UI of an ExComboBox, giving its popup panel.
package com.jidesoft.plaf;

import com.jidesoft.combobox.PopupPanel;

public interface ExComboBoxUI {
    PopupPanel getPopupPanel();
}
