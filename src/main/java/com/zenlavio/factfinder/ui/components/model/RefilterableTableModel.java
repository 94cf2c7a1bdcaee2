/*
 * Base for filterable models over a BlueJideTable; it finds the name column from row 0 and
 * provides refilter. Refilter reapplies the filters, collapses expandable rows when the row count
 * grew, cascades into a wrapped RefilterableTableModel, and then refreshes.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.jidesoft.grid.FilterableTableModel;

import javax.swing.table.TableModel;

/**
 * Filterable model that, when refiltered, also refilters a wrapped
 * RefilterableTableModel.
 * <p>
 */
abstract public class RefilterableTableModel extends FilterableTableModel {

	/**
	 * Stays 1 when the wrapped model is empty or row 0 holds no BlueJideNameCell.
	 */
	int nameColumn = 1;
	private final BlueJideTable table;

	public RefilterableTableModel(TableModel model, BlueJideTable table) {
		super(model);
		this.table = table;
		for (int i=0; model.getRowCount() > 0 && i<model.getColumnCount(); i++) {
			if (model.getValueAt(0, i) instanceof BlueJideNameCell) {
				nameColumn = i;
				break;
			}
		}
	}

	public int getNameColumn() {
		return nameColumn;
	}

	public void refilter() {
		int oldRowCount = getRowCount();
		filter(true);
		if (table.hasExpandableRows() && getRowCount() > oldRowCount) {
			table.collapseAllRows();
		}
		if (getActualModel() instanceof RefilterableTableModel) {
			((RefilterableTableModel)getActualModel()).refilter();
		}
		refresh();
	}

}
