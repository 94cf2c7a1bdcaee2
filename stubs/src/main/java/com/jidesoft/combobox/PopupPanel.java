// Stub replacing JIDE's commercial com.jidesoft.combobox.PopupPanel: the panel an ExComboBox shows as its popup.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import javax.swing.JPanel;

public class PopupPanel extends JPanel {
    public PopupPanel() {
        super(new BorderLayout());
    }
}
