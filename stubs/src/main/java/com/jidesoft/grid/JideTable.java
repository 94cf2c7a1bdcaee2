// Stub replacing JIDE's commercial com.jidesoft.grid.JideTable: a JTable with a renderer for all cells, per-cell editor
// contexts (a BooleanCheckBoxCellEditor for BooleanCheckBoxCellEditor.CONTEXT) and a few switches the console sets.
package com.jidesoft.grid;

import java.awt.Rectangle;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class JideTable extends JTable {
    // no field initializers: JTable's constructor calls overridden methods before they would run
    private TableCellRenderer _defaultCellRenderer;
    private BooleanCheckBoxCellEditor _booleanEditor;
    private boolean _nonContiguousCellSelection;
    private boolean _batchProcessing;
    private boolean _columnAutoResizable;
    private boolean _rowResizable;
    private boolean _variousRowHeights;
    private boolean _rowAutoResizes;
    private boolean _cellEditorManagerEnabled;
    private int _clickCountToStart;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public JideTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    }

    public JideTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    /** A renderer for every cell whose column has none of its own. */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        _defaultCellRenderer = renderer;
        repaint();
    }

    public TableCellRenderer getDefaultCellRenderer() {
        return _defaultCellRenderer;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (_defaultCellRenderer != null && getColumnModel().getColumn(column).getCellRenderer() == null) {
            return _defaultCellRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    /** The editor context the model gives for the cell, null when none. */
    public EditorContext getEditorContextAt(int row, int column) {
        TableModel model = getModel();
        if (model instanceof ContextSensitiveTableModel && row >= 0 && column >= 0) {
            return ((ContextSensitiveTableModel) model).getEditorContextAt(row, convertColumnIndexToModel(column));
        }
        TableModel actual = TableModelWrapperUtils.getActualTableModel(model, ContextSensitiveTableModel.class);
        if (actual instanceof ContextSensitiveTableModel && row >= 0 && column >= 0) {
            int actualRow = TableModelWrapperUtils.getActualRowAt(model, row, actual);
            return actualRow < 0 ? null : ((ContextSensitiveTableModel) actual).getEditorContextAt(actualRow, convertColumnIndexToModel(column));
        }
        return null;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (getColumnModel().getColumn(column).getCellEditor() == null
                && BooleanCheckBoxCellEditor.CONTEXT.equals(getEditorContextAt(row, column))) {
            if (_booleanEditor == null) {
                _booleanEditor = new BooleanCheckBoxCellEditor();
            }
            return _booleanEditor;
        }
        TableCellEditor editor = super.getCellEditor(row, column);
        if (_clickCountToStart > 0 && editor instanceof javax.swing.DefaultCellEditor) {
            ((javax.swing.DefaultCellEditor) editor).setClickCountToStart(_clickCountToStart);
        }
        return editor;
    }

    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle r = getCellRect(row, 0, true);
            r.x = getVisibleRect().x;
            r.width = 1;
            scrollRectToVisible(r);
        }
    }

    public boolean isNonContiguousCellSelection() {
        return _nonContiguousCellSelection;
    }

    /**
     * This setter only stores the flag in this stub, so cells still can't be picked apart from one
     * another, whereas in JIDE it allows selecting cells that are not next to each other.
     */
    public void setNonContiguousCellSelection(boolean b) {
        _nonContiguousCellSelection = b;
    }

    public boolean isBatchProcessing() {
        return _batchProcessing;
    }

    public void setBatchProcessing(boolean b) {
        _batchProcessing = b;
    }

    /**
     * This setter and the row setters below only store their flags in this stub and change no
     * behaviour, whereas in JIDE they enable features such as resizing rows by dragging their
     * borders.
     */
    public void setColumnAutoResizable(boolean b) {
        _columnAutoResizable = b;
    }

    public boolean isColumnAutoResizable() {
        return _columnAutoResizable;
    }

    public void setRowResizable(boolean b) {
        _rowResizable = b;
    }

    public void setVariousRowHeights(boolean b) {
        _variousRowHeights = b;
    }

    public void setRowAutoResizes(boolean b) {
        _rowAutoResizes = b;
    }

    public void setCellEditorManagerEnabled(boolean b) {
        _cellEditorManagerEnabled = b;
    }

    /** Clicks needed to start editing a cell with a DefaultCellEditor. */
    public void setClickCountToStart(int count) {
        _clickCountToStart = count;
    }

    public int getClickCountToStart() {
        return _clickCountToStart;
    }
}
