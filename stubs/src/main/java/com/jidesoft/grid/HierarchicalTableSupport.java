// Stub replacing JIDE's commercial com.jidesoft.grid.HierarchicalTableSupport: the row expansion calls of a HierarchicalTable.
package com.jidesoft.grid;

public interface HierarchicalTableSupport {
    boolean isExpanded(int row);

    void expandRow(int row);

    void collapseRow(int row);

    void toggleRow(int row);

    boolean isActualRowExpanded(int actualRow);

    void refreshRow(int actualRow);

    void collapseAllRows();

    void expandAllRows();

    void setActualRowHeight(int actualRow, int height);

    int getHierarchicalColumnViewIndex();

    void setHierarchicalColumn(int column);

    int getHierarchicalColumn();

    void setComponentFactory(HierarchicalTableComponentFactory factory);
}
