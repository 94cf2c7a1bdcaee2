// Stub replacing JIDE's commercial com.jidesoft.grid.SortableTable: a table that wraps its model in a
// SortableTableModel, sorts when a column header is clicked (shift adds a column when multi-column sorting is on),
// keeps the selected rows across a sort and shows the sort direction in the header.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import sun.swing.table.DefaultTableCellHeaderRenderer;

public class SortableTable extends CellSpanTable implements SortListener {
    // no field initializers: JTable's constructor calls setModel before they would run
    private boolean _multiColumnSortable;
    private List<Integer> _savedSelection;
    private boolean _headerSortOff;
    private boolean _sortingOff;

    public SortableTable() {
        super();
    }

    public SortableTable(TableModel model) {
        super(model);
    }

    public SortableTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    }

    /** Wraps a plain model into the sortable model the table shows. */
    protected ISortableTableModel createSortableTableModel(TableModel model) {
        return new SortableTableModel(model);
    }

    @Override
    public void setModel(TableModel model) {
        TableModel old = getModel();
        if (old instanceof ISortableTableModel) {
            ((ISortableTableModel) old).removeSortListener(this);
        }
        if (!(model instanceof ISortableTableModel)) {
            model = (TableModel) createSortableTableModel(model);
        }
        ((ISortableTableModel) model).addSortListener(this);
        super.setModel(model);
    }

    public ISortableTableModel getSortableTableModel() {
        return getModel() instanceof ISortableTableModel ? (ISortableTableModel) getModel() : null;
    }

    /** The model under the sorting wrapper. */
    public TableModel getActualModel() {
        ISortableTableModel m = getSortableTableModel();
        return m == null ? getModel() : m.getActualModel();
    }

    public void sortColumn(int column) {
        sortColumn(column, true, true);
    }

    /** Sorts by a model column; reset drops the other sorted columns. */
    public void sortColumn(int column, boolean reset, boolean ascending) {
        ISortableTableModel m = getSortableTableModel();
        if (m != null && !_sortingOff) {
            m.sortColumn(column, reset, ascending);
        }
    }

    /** Sorts ascending by the column with this name. */
    public void sortColumn(String columnName) {
        sortColumn(columnName, true, true);
    }

    public void sortColumn(String columnName, boolean reset, boolean ascending) {
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            if (columnName.equals(getModel().getColumnName(i))) {
                sortColumn(i, reset, ascending);
                return;
            }
        }
    }

    public void unsortColumn(int column) {
        ISortableTableModel m = getSortableTableModel();
        if (m != null) {
            m.unsortColumn(column);
        }
    }

    /** Whether a click on a column header sorts the table. */
    public void setSortable(boolean b) {
        _headerSortOff = !b;
    }

    public boolean isSortable() {
        return !_headerSortOff;
    }

    /** Whether the table sorts at all (header clicks and sortColumn calls). */
    public void setSortingEnabled(boolean b) {
        _sortingOff = !b;
    }

    public boolean isSortingEnabled() {
        return !_sortingOff;
    }

    public void setMultiColumnSortable(boolean b) {
        _multiColumnSortable = b;
    }

    public boolean isMultiColumnSortable() {
        return _multiColumnSortable;
    }

    /** The view row showing a row of the model under the sorting wrapper. */
    public int getSortedRowAt(int actualRow) {
        ISortableTableModel m = getSortableTableModel();
        return m == null ? actualRow : m.getSortedRowAt(actualRow);
    }

    public int getActualRowAt(int row) {
        ISortableTableModel m = getSortableTableModel();
        return m == null ? row : m.getActualRowAt(row);
    }

    public void sortChanging(SortEvent event) {
        _savedSelection = new ArrayList<>();
        for (int row : getSelectedRows()) {
            _savedSelection.add(getActualRowAt(row));
        }
    }

    public void sortChanged(SortEvent event) {
        if (_savedSelection != null && !_savedSelection.isEmpty()) {
            getSelectionModel().setValueIsAdjusting(true);
            clearSelection();
            for (int actual : _savedSelection) {
                int row = getSortedRowAt(actual);
                if (row >= 0 && row < getRowCount()) {
                    addRowSelectionInterval(row, row);
                }
            }
            getSelectionModel().setValueIsAdjusting(false);
        }
        _savedSelection = null;
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new SortableTableHeader(columnModel);
    }

    /** Header that sorts on click and draws the sort arrows. */
    public static class SortableTableHeader extends JTableHeader {
        public SortableTableHeader(TableColumnModel model) {
            super(model);
            setDefaultRenderer(new SortHeaderRenderer());
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e) || e.isConsumed() || getResizingColumn() != null
                            || !(getTable() instanceof SortableTable) || getCursor().getType() != java.awt.Cursor.DEFAULT_CURSOR) {
                        return;
                    }
                    SortableTable table = (SortableTable) getTable();
                    int view = columnAtPoint(e.getPoint());
                    ISortableTableModel m = table.getSortableTableModel();
                    if (view >= 0 && m != null && table.isSortable() && table.isSortingEnabled() && isSortClick(e, view)) {
                        m.toggleSortOrder(table.convertColumnIndexToModel(view), table.isMultiColumnSortable() && e.isShiftDown());
                    }
                }
            });
        }

        /** Whether a click on the column header sorts; subclasses keep parts of the header for other uses. */
        protected boolean isSortClick(MouseEvent e, int viewColumn) {
            return true;
        }
    }

    /** The default header renderer with the sort arrow and the HeaderStyleModel's style. */
    public static class SortHeaderRenderer extends DefaultTableCellHeaderRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (table instanceof SortableTable && c instanceof JLabel && column >= 0) {
                ISortableTableModel m = ((SortableTable) table).getSortableTableModel();
                int modelColumn = table.convertColumnIndexToModel(column);
                if (m != null && m.isColumnSorted(modelColumn)) {
                    ((JLabel) c).setIcon(UIManager.getIcon(m.isColumnAscending(modelColumn) ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
                }
                TableModel styled = TableModelWrapperUtils.getActualTableModel(table.getModel(), HeaderStyleModel.class);
                if (styled instanceof HeaderStyleModel && ((HeaderStyleModel) styled).isHeaderStyleOn()) {
                    CellStyle.apply(((HeaderStyleModel) styled).getHeaderStyleAt(0, modelColumn), c, false);
                }
            }
            return c;
        }
    }
}
