// Stub replacing JIDE's commercial com.jidesoft.grid.DefaultTableModelWrapper: a model over another model that may show
// the inner rows in another order or hide some (subclasses build the index); events of the inner model are passed on.
package com.jidesoft.grid;

import java.util.Arrays;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DefaultTableModelWrapper extends AbstractTableModel implements TableModelWrapper, TableModelListener, MultiTableModel {
    protected TableModel _model;
    /** Inner row of each shown row; null shows all inner rows in their order. */
    protected int[] _indexes;
    private int[] _reverse;
    /** Inner row count when the index was last built. */
    private int _innerCount;

    public DefaultTableModelWrapper(TableModel model) {
        _model = model;
        _model.addTableModelListener(this);
        _indexes = buildIndexes();
        _innerCount = model.getRowCount();
    }

    /** Builds the row index; null means all inner rows in their own order. */
    protected int[] buildIndexes() {
        return null;
    }

    public TableModel getActualModel() {
        return _model;
    }

    public int getRowCount() {
        return _indexes == null ? _model.getRowCount() : _indexes.length;
    }

    public int getColumnCount() {
        return _model.getColumnCount();
    }

    public String getColumnName(int column) {
        return _model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return _model.getColumnClass(column);
    }

    /** Null for a row the wrapper does not show. */
    public Object getValueAt(int row, int column) {
        int actual = getActualRowAt(row);
        return actual < 0 ? null : _model.getValueAt(actual, column);
    }

    public void setValueAt(Object value, int row, int column) {
        _model.setValueAt(value, getActualRowAt(row), column);
    }

    public boolean isCellEditable(int row, int column) {
        return _model.isCellEditable(getActualRowAt(row), column);
    }

    public int getActualRowAt(int row) {
        if (_indexes == null) {
            return row >= 0 && row < _model.getRowCount() ? row : -1;
        }
        return row >= 0 && row < _indexes.length ? _indexes[row] : -1;
    }

    public int getVisualRowAt(int actualRow) {
        if (_indexes == null) {
            return actualRow >= 0 && actualRow < _model.getRowCount() ? actualRow : -1;
        }
        if (_reverse == null) {
            int max = -1;
            for (int i : _indexes) {
                max = Math.max(max, i);
            }
            _reverse = new int[max + 1];
            Arrays.fill(_reverse, -1);
            for (int i = 0; i < _indexes.length; i++) {
                _reverse[_indexes[i]] = i;
            }
        }
        return actualRow >= 0 && actualRow < _reverse.length ? _reverse[actualRow] : -1;
    }

    public int getColumnType(int column) {
        return _model instanceof MultiTableModel ? ((MultiTableModel) _model).getColumnType(column) : REGULAR_COLUMN;
    }

    public int getTableIndex(int column) {
        return _model instanceof MultiTableModel ? ((MultiTableModel) _model).getTableIndex(column) : 0;
    }

    /** Rebuilds the row index without firing. */
    protected void rebuild() {
        _indexes = buildIndexes();
        _reverse = null;
        _innerCount = _model.getRowCount();
    }

    /** Rebuilds the row index and tells the listeners that all rows changed. */
    public void refresh() {
        rebuild();
        fireTableDataChanged();
    }

    public void tableChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            rebuild();
            fireTableStructureChanged();
            return;
        }
        int[] old = _indexes;
        int oldCount = _innerCount;
        rebuild();
        // rows were added or removed (a data-changed event may do so) unless the index and the count stay the same
        boolean sameRows = Arrays.equals(old, _indexes) && oldCount == _innerCount;
        int last = Math.min(e.getLastRow(), _model.getRowCount() - 1);
        if (e.getType() == TableModelEvent.UPDATE && sameRows && e.getFirstRow() >= 0
                && last - e.getFirstRow() < 200) {
            // the order is unchanged: pass each updated row on at its shown position
            for (int r = e.getFirstRow(); r <= last; r++) {
                int v = getVisualRowAt(r);
                if (v >= 0) {
                    fireTableChanged(new TableModelEvent(this, v, v, e.getColumn(), TableModelEvent.UPDATE));
                }
            }
            return;
        }
        if (_indexes == null && old == null && (e.getType() != TableModelEvent.UPDATE || sameRows)) {
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
        } else {
            fireTableDataChanged();
        }
    }
}
