// Stub replacing JIDE's commercial com.jidesoft.grid.RowStripeTableStyleProvider: paints table rows in turn with the given backgrounds.
package com.jidesoft.grid;

import java.awt.Color;
import javax.swing.JTable;

public class RowStripeTableStyleProvider implements TableStyleProvider {
    private final CellStyle[] _styles;

    public RowStripeTableStyleProvider(Color... colors) {
        _styles = new CellStyle[colors.length];
        for (int i = 0; i < colors.length; i++) {
            _styles[i] = new CellStyle();
            _styles[i].setBackground(colors[i]);
        }
    }

    public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {
        return _styles.length == 0 || rowIndex < 0 ? null : _styles[rowIndex % _styles.length];
    }
}
