/*
 * Shows the collectors in a checkbox table, one CollectorValueObject per row, with columns for IP
 * addresses, DNS name, operating system, collector version, status and Tx plugins. The column
 * index constants are shared with CollectorTableModel for headers and with CollectorValueObject
 * for searching and sorting, so all three must agree. init attaches one renderer per column by
 * header name, sets the column widths and hides the plugin column. Every renderer extends a common
 * base that greys out rows whose collector is not connected and leaves the cell text to each
 * subclass's updateLabel.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.admin.AdminProperties;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.jidesoft.grid.TableColumnChooser;

import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JTable;

public class CollectorTable extends CheckBoxTable implements AdminProperties
{
    /**
     * Model index 0 is left to the checkbox column supplied by the base model, so the data columns
     * start at 1.
     */
    public static final int IP_ADDRESS_COLUMN = 1;
    public static final int DNS_NAME_COLUMN = 2;
    public static final int OS_VERSION_COLUMN = 3;
    public static final int COLLECTOR_VERSION_COLUMN = 4;
    public static final int STATUS_COLUMN = 5;
    public static final int TX_PLUGIN_COLUMN = 6;

    /**
     * Lists the columns whose values take part in filtering. getFilterFields hands out this same
     * array.
     */
    protected static int FILTER_FIELDS[] = new int[] { IP_ADDRESS_COLUMN, DNS_NAME_COLUMN, OS_VERSION_COLUMN, COLLECTOR_VERSION_COLUMN, STATUS_COLUMN, TX_PLUGIN_COLUMN };

    /*
     * Methods
     */

    public CollectorTable()
    {
    }

    public void init()
    {
        super.init();

        // Columns are looked up by header text, which must match getColumnName in
        // CollectorTableModel exactly; JTable.getColumn throws IllegalArgumentException for an
        // unknown header.
        this.getColumn("IP Addresses").setCellRenderer(new CollectorIpAddrRenderer());
        this.getColumn("DNS Name").setCellRenderer(new DnsNameRenderer());
        this.getColumn("Operating System").setCellRenderer(new CollectorOSRenderer());
        this.getColumn("Collector Version").setCellRenderer(new CollectorVersionRenderer());
        this.getColumn("Status").setCellRenderer(new CollectorNotesRenderer());
        this.getColumn("Tx Plugins").setCellRenderer(new CollectorTxPluginRenderer());

        // Set the sizes of the ip address, dns name, OS, version, status, and plugin columns.
        BlueTableUtils.setColumnWidths(this, "IP Addresses",        100, 140, 400);
        BlueTableUtils.setColumnWidths(this, "DNS Name",            100, 140, 300);
        BlueTableUtils.setColumnWidths(this, "Operating System",    140, 200, 500);
        BlueTableUtils.setColumnWidths(this, "Collector Version",   90, 120, 200);
        BlueTableUtils.setColumnWidths(this, "Status",              100, 140, 300);
        BlueTableUtils.setColumnWidths(this, "Tx Plugins",          100, 140, 300);

        // The plugin column is hidden by default.
        TableColumnChooser.hideColumn(this, TX_PLUGIN_COLUMN);
    }

    /*
     * Filterable Stuff
     */
    public int[] getFilterFields()
    {
        return FILTER_FIELDS;
    }

    /*
     * Inner Classes
     */
    public static class CollectorTableModel extends CheckBoxTableModel<CollectorValueObject>
    {
        public CollectorTableModel(CheckBoxTable collectorTable, ValueObjectListModel selectionAwareList)
        {
            super(collectorTable, selectionAwareList);
        }

        /**
         * Maps the column constants to header text. Any other index, including the checkbox column
         * 0, falls through to the base model's name.
         */
        public String getColumnName(int modelIndex)
        {
            switch (modelIndex)
            {
            case COLLECTOR_VERSION_COLUMN:
                return "Collector Version";

            case OS_VERSION_COLUMN:
                return "Operating System";

            case DNS_NAME_COLUMN:
                return "DNS Name";

            case IP_ADDRESS_COLUMN:
                return "IP Addresses";

            case STATUS_COLUMN:
                return "Status";

            case TX_PLUGIN_COLUMN:
                return "Tx Plugins";

            default:
                return super.getColumnName(modelIndex);
            }
        }

        public int getColumnCount()
        {
            // Six data columns plus the checkbox column at index 0 give 7. Adding a column means
            // raising this count and adding a case above.
            return 7; // add one for the checkbox column
        }
    }

    /**
     * Base for every column renderer here. The cell value is the whole CollectorValueObject for
     * the row, not a single field, so each subclass casts it and picks out its own field.
     */
    private abstract class CollectorValueObjectRenderer extends ValueObjectRenderer
    {
        public Component getTableCellRendererComponent(JTable jTable, Object o, boolean isSelected, boolean hasFocus, int row, int column)
        {
            final JLabel label = (JLabel) super.getTableCellRendererComponent(jTable, o, isSelected, hasFocus, row, column);
            CollectorValueObject cvo = (CollectorValueObject) o;
            // The foreground is set after the superclass call returns, so for a disconnected
            // collector light grey replaces any colour chosen earlier in rendering.
            if (!cvo.connected)
                label.setForeground(ZenlaVioColors.LIGHT_GRAY_90);
            return label;
        }

        protected abstract void updateLabel(JLabel label, Object o);
    }

    private class CollectorIpAddrRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(final JLabel label, Object o)
        {
            // The label shows the raw comma-separated string; the tooltip lists the same addresses
            // one per line.
            label.setText(((CollectorValueObject) o).ipAddresses);
            String toolTipText = "";
            // If ipAddresses is null, split throws, and the catch sets the tooltip to the raw
            // value instead.
            try
            {
                String[] addressesArray = ((CollectorValueObject) o).ipAddresses.split(", ");
                Set<String> sortedAddresses = new TreeSet<String>();
                for (String addr : addressesArray)
                    sortedAddresses.add(addr);
                for (String addr : sortedAddresses)
                {
                    // The first address opens the HTML tag and each later one gets a line break
                    // before it. An empty source string splits into one empty entry, so the
                    // tooltip becomes just "<html>".
                    if (toolTipText.length() == 0)
                        toolTipText += "<html>";
                    else
                        toolTipText += "<br>";
                    toolTipText += addr;
                }
            }
            catch (Exception e)
            {
                // just use the original
                toolTipText = ((CollectorValueObject) o).ipAddresses;
            }
            label.setToolTipText(toolTipText);
        }
    }

    private class DnsNameRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(JLabel label, Object o)
        {
            CollectorValueObject collectorValueObject = (CollectorValueObject) o;
            // A null DNS name is shown as an empty cell instead of being passed to setText.
            label.setText(collectorValueObject.primaryDnsName != null ? collectorValueObject.primaryDnsName : "");
        }
    }

    private class CollectorOSRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(JLabel label, Object o)
        {
            label.setText(((CollectorValueObject) o).operatingSystem);
            label.setToolTipText(((CollectorValueObject) o).operatingSystem);
        }
    }

    private class CollectorVersionRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(JLabel label, Object o)
        {
            label.setText(((CollectorValueObject) o).collectorVersion);
        }
    }

    private class CollectorNotesRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(JLabel label, Object o)
        {
            String notes = ((CollectorValueObject) o).notes;
            label.setText(notes);
            // Only the exact "Active" status is bold and only "Updating..." is dark blue; every
            // other status uses the regular font in black.
            if (CollectorInformation.STATUS_ACTIVE.equals(notes))
                label.setFont(BlueFonts.LABEL_FONT_BOLD11);
            else
                label.setFont(BlueFonts.LABEL_FONT11);
            if (CollectorInformation.STATUS_CHANGING.equals(notes))
                label.setForeground(ZenlaVioColors.DARK_BLUE);
            else
                label.setForeground(ZenlaVioColors.BLACK);
        }
    }

    private class CollectorTxPluginRenderer extends CollectorValueObjectRenderer
    {
        protected void updateLabel(JLabel label, Object o)
        {
            label.setText(((CollectorValueObject) o).txPlugins);
        }
    }
}
