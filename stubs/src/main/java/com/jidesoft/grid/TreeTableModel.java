// Stub replacing JIDE's commercial com.jidesoft.grid.TreeTableModel: a table model of tree rows; the table rows are the
// top-level rows and, under each expanded row, its children.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel<T extends Row> extends AbstractTableModel implements MultiTableModel {
    private final RootExpandableRow _root = new RootExpandableRow(this);
    private final List<Row> _visible = new ArrayList<>();

    public TreeTableModel() {
    }

    public TreeTableModel(List<T> rows) {
        for (T row : rows) {
            _root.addChild(row);
        }
        rebuild();
    }

    private void rebuild() {
        _visible.clear();
        addVisible(_root);
    }

    private void addVisible(Expandable parent) {
        List<?> children = parent.hasChildren() ? parent.getChildren() : null;
        if (children == null) {
            return;
        }
        for (Object child : children) {
            _visible.add((Row) child);
            if (child instanceof Expandable && ((Expandable) child).isExpanded()) {
                addVisible((Expandable) child);
            }
        }
    }

    public RootExpandableRow getRoot() {
        return _root;
    }

    /** The top-level rows. */
    @SuppressWarnings("unchecked")
    public List<T> getRows() {
        return (List<T>) _root.getChildren();
    }

    public void addRow(T row) {
        _root.addChild(row);
        refresh();
    }

    public void addRows(List<T> rows) {
        for (T row : rows) {
            _root.addChild(row);
        }
        refresh();
    }

    public void removeAllRows() {
        _root.removeAllChildren();
        refresh();
    }

    /** Removes a row (from its parent) with its children. */
    public void removeRow(T row) {
        Expandable parent = row instanceof Expandable ? ((Expandable) row).getParent() : _root;
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().remove(row);
        }
        refresh();
    }

    /** Removes the row shown at a table row. */
    public void removeRow(int rowIndex) {
        T row = getRowAt(rowIndex);
        if (row != null) {
            removeRow(row);
        }
    }

    /** The table row showing child when it is a child of parent, else -1. */
    public int getIndexOfChild(Object parent, Object child) {
        if (!(parent instanceof Expandable) || ((Expandable) parent).getChildren() == null
                || !((Expandable) parent).getChildren().contains(child)) {
            return -1;
        }
        return _visible.indexOf(child);
    }

    @SuppressWarnings("unchecked")
    public T getRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < _visible.size() ? (T) _visible.get(rowIndex) : null;
    }

    public int getRowIndex(Row row) {
        return _visible.indexOf(row);
    }

    /** Shows or hides child rows after rows were expanded, collapsed, added or removed. */
    public void refresh() {
        rebuild();
        fireTableDataChanged();
    }

    public int getRowCount() {
        return _visible.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row == null ? null : row.getValueAt(columnIndex);
    }

    public int getColumnType(int column) {
        return REGULAR_COLUMN;
    }

    public int getTableIndex(int column) {
        return 0;
    }
}
