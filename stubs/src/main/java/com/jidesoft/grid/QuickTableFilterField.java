// Stub replacing JIDE's commercial com.jidesoft.grid.QuickTableFilterField: a search field whose display table model
// (a FilterableTableModel over the given model) shows only the rows where one of the searched columns matches the
// typed text; it filters as the text is typed.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends QuickFilterField {
    private final int[] _columns;
    private final DisplayModel _displayModel;
    private String _filterText;
    private JTable _table;

    public QuickTableFilterField(TableModel model) {
        this(model, null);
    }

    /** columns: the columns of model that are searched, null for all. */
    public QuickTableFilterField(TableModel model, int[] columns) {
        _columns = columns;
        _displayModel = new DisplayModel(model);
    }

    private class DisplayModel extends FilterableTableModel {
        DisplayModel(TableModel model) {
            super(model);
        }

        @Override
        protected boolean hasRowFilter() {
            return _filterText != null && !_filterText.isEmpty();
        }

        @Override
        protected boolean isRowFiltered(int actualRow) {
            if (super.isRowFiltered(actualRow)) {
                return true;
            }
            if (!hasRowFilter()) {
                return false;
            }
            int[] columns = _columns;
            if (columns == null) {
                columns = new int[_model.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = i;
                }
            }
            for (int column : columns) {
                if (column < _model.getColumnCount() && compare(_model.getValueAt(actualRow, column), _filterText, actualRow, column)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The filtered model to show in the table. */
    public FilterableTableModel getDisplayTableModel() {
        return _displayModel;
    }

    public void setTable(JTable table) {
        _table = table;
    }

    public JTable getTable() {
        return _table;
    }

    /** Whether a cell value matches; row and column are those of the model given to the constructor. */
    protected boolean compare(Object value, String searchingText, int row, int column) {
        return compare(value, searchingText);
    }

    @Override
    public void applyFilter(String text) {
        _filterText = text;
        if (_displayModel != null) {
            _displayModel.refresh();
        }
    }
}
