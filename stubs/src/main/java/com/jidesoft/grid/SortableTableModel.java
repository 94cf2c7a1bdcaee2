// Stub replacing JIDE's commercial com.jidesoft.grid.SortableTableModel: a wrapper showing the inner rows sorted by one
// or more columns (values compared by compare, which subclasses may override).
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableModel;

public class SortableTableModel extends DefaultTableModelWrapper implements ISortableTableModel {
    /** Decides what a click on a column header does. */
    public interface SortOrderHandler {
        void toggleSortOrder(int column, boolean extend);
    }

    private List<SortItem> _sortItems;
    private Set<Integer> _unsortable;
    private SortOrderHandler _sortOrderHandler;
    private final EventListenerList _sortListeners = new EventListenerList();

    public SortableTableModel(TableModel model) {
        super(model);
        _sortItems = new ArrayList<>();
        _unsortable = new HashSet<>();
    }

    @Override
    protected int[] buildIndexes() {
        if (_sortItems == null || _sortItems.isEmpty()) {
            return null;
        }
        Integer[] rows = new Integer[_model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        Arrays.sort(rows, rowComparator());
        return Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
    }

    /** Orders inner rows by the sorted columns. */
    protected Comparator<Integer> rowComparator() {
        final List<SortItem> items = new ArrayList<>(_sortItems);
        return (a, b) -> {
            for (SortItem item : items) {
                int c = compare(_model.getValueAt(a, item.getColumn()), _model.getValueAt(b, item.getColumn()), item.getColumn());
                if (c != 0) {
                    return item.isAscending() ? c : -c;
                }
            }
            return Integer.compare(a, b);
        };
    }

    /**
     * This stub compares by fixed rules: null sorts first, two Numbers by their double values, a
     * Comparable against a value of its own class by compareTo, and anything else by its text
     * ignoring case. JIDE's SortableTableModel instead gets a comparator for the column's class
     * from its ObjectComparatorManager.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected int compare(Object o1, Object o2, int column) {
        if (o1 == o2) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        } else if (o1 instanceof Number && o2 instanceof Number) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        } else if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            try {
                return ((Comparable) o1).compareTo(o2);
            } catch (RuntimeException e) {
                // falls back to the text
            }
        }
        return o1.toString().compareToIgnoreCase(o2.toString());
    }

    private SortItem find(int column) {
        for (SortItem item : _sortItems) {
            if (item.getColumn() == column) {
                return item;
            }
        }
        return null;
    }

    public void sortColumn(int column) {
        sortColumn(column, true, true);
    }

    /** Sorts by column; reset drops the other sorted columns first. */
    public void sortColumn(int column, boolean reset, boolean ascending) {
        if (column < 0 || column >= getColumnCount()) {
            return;
        }
        if (reset) {
            _sortItems.clear();
        } else {
            _sortItems.remove(find(column));
        }
        _sortItems.add(new SortItem(column, ascending));
        resort(column, ascending);
    }

    public void unsortColumn(int column) {
        if (_sortItems.remove(find(column))) {
            resort(column, true);
        }
    }

    public void reset() {
        _sortItems.clear();
        resort(-1, true);
    }

    public void reverseColumnSortOrder(int column) {
        SortItem item = find(column);
        if (item != null) {
            _sortItems.set(_sortItems.indexOf(item), new SortItem(column, !item.isAscending()));
            resort(column, !item.isAscending());
        }
    }

    /** A header click: unsorted, then ascending, then descending, then unsorted again (or what the handler decides). */
    public void toggleSortOrder(int column, boolean extend) {
        if (!isColumnSortable(column)) {
            return;
        }
        if (_sortOrderHandler != null) {
            _sortOrderHandler.toggleSortOrder(column, extend);
            return;
        }
        SortItem item = find(column);
        if (item == null) {
            sortColumn(column, !extend, true);
        } else if (item.isAscending()) {
            reverseColumnSortOrder(column);
        } else {
            unsortColumn(column);
        }
    }

    private void resort(int column, boolean ascending) {
        SortEvent event = new SortEvent(this, column, ascending);
        for (SortListener l : _sortListeners.getListeners(SortListener.class)) {
            l.sortChanging(event);
        }
        refresh();
        for (SortListener l : _sortListeners.getListeners(SortListener.class)) {
            l.sortChanged(event);
        }
    }

    public boolean isColumnSorted(int column) {
        return find(column) != null;
    }

    public boolean isColumnAscending(int column) {
        SortItem item = find(column);
        return item == null || item.isAscending();
    }

    public List<SortItem> getSortingColumns() {
        return new ArrayList<>(_sortItems);
    }

    public void setColumnSortable(int column, boolean sortable) {
        if (sortable) {
            _unsortable.remove(column);
        } else {
            _unsortable.add(column);
        }
    }

    public boolean isColumnSortable(int column) {
        return !_unsortable.contains(column);
    }

    public int getSortedRowAt(int actualRow) {
        return getVisualRowAt(actualRow);
    }

    public void setSortOrderHandler(SortOrderHandler handler) {
        _sortOrderHandler = handler;
    }

    public SortOrderHandler getSortOrderHandler() {
        return _sortOrderHandler;
    }

    public void addSortListener(SortListener l) {
        _sortListeners.add(SortListener.class, l);
    }

    public void removeSortListener(SortListener l) {
        _sortListeners.remove(SortListener.class, l);
    }
}
