// Stub replacing JIDE's commercial com.jidesoft.grid.ISortableTableModel: a table model that shows its inner rows sorted by columns.
package com.jidesoft.grid;

import java.util.List;

public interface ISortableTableModel extends TableModelWrapper {
    /** One sorted column and its direction. */
    class SortItem {
        private final int column;
        private final boolean ascending;

        public SortItem(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        public int getColumn() {
            return column;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    void sortColumn(int column, boolean reset, boolean ascending);

    void unsortColumn(int column);

    void reverseColumnSortOrder(int column);

    void toggleSortOrder(int column, boolean extend);

    boolean isColumnSorted(int column);

    boolean isColumnAscending(int column);

    List<SortItem> getSortingColumns();

    void setColumnSortable(int column, boolean sortable);

    boolean isColumnSortable(int column);

    int getSortedRowAt(int actualRow);

    void addSortListener(SortListener l);

    void removeSortListener(SortListener l);
}
