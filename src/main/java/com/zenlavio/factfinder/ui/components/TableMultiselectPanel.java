/*
 * Shows an HTML line of "All", "None" and, when the table has traces, "Traces" links above a
 * table, and each link sets the checkbox column for many rows at once. Clicks are read from the
 * link's href through a hyperlink listener. Each visible row index is mapped to a row of the
 * underlying model behind any sorting or filtering wrapper, and values are written straight to
 * that underlying model. Rows whose checkbox cell is null count as disabled and are left
 * unchanged.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.CanHaveTraces;
import com.jidesoft.grid.TableModelWrapperUtils;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableModel;

/**
 * A simple Multi-select aid specifically for BlueTable implementations
 * 
 */
public class TableMultiselectPanel extends JPanel {
    
    private JEditorPane linkPanel;
    
    public TableMultiselectPanel(final BlueTable table) {
        // Both column indexes are read once here, so they are fixed for the panel's lifetime and
        // index the underlying model, not the view.
        final int checkboxColumn = table.getCheckboxColumn();
        final int nameColumn     = table.getNameColumn();
        boolean hasTraces = table.hasTraces();
        // The href values 'all', 'none' and 'traces' are what the listener compares against the
        // event description, so they must match those strings exactly.
        linkPanel = new JEditorPane("text/html", "<html>Select: <font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='all'>All</a></font>, <font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='none'>None</a></font>"+
                          (hasTraces ? ", <font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='traces'>Traces</a></font>" : ""));
        add(linkPanel);
        // A non-editable JEditorPane is required for hyperlink events to fire on clicks.
        linkPanel.setEditable(false);
        linkPanel.setOpaque(false);
        linkPanel.setBackground(ZenlaVioColors.TRANSPARENT);
        
        linkPanel.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent event) {
                TableModel tableModel       = table.getModel();
                // The table's model may be a wrapper for sorting or filtering; the underlying
                // model is the one whose cells are read and written below.
                TableModel actualTableModel = (TableModel) TableModelWrapperUtils.getActualTableModel(tableModel);
                if ((event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)) {
                    // Loops run over table.getRowCount(), the rows currently visible, so rows
                    // hidden by a filter keep their checkbox state.
                    if (event.getDescription().equals("all")) {
                        // Select All
                        for (int row = 0; row < table.getRowCount(); row++) {
                            // Skip any row where the checkbox is disabled (illustrated by checkbox being null)
                            if (actualTableModel.getValueAt(TableModelWrapperUtils.getActualRowAt(tableModel, row), checkboxColumn) != null) {
                                // Each visible row index is converted to its underlying model row
                                // before writing, because wrapper order differs from model order
                                // once the table is sorted or filtered.
                                actualTableModel.setValueAt(true, TableModelWrapperUtils.getActualRowAt(tableModel, row), checkboxColumn);                        
                            }
                        }
                    } else if (event.getDescription().equals("none")) {
                        // Select None
                        for (int row = table.getRowCount() - 1; row >= 0; row--) {
                            // Skip any row where the checkbox is disabled (illustrated by checkbox being null)
                            if (actualTableModel.getValueAt(TableModelWrapperUtils.getActualRowAt(tableModel, row), checkboxColumn) != null) {
                                actualTableModel.setValueAt(false, TableModelWrapperUtils.getActualRowAt(tableModel, row), checkboxColumn);
                            }
                        }
                    } else if (event.getDescription().equals("traces")) {
                        // Traces only ever checks rows and never unchecks any, so it adds to the
                        // current selection instead of replacing it.
                        for (int row = 0; row < table.getRowCount(); row++) {
                            int actualRow = TableModelWrapperUtils.getActualRowAt(tableModel, row); 
                            Object object = actualTableModel.getValueAt(actualRow, nameColumn);
                            // A row is checked only when its name cell is a CanHaveTraces
                            // reporting traces and its checkbox is not disabled; other rows keep
                            // their value.
                            if ((object instanceof CanHaveTraces) && (actualTableModel.getValueAt(actualRow, checkboxColumn) != null) && ((CanHaveTraces) object).hasTraces()) {
                                actualTableModel.setValueAt(true, actualRow, checkboxColumn);
                            }
                        }
                    }
                         
                } 
            }
        }); 
    }


}
