package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.jidesoft.grid.AbstractTableFilter;

import javax.swing.table.TableModel;

/**
 * ZenlaVio name column refreshable filter table model.
 * <p>
 */
public class FilterFactFinderTableModel extends RefilterableTableModel {

	public FilterFactFinderTableModel(TableModel model, final BlueJideTable table) {
		super(model, table);
		// Rows whose name cell is a ZenlaVio entry are hidden unless the table shows them. Null
		// cells always show, and any other cell type fails the cast.
		addFilter(nameColumn, new AbstractTableFilter() {
			public boolean isValueFiltered(Object value) {
				if (value == null) {
					return false;
				}
				else {
					BlueJideNameCell x = (BlueJideNameCell)value;
					boolean showFiltered = (!x.isZenlaVio() || table.isShowZenlaVio());
					return !showFiltered;
				}
			}
		});
		setFiltersApplied(true);
	}

}
