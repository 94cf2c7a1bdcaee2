// Stub replacing JIDE's commercial com.jidesoft.grid.AutoFilterTableHeader: a sortable table header whose
// auto-filterable columns (FilterableTableModel.isColumnAutoFilterable) get a filter sign; a click on it offers the
// column's values and filters the rows to the chosen ones with a MultipleValuesFilter.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class AutoFilterTableHeader extends SortableTable.SortableTableHeader {
    private static final int SIGN_WIDTH = 14;
    private boolean _autoFilterEnabled;
    private boolean _allowMultipleValues;
    private boolean _showFilterIcon;
    private boolean _useNativeHeaderRenderer;

    public AutoFilterTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
        setDefaultRenderer(new SortableTable.SortHeaderRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
                Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, column);
                if (_showFilterIcon && c instanceof JLabel && filterModel(column) != null) {
                    JLabel l = (JLabel) c;
                    boolean filtered = filterModel(column).getFilters(modelColumn(column)).length > 0;
                    l.setText(l.getText() + (filtered ? " \u25bc*" : " \u25bd"));
                }
                return c;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int view = columnAtPoint(e.getPoint());
                if (view >= 0 && onSign(e, view) && filterModel(view) != null) {
                    showValues(view, e);
                    e.consume();
                }
            }
        });
    }

    private int modelColumn(int viewColumn) {
        return getTable().convertColumnIndexToModel(viewColumn);
    }

    /** The FilterableTableModel under the table's model that auto-filters this column, or null. */
    private FilterableTableModel filterModel(int viewColumn) {
        if (!_autoFilterEnabled || getTable() == null || viewColumn < 0) {
            return null;
        }
        TableModel m = getTable().getModel();
        while (m instanceof TableModelWrapper) {
            if (m instanceof FilterableTableModel && ((FilterableTableModel) m).isColumnAutoFilterable(modelColumn(viewColumn))) {
                return (FilterableTableModel) m;
            }
            m = ((TableModelWrapper) m).getActualModel();
        }
        return null;
    }

    private boolean onSign(MouseEvent e, int view) {
        Rectangle r = getHeaderRect(view);
        return e.getX() >= r.x + r.width - SIGN_WIDTH;
    }

    @Override
    protected boolean isSortClick(MouseEvent e, int viewColumn) {
        return filterModel(viewColumn) == null || !onSign(e, viewColumn);
    }

    private void showValues(int view, MouseEvent e) {
        final FilterableTableModel model = filterModel(view);
        final int column = modelColumn(view);
        MultipleValuesFilter<?> current = null;
        for (com.jidesoft.filter.Filter f : model.getFilters(column)) {
            if (f instanceof MultipleValuesFilter) {
                current = (MultipleValuesFilter<?>) f;
            }
        }
        final List<Object> chosen = new ArrayList<>(current == null ? new ArrayList<>() : Arrays.asList(current.getValues()));
        JPopupMenu popup = new JPopupMenu();
        JMenuItem all = new JMenuItem(GridResource.getResourceBundle(null).getString("AutoFilter.all"));
        all.addActionListener(a -> {
            model.removeAllFilters(column);
            model.setFiltersApplied(true);
        });
        popup.add(all);
        for (final Object value : model.getPossibleValues(column, null)) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(value), chosen.contains(value));
            item.addActionListener(a -> {
                if (!_allowMultipleValues) {
                    chosen.clear();
                }
                if (chosen.contains(value)) {
                    chosen.remove(value);
                } else {
                    chosen.add(value);
                }
                model.removeAllFilters(column);
                if (!chosen.isEmpty()) {
                    model.addFilter(column, new MultipleValuesFilter<Object>(chosen.toArray()));
                }
                model.setFiltersApplied(true);
            });
            popup.add(item);
        }
        popup.show(this, e.getX(), e.getY());
    }

    public void setAutoFilterEnabled(boolean b) {
        _autoFilterEnabled = b;
        repaint();
    }

    public boolean isAutoFilterEnabled() {
        return _autoFilterEnabled;
    }

    public void setAllowMultipleValues(boolean b) {
        _allowMultipleValues = b;
    }

    public void setShowFilterIcon(boolean b) {
        _showFilterIcon = b;
        repaint();
    }

    /**
     * The flag is only stored and never read in this stub, unlike JIDE, where it makes the header
     * use the look and feel's own header renderer.
     */
    public void setUseNativeHeaderRenderer(boolean b) {
        _useNativeHeaderRenderer = b;
    }
}
