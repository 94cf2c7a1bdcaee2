// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.ExComboBoxRenderer: the list renderer of an ExComboBox; it
// passes rendering to the look and feel's renderer.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ExComboBoxRenderer implements ListCellRenderer<Object> {
    private final ListCellRenderer<Object> _renderer;

    @SuppressWarnings("unchecked")
    public ExComboBoxRenderer(ListCellRenderer renderer, ExComboBox comboBox) {
        _renderer = renderer;
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return _renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
