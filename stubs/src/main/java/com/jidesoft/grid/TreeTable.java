// Stub replacing JIDE's commercial com.jidesoft.grid.TreeTable: a sortable table of tree rows (TreeTableModel); the
// first view column shows the expand sign, which a click (or a double click on the row) toggles.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TreeTable extends SortableTable {
    private TableCellRenderer _treeRenderer;
    private boolean _doubleClickDisabled;

    public TreeTable() {
        super();
        installToggle();
    }

    public TreeTable(TableModel model) {
        super(model);
        installToggle();
    }

    private void installToggle() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (row < 0 || column != 0 || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                Row r = getRowAt(row);
                int level = r instanceof DefaultExpandableRow ? ((DefaultExpandableRow) r).getLevel() : 0;
                int x = e.getX() - getCellRect(row, 0, true).x;
                boolean onSign = x < (level + 1) * TreeExpandablePanel.INDENT;
                if (onSign && e.getClickCount() == 1 || !_doubleClickDisabled && e.getClickCount() == 2 && !onSign) {
                    toggle(row);
                }
            }
        });
    }

    private void toggle(int row) {
        Row r = getRowAt(row);
        if (r instanceof Expandable && ((Expandable) r).hasChildren()) {
            expandRow(row, !((Expandable) r).isExpanded());
        }
    }

    @Override
    protected ISortableTableModel createSortableTableModel(TableModel model) {
        return new SortableTreeTableModel<Row>(model);
    }

    /** The tree row shown at a view row. */
    public Row getRowAt(int row) {
        TableModel model = getModel();
        if (model instanceof SortableTreeTableModel) {
            return ((SortableTreeTableModel<?>) model).getRowAt(row);
        }
        TableModel tree = TableModelWrapperUtils.getActualTableModel(model, TreeTableModel.class);
        return tree instanceof TreeTableModel ? ((TreeTableModel<?>) tree).getRowAt(TableModelWrapperUtils.getActualRowAt(model, row, tree)) : null;
    }

    public void expandRow(int row, boolean expand) {
        Row r = getRowAt(row);
        if (r instanceof Expandable) {
            ((Expandable) r).setExpanded(expand);
        }
    }

    public void expandAll() {
        setAllExpanded(true);
    }

    public void collapseAll() {
        setAllExpanded(false);
    }

    private void setAllExpanded(boolean expand) {
        TableModel tree = TableModelWrapperUtils.getActualTableModel(getModel(), TreeTableModel.class);
        if (tree instanceof TreeTableModel) {
            setAll(((TreeTableModel<?>) tree).getRows(), expand);
            ((TreeTableModel<?>) tree).refresh();
        }
    }

    private void setAll(List<?> rows, boolean expand) {
        if (rows == null) {
            return;
        }
        for (Object o : rows) {
            if (o instanceof Expandable && ((Expandable) o).hasChildren()) {
                if (o instanceof DefaultExpandableRow) {
                    ((DefaultExpandableRow) o).setExpandedQuietly(expand);
                } else {
                    ((Expandable) o).setExpanded(expand);
                }
                setAll(((Expandable) o).getChildren(), expand);
            }
        }
    }

    public void setDoubleClickEnabled(boolean enabled) {
        _doubleClickDisabled = !enabled;
    }

    public boolean isDoubleClickEnabled() {
        return !_doubleClickDisabled;
    }

    /** The renderer of the tree column; it wraps the cell's actual renderer. */
    protected TableCellRenderer createCellRenderer() {
        return new TreeTableCellRenderer();
    }

    /** The renderer the cell would have without the tree decoration. */
    public TableCellRenderer getActualCellRenderer(int row, int column) {
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (column == 0) {
            if (_treeRenderer == null) {
                _treeRenderer = createCellRenderer();
            }
            return _treeRenderer;
        }
        return super.getCellRenderer(row, column);
    }
}
