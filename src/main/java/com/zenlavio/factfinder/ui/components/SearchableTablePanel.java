package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.jidesoft.grid.DefaultTableModelWrapper;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Widget that manages a CheckboxTable and exposes the basic controls needed to search the table
 */
public class SearchableTablePanel extends ColoredPanel {
    
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------
    public  static final EmptyBorder            LABEL_BORDER = new EmptyBorder(5, 6, 5, 4);
    public  static final EmptyBorder            VALUE_BORDER = new EmptyBorder(5, 6, 5, 6);
    private        final JPanel                 filterPanel;
    private        final BlueQuickTableFilterField qtff;
    private        final JLabel                 rowCountLabel;
    private        final JLabel                 selectionLabel;
    private        final JLabel                 selectionCountLabel;
    private        final ColumnPickerButton     columnPickerButton;
    private        final CheckBoxTable          table;
    private        final TableModel             tableModel;
    private        final JScrollPane            tableScrollPane;
    private        final ActionPanel            actionPanel;
    private        final boolean                inActionPanel;
    private        final JPanel                 guidancePanel;
    
    //~ Constructors -----------------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates a SearchableTablePanel object.
     * @param  table  Table to manage
     * @param  model  Model that provides data to the table
     */
    public SearchableTablePanel(CheckBoxTable table, TableModel model) {
        // Shows the column picker, the actions panel and no guidance panel.
        this(table, model, true);
    }
    
    /**
     * Creates a SearchableTablePanel object.
     * @param  table             Table to manage
     * @param  model             Model that provides data to the table
     * @param  showColumnButton  Whether or not to include a column picker button
     */
    public SearchableTablePanel(CheckBoxTable table, TableModel model, boolean showColumnButton) {
        // Keeps the actions panel and adds the scroll pane directly, since there is no guidance
        // panel.
        this(table, model, showColumnButton, true, null);
    }

    /**
     * Creates a SearchableTablePanel object
     * @param table Table to manage
     * @param model Model that provides data to the table
     * @param showColumnButton Whether or not to include a column select button to set columns to initially display
     * @param inActionPanel Whether or not to include a panel that provides actions applicable to the table selection
     * @param guidancePanel Panel that wraps the table's scroll pane, or null to add the scroll pane directly
    */
    public SearchableTablePanel(CheckBoxTable table, TableModel model, boolean showColumnButton, boolean inActionPanel, JPanel guidancePanel) {
        super(Color.WHITE);
        
        this.table          = table;
        this.tableModel     = model;
        this.inActionPanel = inActionPanel;
        this.guidancePanel = guidancePanel;
        
        tableScrollPane     = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        actionPanel         = new ActionPanel();
        
        filterPanel         = new ColoredPanel(Color.WHITE);
        // The filter field wraps the original model. Its display model becomes the table's model
        // below.
        qtff                = new BlueQuickTableFilterField(model, table.getFilterFields());
        qtff.setTable(table);
        qtff.getButton().setToolTipText("Clear filter text");
        rowCountLabel       = new JLabel();
        selectionLabel      = new JLabel("Selected");
        selectionLabel.setVisible(false);
        selectionCountLabel = new JLabel();
        selectionCountLabel.setVisible(false);
        // Null when the button is hidden. init() checks for this before adding it.
        columnPickerButton  = showColumnButton ? new ColumnPickerButton(table, new int[] { 0 }, true) : null;
        
        // From here on the table shows the filtered display model. The tableModel field still
        // holds the unfiltered model passed in.
        table.setModel(qtff.getDisplayTableModel());
        // Turned off only after setModel, so the columns built for the display model survive later
        // structure-change events from the model.
        table.setAutoCreateColumnsFromModel(false);
        table.init();
    }
    
