// Stub replacing JIDE's commercial com.jidesoft.grid.CellStyleTable: a table that styles its cells with a
// CellStyleProvider (by model row and column) and a TableStyleProvider (by view row and column).
package com.jidesoft.grid;

import java.awt.Component;
import java.util.Vector;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CellStyleTable extends JideTable {
    private CellStyleProvider _cellStyleProvider;
    private TableStyleProvider _tableStyleProvider;

    public CellStyleTable() {
        super();
    }

    public CellStyleTable(TableModel model) {
        super(model);
    }

    public CellStyleTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    }

    public void setCellStyleProvider(CellStyleProvider provider) {
        _cellStyleProvider = provider;
        repaint();
    }

    public CellStyleProvider getCellStyleProvider() {
        return _cellStyleProvider;
    }

    public void setTableStyleProvider(TableStyleProvider provider) {
        _tableStyleProvider = provider;
        repaint();
    }

    public TableStyleProvider getTableStyleProvider() {
        return _tableStyleProvider;
    }

    /** The style of the cell at a view row and column, null when no provider styles it. */
    public CellStyle getCellStyleAt(int row, int column) {
        CellStyle style = null;
        if (_cellStyleProvider != null && row >= 0 && column >= 0 && row < getRowCount()) {
            style = _cellStyleProvider.getCellStyleAt(getModel(), row, convertColumnIndexToModel(column));
        }
        if (_tableStyleProvider != null) {
            CellStyle tableStyle = _tableStyleProvider.getCellStyleAt(this, row, column);
            style = style == null ? tableStyle : style.merge(tableStyle);
        }
        return style;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (_cellStyleProvider != null || _tableStyleProvider != null) {
            CellStyle.apply(getCellStyleAt(row, column), c, isCellSelected(row, column));
        }
        return c;
    }
}
