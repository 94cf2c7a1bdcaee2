// Stub replacing JIDE's commercial com.jidesoft.grid.FilterableTableModel: a wrapper that hides the rows whose column
// values one of the column's filters rejects, while the filters are applied.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.table.TableModel;

public class FilterableTableModel extends DefaultTableModelWrapper implements IFilterableTableModel {
    private Map<Integer, List<Filter>> _filters;
    private boolean _applied;

    public FilterableTableModel(TableModel model) {
        super(model);
        _filters = new LinkedHashMap<>();
    }

    @Override
    protected int[] buildIndexes() {
        if (_filters == null || !_applied && !hasRowFilter()) {
            return null;
        }
        int n = _model.getRowCount();
        int[] rows = new int[n];
        int count = 0;
        for (int r = 0; r < n; r++) {
            if (!isRowFiltered(r)) {
                rows[count++] = r;
            }
        }
        return Arrays.copyOf(rows, count);
    }

    /** True while a subclass filters whole rows as well (see isRowFiltered). */
    protected boolean hasRowFilter() {
        return false;
    }

    /** True when the inner row is hidden. */
    protected boolean isRowFiltered(int actualRow) {
        if (!_applied) {
            return false;
        }
        for (Map.Entry<Integer, List<Filter>> e : _filters.entrySet()) {
            Object value = _model.getValueAt(actualRow, e.getKey());
            for (Filter f : e.getValue()) {
                if (f.isValueFiltered(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFilter(int column, Filter filter) {
        _filters.computeIfAbsent(column, c -> new ArrayList<>()).add(filter);
        fireFilterAdded(column, filter);
    }

    public void removeFilter(int column, Filter filter) {
        List<Filter> list = _filters.get(column);
        if (list != null && list.remove(filter)) {
            if (list.isEmpty()) {
                _filters.remove(column);
            }
            fireFilterRemoved(column, filter);
        }
    }

    public void removeAllFilters(int column) {
        List<Filter> list = _filters.remove(column);
        if (list != null) {
            for (Filter f : list) {
                fireFilterRemoved(column, f);
            }
        }
    }

    public Filter[] getFilters(int column) {
        List<Filter> list = _filters.get(column);
        return list == null ? new Filter[0] : list.toArray(new Filter[0]);
    }

    public void setFiltersApplied(boolean apply) {
        _applied = apply;
        refresh();
    }

    public boolean isFiltersApplied() {
        return _applied;
    }

    /** Runs the filters again; with notify the listeners hear of it. */
    public void filter(boolean notify) {
        if (notify) {
            refresh();
        } else {
            rebuild();
        }
    }

    public boolean isColumnAutoFilterable(int column) {
        return false;
    }

    /** The distinct values of the column in the inner model, sorted by the comparator when one is given. */
    public Object[] getPossibleValues(int column, Comparator comparator) {
        Set<Object> values = new LinkedHashSet<>();
        for (int r = 0; r < _model.getRowCount(); r++) {
            values.add(_model.getValueAt(r, column));
        }
        Object[] result = values.toArray();
        if (comparator != null) {
            Arrays.sort(result, comparator);
        }
        return result;
    }

    /**
     * This body is empty in this stub, so nothing is told of filter changes, whereas JIDE's model
     * passes the event on to its registered FilterableTableModelListeners.
     */
    public void fireFilterChanged(FilterableTableModelEvent e) {
    }

    public void fireFilterAdded(int column, Filter filter) {
        fireFilterChanged(new FilterableTableModelEvent(this, column, filter));
    }

    public void fireFilterRemoved(int column, Filter filter) {
        fireFilterChanged(new FilterableTableModelEvent(this, column, filter));
    }
}
