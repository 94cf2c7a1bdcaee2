package com.zenlavio.factfinder.ui.components;

import com.jidesoft.grid.ISortableTableModel;

import java.awt.event.MouseEvent;

import javax.swing.table.TableCellRenderer;

/**
 * The JIDE table methods (of SortableTable, TreeTable and HierarchicalTable) and the editor
 * switching that code holding a BlueTable calls.
 */
public interface IJideTable {

	ISortableTableModel getSortableTableModel2();

	void setMultiColumnSortable(boolean multiColumnSortable);

	void sortColumn(int column, boolean reset, boolean ascending);

	void scrollRowToVisible(int row);

	void setDefaultCellRenderer(TableCellRenderer renderer);

	void setInteractiveColumns(int[] columns);

	void possiblySwitchCellEditors(MouseEvent e);
}
