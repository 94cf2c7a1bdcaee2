/*
 * Refilterable model that takes the first column holding a Boolean in row 0 as the checkbox
 * column. While the table is in show-only-selected mode, rows unchecked there are hidden, and the
 * model refilters whenever that column is edited.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.jidesoft.grid.AbstractTableFilter;

import javax.swing.table.TableModel;

/**
 * Checkbox filter refreshable table model.
 * <p>
 */
public class FilterCheckboxTableModel extends RefilterableTableModel {

	private int checkboxColumn = -1;

	public FilterCheckboxTableModel(TableModel model, final BlueJideTable table) {
		super(model, table);
		// With no rows, or no Boolean in row 0, checkboxColumn stays -1 and no filter is
		// installed.
		for (int i=0; model.getRowCount() > 0 && i<getColumnCount(); i++) {
			if (model.getValueAt(0, i) instanceof Boolean) {
				checkboxColumn = i;
				break;
			}
		}
		if (checkboxColumn != -1) {
			addFilter(checkboxColumn, new AbstractTableFilter() {
				public boolean isValueFiltered(Object value) {
					if (table.isShowOnlySelected()) {
						return !(value != null && (Boolean)value);
					}
					else {
						return false;
					}
				}
			});
			setFiltersApplied(true);
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		super.setValueAt(aValue, rowIndex, columnIndex);
		if (columnIndex == checkboxColumn) {
			refilter();
		}
	}

}
