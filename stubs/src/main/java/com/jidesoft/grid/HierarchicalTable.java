// Stub replacing JIDE's commercial com.jidesoft.grid.HierarchicalTable: a sortable table whose rows expand to show a
// child component (made by the HierarchicalTableComponentFactory from the HierarchicalTableModel's child value) in
// extra row height below the row's cells.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class HierarchicalTable extends SortableTable implements HierarchicalTableSupport {
    // no field initializers: JTable's constructor calls tableChanged before they would run
    private HierarchicalTableComponentFactory _factory;
    private Map<Integer, Component> _children;
    private int _hierarchicalColumn;
    private boolean _doubleClickDisabled;
    private ComponentAdapter _childListener;

    public HierarchicalTable() {
        super();
        installListeners();
    }

    public HierarchicalTable(TableModel model) {
        super(model);
        installListeners();
    }

    private Map<Integer, Component> children() {
        if (_children == null) {
            _children = new LinkedHashMap<>();
        }
        return _children;
    }

    private void installListeners() {
        _childListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                childComponentResized();
            }
        };
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (!_doubleClickDisabled && row >= 0 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    toggleRow(row);
                }
            }
        });
    }

    private HierarchicalTableModel hierarchicalModel() {
        TableModel m = TableModelWrapperUtils.getActualTableModel(getModel(), HierarchicalTableModel.class);
        return m instanceof HierarchicalTableModel ? (HierarchicalTableModel) m : null;
    }

    /** Row of the HierarchicalTableModel shown at a view row. */
    private int actualRow(int row) {
        TableModel m = TableModelWrapperUtils.getActualTableModel(getModel(), HierarchicalTableModel.class);
        return TableModelWrapperUtils.getActualRowAt(getModel(), row, m);
    }

    private int viewRow(int actualRow) {
        for (int row = 0; row < getRowCount(); row++) {
            if (actualRow(row) == actualRow) {
                return row;
            }
        }
        return -1;
    }

    public void setComponentFactory(HierarchicalTableComponentFactory factory) {
        collapseAllRows();
        _factory = factory;
    }

    public HierarchicalTableComponentFactory getComponentFactory() {
        return _factory;
    }

    public boolean isExpanded(int row) {
        return isActualRowExpanded(actualRow(row));
    }

    public boolean isActualRowExpanded(int actualRow) {
        return children().containsKey(actualRow);
    }

    public void expandRow(int row) {
        int actual = actualRow(row);
        HierarchicalTableModel model = hierarchicalModel();
        if (actual < 0 || _factory == null || model == null || isActualRowExpanded(actual) || !model.isExpandable(actual)) {
            return;
        }
        Component child = _factory.createChildComponent(this, model.getChildValueAt(actual), actual);
        if (child != null) {
            children().put(actual, child);
            add(child);
            child.addComponentListener(_childListener);
            updateRowHeights();
        }
    }

    public void collapseRow(int row) {
        collapseActualRow(actualRow(row));
        updateRowHeights();
    }

    private void collapseActualRow(int actual) {
        Component child = children().remove(actual);
        if (child != null) {
            child.removeComponentListener(_childListener);
            remove(child);
            if (_factory != null) {
                _factory.destroyChildComponent(this, child, actual);
            }
        }
    }

    public void toggleRow(int row) {
        if (isExpanded(row)) {
            collapseRow(row);
        } else {
            expandRow(row);
        }
    }

    public void refreshRow(int actualRow) {
        int row = viewRow(actualRow);
        if (row >= 0 && isActualRowExpanded(actualRow)) {
            collapseRow(row);
            expandRow(row);
        }
    }

    public void collapseAllRows() {
        for (Integer actual : new ArrayList<>(children().keySet())) {
            collapseActualRow(actual);
        }
        updateRowHeights();
    }

    public void expandAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    public void setActualRowHeight(int actualRow, int height) {
        int row = viewRow(actualRow);
        if (row >= 0) {
            setRowHeight(row, height);
        }
    }

    public int getHierarchicalColumnViewIndex() {
        return _hierarchicalColumn < 0 ? -1 : convertColumnIndexToView(_hierarchicalColumn);
    }

    public void setHierarchicalColumn(int column) {
        _hierarchicalColumn = column;
    }

    public int getHierarchicalColumn() {
        return _hierarchicalColumn;
    }

    public void setDoubleClickEnabled(boolean enabled) {
        _doubleClickDisabled = !enabled;
    }

    public boolean isDoubleClickEnabled() {
        return !_doubleClickDisabled;
    }

    /** Called when a child component changed its size. */
    protected void childComponentResized() {
        resizeAndRepaint();
    }

    /** Gives each expanded row room for its child component. */
    private void updateRowHeights() {
        if (_children == null || getRowCount() == 0) {
            return;
        }
        int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            Component child = _children.get(actualRow(row));
            int height = child == null ? base : base + Math.max(1, child.getPreferredSize().height);
            if (getRowHeight(row) != height) {
                setRowHeight(row, height);
            }
        }
        revalidate();
        repaint();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (_children == null) {
            return;
        }
        int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            Component child = _children.get(actualRow(row));
            if (child != null) {
                java.awt.Rectangle r = getCellRect(row, 0, true);
                child.setBounds(0, r.y + base, getWidth(), Math.max(0, getRowHeight(row) - base));
            }
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        boolean rowsMoved = e == null || e.getType() != TableModelEvent.UPDATE || e.getLastRow() == Integer.MAX_VALUE
                || e.getFirstRow() == TableModelEvent.HEADER_ROW;
        if (rowsMoved && _children != null && !_children.isEmpty()) {
            // rows may now show other model rows: drop the child components
            for (Integer actual : new ArrayList<>(_children.keySet())) {
                collapseActualRow(actual);
            }
        }
        super.tableChanged(e);
        if (rowsMoved && getRowCount() > 0 && _children != null) {
            setRowHeight(getRowHeight());
        }
    }
}
