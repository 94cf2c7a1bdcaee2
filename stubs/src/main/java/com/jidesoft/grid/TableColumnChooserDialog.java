// Stub replacing JIDE's commercial com.jidesoft.grid.TableColumnChooserDialog: a dialog of check boxes choosing the
// table's visible columns; setHiddenColumns lists model columns left out of the dialog.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TableColumnChooserDialog extends JDialog {
    private final JTable _table;
    private final JPanel _boxes = new JPanel(new GridLayout(0, 1));
    private final List<JCheckBox> _checks = new ArrayList<>();
    private int[] _hiddenColumns = new int[0];

    public TableColumnChooserDialog(Frame owner, String title, JTable table) {
        super(owner, title, true);
        _table = table;
        _boxes.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            apply();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(_boxes), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        fill();
    }

    public void setHiddenColumns(int[] hiddenColumns) {
        _hiddenColumns = hiddenColumns == null ? new int[0] : hiddenColumns.clone();
        fill();
    }

    private boolean isLeftOut(int modelIndex) {
        for (int i : _hiddenColumns) {
            if (i == modelIndex) {
                return true;
            }
        }
        return false;
    }

    private void fill() {
        _boxes.removeAll();
        _checks.clear();
        for (int i = 0; i < _table.getModel().getColumnCount(); i++) {
            JCheckBox box = new JCheckBox(_table.getModel().getColumnName(i), TableColumnChooser.isVisibleColumn(_table, i));
            box.putClientProperty("modelIndex", i);
            _checks.add(box);
            if (!isLeftOut(i)) {
                _boxes.add(box);
            }
        }
    }

    private void apply() {
        for (JCheckBox box : _checks) {
            int i = (Integer) box.getClientProperty("modelIndex");
            if (isLeftOut(i)) {
                continue;
            }
            if (box.isSelected()) {
                TableColumnChooser.showColumn(_table, i);
            } else {
                TableColumnChooser.hideColumn(_table, i);
            }
        }
    }
}
