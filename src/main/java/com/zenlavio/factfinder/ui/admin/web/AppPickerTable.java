/*
 * Configures the checkbox table used by the application picker. It is a two-column table whose
 * name column is drawn by DashboardAppCellRenderer and is the only field offered for filtering.
 * The nested model names column 1 and leaves every other column name to CheckBoxTableModel.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class AppPickerTable extends CheckBoxTable<SlaDashboardAppValueObject> {
    public static final String NAME_COL_LABEL = "Name";
    /**
     * Column index 0 is named by the CheckBoxTableModel base.
     */
    public static final int NAME_COLUMN = 1;
    static final int[] FILTER_FIELDS = {
            NAME_COLUMN
    };

    public AppPickerTable() {
        super();
        setMultiColumnSortable(false);
    }

    @Override
    public void init() {
        super.init();
        // The renderer is looked up by header label, so getColumnName must return NAME_COL_LABEL
        // for this column; JTable.getColumn throws IllegalArgumentException if no column has that
        // identifier.
        getColumn(NAME_COL_LABEL).setCellRenderer(new DashboardAppCellRenderer());

        // Passes 200 and 400 as the widths for the name column.
        BlueTableUtils.setColumnWidths(this, NAME_COL_LABEL, 200, 400);

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) {
                    return;
                }
            }

        });
    }

    @Override
    public int[] getFilterFields() {
        return FILTER_FIELDS;
    }

    // ----------------------------------------------------------------------
    // Internal content classes
    // ----------------------------------------------------------------------
    public static class AppPickerTableModel extends CheckBoxTableModel<SlaDashboardAppValueObject> {

        public AppPickerTableModel(CheckBoxTable<SlaDashboardAppValueObject> table,
                ValueObjectListModel<SlaDashboardAppValueObject> model) {
            super(table, model);
        }

        @Override
        public String getColumnName(int index) {
            switch (index) {
            case NAME_COLUMN:
                return NAME_COL_LABEL;

            default:
                break;
            }

            return super.getColumnName(index);
        }

        @Override
        public int getColumnCount() {
            // Fixed at two: index 0 from the base model, plus NAME_COLUMN.
            return 2;
        }

    }

}
