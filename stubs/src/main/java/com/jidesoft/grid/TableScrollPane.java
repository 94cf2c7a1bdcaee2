// Stub replacing JIDE's commercial com.jidesoft.grid.TableScrollPane: a scroll pane showing the columns of one model in
// a row header table (HEADER_COLUMN columns), the main table and a row footer table (FOOTER_COLUMN columns); the three
// share one (sortable) model and one row selection. An optional second model is shown as rows above the main table.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TableScrollPane extends JScrollPane {
    private MultiTableModel _model;
    private JTable _mainTable;
    private JTable _rowHeaderTable;
    private JTable _rowFooterTable;
    private JTable _columnHeaderTable;

    /** What getTableAtColumn returns: the table showing a column. */
    public static class TableColumnInfo {
        private final JTable _table;
        private final int _column;

        TableColumnInfo(JTable table, int column) {
            _table = table;
            _column = column;
        }

        public JTable getTable() {
            return _table;
        }

        /** The view column in that table. */
        public int getColumn() {
            return _column;
        }
    }

    public TableScrollPane(TableModel model) {
        this(model, false);
    }

    public TableScrollPane(TableModel model, boolean sortable) {
        this(asMulti(model), null, null, sortable);
    }

    /**
     * This stub never reads footerModel, so no column footer rows appear, whereas JIDE's
     * TableScrollPane shows that model as rows below the main table.
     */
    public TableScrollPane(MultiTableModel model, MultiTableModel headerModel, MultiTableModel footerModel, boolean sortable) {
        _model = model;
        TableModel shared = model;
        if (sortable && !(model instanceof ISortableTableModel)) {
            TableModel tree = TableModelWrapperUtils.getActualTableModel(model, TreeTableModel.class);
            shared = tree instanceof TreeTableModel ? new SortableTreeTableModel<Row>(model) : new SortableTableModel(model);
        }
        _mainTable = createTable(shared, sortable, MultiTableModel.REGULAR_COLUMN);
        keepColumns(_mainTable, MultiTableModel.REGULAR_COLUMN);
        setViewportView(_mainTable);
        if (hasColumns(MultiTableModel.HEADER_COLUMN)) {
            _rowHeaderTable = createTable(shared, sortable, MultiTableModel.HEADER_COLUMN);
            keepColumns(_rowHeaderTable, MultiTableModel.HEADER_COLUMN);
            _rowHeaderTable.setSelectionModel(_mainTable.getSelectionModel());
            _rowHeaderTable.setPreferredScrollableViewportSize(_rowHeaderTable.getPreferredSize());
            setRowHeaderView(_rowHeaderTable);
            setCorner(UPPER_LEFT_CORNER, _rowHeaderTable.getTableHeader());
        }
        if (hasColumns(MultiTableModel.FOOTER_COLUMN)) {
            // The row footer table is built here but never placed in the pane, so its columns are
            // not displayed, whereas JIDE shows footer columns to the right of the main table.
            _rowFooterTable = createTable(shared, sortable, MultiTableModel.FOOTER_COLUMN);
            keepColumns(_rowFooterTable, MultiTableModel.FOOTER_COLUMN);
            _rowFooterTable.setSelectionModel(_mainTable.getSelectionModel());
        }
        if (headerModel != null) {
            _columnHeaderTable = createTable(headerModel, false);
            _columnHeaderTable.setColumnModel(_mainTable.getColumnModel());
            _columnHeaderTable.setTableHeader(null);
            JPanel top = new JPanel(new BorderLayout());
            top.add(_mainTable.getTableHeader(), BorderLayout.NORTH);
            top.add(_columnHeaderTable, BorderLayout.CENTER);
            JViewport header = new JViewport();
            header.setView(top);
            setColumnHeader(header);
        }
        for (JTable t : getTables()) {
            t.putClientProperty("TableScrollPane.Parent", this);
        }
    }

    private static MultiTableModel asMulti(TableModel model) {
        return model instanceof MultiTableModel ? (MultiTableModel) model : new DefaultTableModelWrapper(model);
    }

    private boolean hasColumns(int type) {
        for (int c = 0; c < _model.getColumnCount(); c++) {
            if (_model.getColumnType(c) == type) {
                return true;
            }
        }
        return false;
    }

    private void keepColumns(JTable table, int type) {
        for (TableColumn column : new ArrayList<>(java.util.Collections.list(table.getColumnModel().getColumns()))) {
            if (_model.getColumnType(column.getModelIndex()) != type) {
                table.getColumnModel().removeColumn(column);
            }
        }
        table.setAutoCreateColumnsFromModel(false);
    }

    /** Makes one of the tables; type is the MultiTableModel column type it shows. */
    protected JTable createTable(TableModel model, boolean sortable, int type) {
        return createTable(model, sortable);
    }

    protected JTable createTable(TableModel model, boolean sortable) {
        return sortable ? new SortableTable(model) : new CellStyleTable(model);
    }

    public MultiTableModel getModel() {
        return _model;
    }

    public JTable getMainTable() {
        return _mainTable;
    }

    public JTable getRowHeaderTable() {
        return _rowHeaderTable;
    }

    public JTable getRowFooterTable() {
        return _rowFooterTable;
    }

    public JTable getColumnHeaderTable() {
        return _columnHeaderTable;
    }

    /** The row header, main and row footer tables that exist, in that order. */
    public List<JTable> getTables() {
        List<JTable> tables = new ArrayList<>();
        if (_rowHeaderTable != null) {
            tables.add(_rowHeaderTable);
        }
        tables.add(_mainTable);
        if (_rowFooterTable != null) {
            tables.add(_rowFooterTable);
        }
        return tables;
    }

    /** Visible columns of all tables. */
    public int getColumnCount() {
        int n = 0;
        for (JTable t : getTables()) {
            n += t.getColumnCount();
        }
        return n;
    }

    /** The table showing the column-th visible column, counting from the row header table. */
    public TableColumnInfo getTableAtColumn(int column) {
        for (JTable t : getTables()) {
            if (column < t.getColumnCount()) {
                return new TableColumnInfo(t, column);
            }
            column -= t.getColumnCount();
        }
        return null;
    }
}
