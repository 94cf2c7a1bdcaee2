/*
 * A checkbox table of SLA dashboards with Name and Web URL columns, plus a Publish to SCOM column
 * when the SCOM extension is loaded. That extension check is repeated in the constructor (filter
 * fields), in init (renderers and widths) and in the model's column count, so all three must
 * agree. Each renderer casts the cell value to SlaDashboardValueObject and fills in the label's
 * text, tooltip or icon.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.admin.collectors.CollectorValueObject;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectRenderer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.util.extension.ExtensionManager;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Table for displaying {@link SlaDashboardValueObject}s.
 */
public class SlaDashboardTable extends CheckBoxTable<SlaDashboardValueObject>
{
    public SlaDashboardTable() {
        if (ExtensionManager.isScomExtensionLoaded()) {
            FILTER_FIELDS = new int[]{NAME_COLUMN,WEB_URL_COLUMN,SCOM_COLUMN};
        } else {
            FILTER_FIELDS = new int[]{NAME_COLUMN,WEB_URL_COLUMN};
        }
    }

  //
  // Constants
  //
    private static Border CHANGE_BORDER = new MatteBorder(0, 0, 0, 3, ZenlaVioColors.DARK_BLUE);

    /**
     * Empty border to keep the columns consistent widths for all rows.
     */
    private static Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 3);

    
    private static final String PUBLISH_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/publish_32x24.png";
    /**
     * The icon is loaded once, when the class initializes, from a classpath resource path that
     * starts at the root.
     */
    private static final ImageIcon PUBLISH_ICON = new ImageIcon(SlaDashboardTable.class.getResource(PUBLISH_ICON_PATH));
    
    public static final int NAME_COLUMN    = 1;
    public static final int WEB_URL_COLUMN = 2;
    public static final int SCOM_COLUMN = 3;

    public static final String NAME_COL_LABEL    = "Name";
    public static final String WEB_URL_COL_LABEL = "Web URL";
    public static final String SCOM_COL_LABEL = "Publish to SCOM";


    /**
     * This is static yet assigned in the constructor, so it is null until a table is constructed,
     * and each construction overwrites it for every instance.
     */
    protected static int[] FILTER_FIELDS; 



    //
    // Superclass overrides
    //
    @Override
    public void init()
    {
        super.init();

        // Renderers are attached by header text, which must match the labels the model returns
        // from getColumnName.
        getColumn(NAME_COL_LABEL).setCellRenderer(new NameRenderer());
        getColumn(WEB_URL_COL_LABEL).setCellRenderer(new WebUrlRenderer());

        if (ExtensionManager.isScomExtensionLoaded()) {
            // The SCOM column exists only when the extension is loaded, so its lookup stays inside
            // this branch; getColumn would throw otherwise.
            getColumn(SCOM_COL_LABEL).setCellRenderer(new PublishToScomRenderer());

            BlueTableUtils.setColumnWidths(this, NAME_COL_LABEL, 100, 150, 300);
            BlueTableUtils.setColumnWidths(this, WEB_URL_COL_LABEL, 100, 300);
            BlueTableUtils.setColumnWidths(this, SCOM_COL_LABEL, 100, 100, 100);
        } else {
         // set preferred column widths
            BlueTableUtils.setColumnWidths(this, NAME_COL_LABEL, 100, 150, 300);
            // Without the SCOM column, the Web URL column gets 350 instead of 300 as its second
            // width value.
            BlueTableUtils.setColumnWidths(this, WEB_URL_COL_LABEL, 100, 350);
        }
    }

    @Override
    public int[] getFilterFields() {
        return FILTER_FIELDS;
    }

    //
    // Public Classes
    //
    /**
     * Table model for use with the {@link SlaDashboardTable}.
     */
    public static class SlaDashboardTableModel
            extends CheckBoxTableModel<CollectorValueObject>
    {
      //
      // Construction
      //
      public SlaDashboardTableModel(CheckBoxTable table,
                                    ValueObjectListModel model)
      {
        super(table, model);
      }


      //
      // Superclass overrides
      //
      @Override
      public String getColumnName(int column)
      {
        switch (column)
        {
          case NAME_COLUMN:
            return NAME_COL_LABEL;

          case WEB_URL_COLUMN:
            return WEB_URL_COL_LABEL;

            case SCOM_COLUMN:
                return SCOM_COL_LABEL;

          default:
            return super.getColumnName(column);
        }
      }

        @Override
        public int getColumnCount()
        {
            // Four columns with the extension (index 0 from the superclass, then Name, Web URL and
            // SCOM), three without it.
            if(ExtensionManager.isScomExtensionLoaded()) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * Base class for SLA Dashboard label renderers.
     */
    private abstract class SlaDashboardValueObjectRenderer extends ValueObjectRenderer
    {

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // The superclass component is returned unchanged; subclasses only supply updateLabel
            // to fill in the label.
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            return label;
        }


        @Override
        protected abstract void updateLabel(JLabel label, Object value);
    }


    /**
     * Renders the name of the dashboard
     */
    private class NameRenderer extends SlaDashboardValueObjectRenderer
    {
        @Override
        protected void updateLabel(JLabel label, Object value)
        {
            // The cell value is the whole row object, not a string; a null name is shown as an
            // empty label.
            SlaDashboardValueObject dashboardValueObject = (SlaDashboardValueObject)value;
            // set the name
            label.setText((dashboardValueObject.name != null) ? dashboardValueObject.name : "");

        }

    }
    /**
     * Renders the dashboard's web url
     */
    private class WebUrlRenderer extends SlaDashboardValueObjectRenderer
    {
        @Override
        protected void updateLabel(JLabel label, Object value)
        {
            // The URL is also the tooltip, so the full address can be read when the column is too
            // narrow to show it.
            label.setText(((SlaDashboardValueObject)value).webUrl);
            label.setToolTipText(((SlaDashboardValueObject)value).webUrl);
        }

    }

    /**
     * Renders whether the dashboard is published to SCOM
     */
    private static class PublishToScomRenderer extends ValueObjectRenderer {
        @Override
        protected void updateLabel(JLabel label, Object value) {
            // Published dashboards show only the icon and a tooltip. Others show "-" with no icon
            // and an empty tooltip. Both cases are centered.
            boolean publishToScom = ((SlaDashboardValueObject)value).publishToScom;
            label.setText(publishToScom ? "" : "-");
            label.setIcon(publishToScom ? PUBLISH_ICON : null);
            label.setToolTipText(publishToScom ? "Publish Dashboard to SCOM" : "");
            label.setHorizontalAlignment(JLabel.CENTER);
        }

    }
    
    



}
