/*
 * Defines the two-column check-box table that lists dashboards, together with the model that names
 * its columns. Column 1 is titled Name and is drawn by DashboardNameRenderer from each row's value
 * object. The other column takes its name from CheckBoxTableModel.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AdminProperties;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectRenderer;

import javax.swing.JLabel;

public class DashboardsManagementTable extends CheckBoxTable<ManageDashboardsValueObject> implements AdminProperties {

	public static final int NAME_COLUMN_INDEX = 1;

	@Override
	public void init() {

		super.init();

		// The column is looked up by its header text, so this depends on getColumnName returning
		// "Name" for NAME_COLUMN_INDEX.
		getColumn("Name").setCellRenderer(new DashboardNameRenderer());

	}

	public static class DashboardsManagementTableModel extends CheckBoxTableModel<ManageDashboardsValueObject> {

		public DashboardsManagementTableModel(CheckBoxTable table, ValueObjectListModel<ManageDashboardsValueObject> listModel) {

			super(table, listModel);

		}

		@Override
		public int getColumnCount() {

			return 2;

		}

		@Override
		public String getColumnName(int col) {

			switch (col) {
			case NAME_COLUMN_INDEX:
				return "Name";

			default:
				return super.getColumnName(col);
			}

		}

	}

	private class DashboardNameRenderer extends ValueObjectRenderer {

		@Override
		protected void updateLabel(JLabel label, Object value) {

			// Cells in this column must hold ManageDashboardsValueObject instances; any other
			// value fails the cast.
			ManageDashboardsValueObject vo = (ManageDashboardsValueObject) value;

			label.setText(vo.name);

		}

	}
}
