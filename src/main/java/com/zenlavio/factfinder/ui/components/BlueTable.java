/*
 * Collects the table operations that the filter field and other UI code use, combining JIDE's
 * hierarchical support with IJideTable and ITable. BlueJideTable implements it.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.jidesoft.grid.HierarchicalTableSupport;

import javax.swing.JCheckBox;
import javax.swing.table.TableModel;

/** All the required methods for a BlueJideTable. */
public interface BlueTable extends HierarchicalTableSupport, IJideTable, ITable {
	
	/**
	 * The filter field checks this after filtering and collapses all rows when the row count has
	 * grown.
	 */
	public boolean hasExpandableRows();

	public int getTotalRowCount();
	
	public int getNameColumn();

	public int getCheckboxColumn();

	public void setColumnSortable(int i, boolean sortable);

	public BlueQuickTableFilterField getQtff();
	
	public JCheckBox getShowFactFinderCheckBox();

	public JCheckBox getShowOnlySelectedCheckBox();

	public BlueQuickTableFilterField createFilterField(TableModel model, int[] column);

	public boolean hasTraces();

	public FullDetailsTableViewState getViewState();
	
	public void setDoubleClickEnabled(boolean value);
}
