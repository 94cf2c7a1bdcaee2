// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.ExComboBoxEditor: the editor of an ExComboBox; it passes
// editing to the look and feel's editor.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.Component;
import java.awt.event.ActionListener;
import javax.swing.ComboBoxEditor;

public class ExComboBoxEditor implements ComboBoxEditor {
    private final ComboBoxEditor _editor;

    public ExComboBoxEditor(ComboBoxEditor editor, ExComboBox comboBox) {
        _editor = editor;
    }

    public Component getEditorComponent() {
        return _editor.getEditorComponent();
    }

    public void setItem(Object item) {
        _editor.setItem(item);
    }

    public Object getItem() {
        return _editor.getItem();
    }

    public void selectAll() {
        _editor.selectAll();
    }

    public void addActionListener(ActionListener l) {
        _editor.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        _editor.removeActionListener(l);
    }
}
