/*
 * A Swing checkbox table that lists the applications and tiers of one SLA dashboard, holding a
 * link to the dashboard table it was built for. The constructor turns off sorting, so rows keep
 * the order of the underlying list. init installs a custom renderer on the Name column and sets
 * its widths. The nested model reports two columns; only index 1 has its own label, and every
 * other index gets the superclass name. The dashboard id is stored here but is only set and read
 * by callers.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;

import java.util.UUID;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Table for displaying {@link SlaDashboardAppValueObject}s.
 */
public class SlaDashboardAppTable extends CheckBoxTable<SlaDashboardAppValueObject>
{
    //
    // Constants
    //
    private static Border CHANGE_BORDER = new MatteBorder(0, 0, 0, 3, ZenlaVioColors.DARK_BLUE);
    private static Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 3);
    public static final String NAME_COL_LABEL = "Name";
    public static final int NAME_COLUMN = 1;
    /**
     * Only the Name column is offered for filtering, which matches the single non-empty case in
     * SlaDashboardAppValueObject.getSearchStrings.
     */
    static final int[] FILTER_FIELDS = {NAME_COLUMN};


    //
    // Member variables
    //
    private UUID dashboardId = null;
    private SlaDashboardTable dashboardTable;



    //
    // Public Methods
    //
    public SlaDashboardAppTable(SlaDashboardTable dashboardTable)
    {
        this.dashboardTable = dashboardTable;

        // Both switches are cleared, so neither sorting path can reorder rows away from the list
        // model's order.
        setSortingEnabled(false);
        setSortable(false);
    }

    /**
     * @return  Table with {@link SlaDashboardValueObject}s (i.e. the
     *          dashboard table).
     */
    public SlaDashboardTable getDashboardTable()
    {
        return dashboardTable;
    }

    /**
     * @return  ID of the SLA Dashboard selected by the dashboard table.
     */
    public UUID getDashboardId()
    {
        return dashboardId;
    }

    public void setDashboardId(UUID dashboardId)
    {
        // Stays null until a caller sets it; nothing in this class reads it except the getter.
        this.dashboardId = dashboardId;
    }

    //
    // Superclass overrides
    //
    @Override
    public void init()
    {
        super.init();

        // The column is looked up by its header text, so this relies on the nested model naming
        // column 1 with NAME_COL_LABEL; JTable.getColumn throws IllegalArgumentException if no
        // column has that identifier. super.init() runs first so the columns exist before the
        // lookup.
        getColumn(NAME_COL_LABEL).setCellRenderer(new DashboardAppCellRenderer());

        // The two numbers are passed as-is to the shared width helper for the Name column.
        BlueTableUtils.setColumnWidths(this, NAME_COL_LABEL, 200, 400);
    }

    @Override
    public int[] getFilterFields() {
        return FILTER_FIELDS;
    }

    //
    // Public Classes
    //
    /**
     * Table model for use with the {@link SlaDashboardAppTable}.
     */
    public static class SlaDashboardAppTableModel
        extends CheckBoxTableModel<SlaDashboardAppValueObject>
    {
        //
        // Construction
        //

        public SlaDashboardAppTableModel(
            CheckBoxTable<SlaDashboardAppValueObject> table,
            ValueObjectListModel<SlaDashboardAppValueObject> model)
        {
            super(table, model);
        }

        //
        // Overrides
        //
        @Override
        public String getColumnName(int column)
        {
            // Only column 1 gets a label here; column 0 and any other index fall through to the
            // superclass.
            switch(column)
            {
                case NAME_COLUMN:
                    return NAME_COL_LABEL;
                default:
                    return super.getColumnName(column);
            }
        }

        @Override
        public int getColumnCount()
        {
            // Fixed at two, so the table shows index 0 from the superclass plus the Name column at
            // index 1.
            return 2;
        }
    }
}
