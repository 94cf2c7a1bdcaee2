/*
 * Button that opens a JIDE TableColumnChooserDialog for the given table, shown either as a bare
 * icon or as a "Columns..." text button. Each click builds a new dialog titled from JIDE's grid
 * resource bundle in the table's locale. It passes on the hidden-column indices when they are
 * given and places the dialog relative to the table's scroll pane, or the table itself if there is
 * none.
 */
package com.zenlavio.factfinder.ui.components;

import com.jidesoft.grid.GridResource;
import com.jidesoft.grid.TableColumnChooserDialog;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

public class ColumnPickerButton extends JButton
{
    private static final String COLUMN_PICKER_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/column_picker_20x16.png";
    /**
     * Loaded once at class initialization; the absolute path is resolved from the classpath root.
     */
    public static final ImageIcon COLUMN_PICKER_ICON = new ImageIcon(SearchableTablePanel.class.getResource(COLUMN_PICKER_ICON_PATH));

    private final JTable table;

    public ColumnPickerButton(final JTable table, final int[] hiddenColumns, boolean asIcon)
    {
        this.table = table;
        // Icon mode removes the content fill, margin and icon-text gap and keeps a one-pixel empty
        // border on the bottom and right, so the button is sized almost exactly to the icon.
        if(asIcon)
        {
            setIcon(COLUMN_PICKER_ICON);
            setContentAreaFilled(false);
            setBorder(new EmptyBorder(0, 0, 1, 1));
            setMargin(new Insets(0, 0, 0, 0));
            setIconTextGap(0);
        }
        else
        {
            setText("Columns...");
        }
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Window window = JideSwingUtilities.getWindowForComponent(table);
                Frame frame = null;
                // The dialog needs a Frame owner; if the table sits in a Dialog or in no window,
                // the click does nothing.
                if(!(window instanceof Frame))
                {
                    return;
                }
                TableColumnChooserDialog chooserDialog = new TableColumnChooserDialog(
                    (Frame) window,
                    GridResource.getResourceBundle(table.getLocale()).getString("TableColumnChooser.dialogTitle"),
                    table);
                if(hiddenColumns != null)
                {
                    chooserDialog.setHiddenColumns(hiddenColumns);
                }
                chooserDialog.pack();
                Component scrollPane = JideSwingUtilities.getScrollPane(table);
                chooserDialog.setLocationRelativeTo(scrollPane == null ? table : scrollPane);
                chooserDialog.setVisible(true);
            }
        });
    }
}
