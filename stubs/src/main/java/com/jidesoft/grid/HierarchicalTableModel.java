// Stub replacing JIDE's commercial com.jidesoft.grid.HierarchicalTableModel: a table model whose rows can show a child component.
package com.jidesoft.grid;

public interface HierarchicalTableModel {
    boolean hasChild(int row);

    boolean isExpandable(int row);

    boolean isHierarchical(int row);

    Object getChildValueAt(int row);
}