    /**
     * Builds the layout and adds listeners. Call it once after construction, because each call
     * adds another pair of listeners.
     */
    public void init() {
        setLayout(new MigLayout("ins 0, gapx 8, fill"));
        filterPanel.setLayout(new MigLayout("ins 0, gapx 0"));
        filterPanel.add(qtff);
        rowCountLabel.setForeground(ZenlaVioColors.GRAY);
        filterPanel.add(rowCountLabel, "gapleft 4, gapright 10");
        // The selection labels sit after the row count and stay hidden until at least one row is
        // selected.
        addHeadingLabel(selectionLabel, selectionCountLabel);
        if (columnPickerButton != null) {
            filterPanel.add(columnPickerButton, "pushx, right, bottom");
        }
        
        add(filterPanel, "growx, gapbottom 5, wrap");
        
        // Add the table's scroll pane, wrapped in the guidance panel if one was given
        //
        tableScrollPane.setViewportView(table);
        if (guidancePanel != null) {
            // The "component" constraint is handed to the guidance panel's own layout manager,
            // which must accept it.
            guidancePanel.add(tableScrollPane, "component");
            add(guidancePanel, "push, grow");
        } else {
            add(tableScrollPane, "push, grow");
        }
        if (inActionPanel) {
            JPanel panel = new ColoredPanel(Color.WHITE);
            panel.setLayout(new MigLayout("ins 0, flowy, gapy 6"));
            JLabel label = new JLabel("Actions");
            label.setFont(BlueFonts.THIN_HEADING_FONT);
            label.setForeground(ZenlaVioColors.DARK_BLUE);
            panel.add(label);
            panel.add(actionPanel);
            add(panel, "top, wrap");
        }
        
        // Setup listener to update the actions and the selection label when table selection changes
        //
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            
            /**
             * Event Occurs when the value of the list selection changes.
             * @param  e  the selection event
             */
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped, so actions and the count update
                // once per finished selection.
                if (!e.getValueIsAdjusting()) {
                    int[] selection = table.getSelectedRows();
                    getActionPanel().updateActions();
                    updateSelectionLabel(selection);
                }
            }
            
        });
        
        // Setup listener that automatically updates the row count whenever the table model changes
        //
        final DefaultTableModelWrapper tableModel = (DefaultTableModelWrapper) this.getTable().getModel();
        // The cast above needs the filter field's display model to be a DefaultTableModelWrapper.
        // The row count label stays empty until the first model event.
        tableModel.addTableModelListener(new TableModelListener() {
            
            /**
             * Receives notification of table changes.
             * @param  e  the table model event
             */
            @Override
            public void tableChanged(TableModelEvent e) {
                // This local model shadows the field and is the filtered one, so the count shows
                // the rows left after filtering.
                rowCountLabel.setText(BlueTableUtils.getRowCountText(tableModel));
            }
            
        });
        
    }
    
    /**
     * Sets the tooltip on both the filter field and its inner text field, so it appears over
     * either.
     */
    public void setFilterToolTipText(String tooltipText) {
        qtff.setToolTipText(tooltipText);
        qtff.getTextField().setToolTipText(tooltipText);
    }    
    
    /**
     * Labels are appended to the filter panel after whatever it already holds, so their position
     * depends on call order.
     */
    public void addHeadingLabel(JLabel headingLabel, JLabel valueLabel) {
        headingLabel.setOpaque(true);
        headingLabel.setBorder(LABEL_BORDER);
        headingLabel.setForeground(ZenlaVioColors.DARK_GRAY_60);
        headingLabel.setBackground(ZenlaVioColors.LIGHT_GRAY_F0);
        filterPanel.add(headingLabel, "gapleft 15");
        
        valueLabel.setOpaque(true);
        valueLabel.setBorder(VALUE_BORDER);
        valueLabel.setForeground(ZenlaVioColors.DARK_GRAY_60);
        valueLabel.setBackground(ZenlaVioColors.LIGHT_GRAY_F8);
        filterPanel.add(valueLabel);
    }
    
    /**
     * A null or empty selection hides both labels. Otherwise the count shows the number of
     * selected view rows.
     */
    protected void updateSelectionLabel(int[] selection) {
        boolean visible = (selection != null && selection.length != 0);
        selectionLabel.setVisible(visible);
        selectionCountLabel.setVisible(visible);
        if (visible) {
            selectionCountLabel.setText(String.valueOf(selection != null ? selection.length : 0));
        }
    }
    
    public ActionPanel getActionPanel() {
        return actionPanel;
    }
    
    public JScrollPane getTableScrollPane() {
        return tableScrollPane;
    }
    
    public CheckBoxTable getTable() {
        return table;
    }
    
    /**
     * Returns the model given to the constructor, not the filtered display model the table uses.
     */
    public TableModel getTableModel() {
        return tableModel;
    }
    
}
