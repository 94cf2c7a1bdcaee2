/*
 * Base table cell renderer: it takes the default label for the cell, sets black text and a border
 * chosen by whether the cell has focus, then lets a subclass fill the label from the cell value.
 */
package com.zenlavio.factfinder.ui.mvc;

import com.zenlavio.factfinder.ui.components.CheckBoxTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class ValueObjectRenderer extends DefaultTableCellRenderer {
  // central update method for all renderers
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSel,
                                                 boolean hasFocus, int row, int col) {
    // The cast holds because DefaultTableCellRenderer is itself a JLabel and returns itself.
    JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                               value, isSel, hasFocus, row, col);
    label.setForeground(Color.BLACK);
    if (hasFocus) {
      label.setBorder(CheckBoxTable.FOCUS_BORDER);
    } else {
      label.setBorder(CheckBoxTable.NON_FOCUS_BORDER);
    }
    // Runs last, so a subclass can override the colour and border set above.
    updateLabel(label, value);
    return label;
  }

  // the actual work where subclasses
  // do differ here
  protected abstract void updateLabel(JLabel label, Object value);
}
