/*
 * Shows an admin tab with an SMTP server panel and a filterable table of the email alert actions
 * from AlertConfigSupport. The tab observes that support object and also listens for becoming
 * visible, and both paths call refreshUI. refreshUI does nothing while the tab is hidden;
 * otherwise it rebuilds the whole content pane from the current configuration. Each row carries
 * Edit and remove buttons: Edit opens AlertEmailAddDialog prefilled with the row's values, and
 * remove deletes the action by name and saves the changed configuration.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.fulldetails.EditRemoveTableCell;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class AlertEmailTab extends AbstractAdminPanel implements Observer
{
  //--------------------------------------------------------------------------
  // Statics
  //--------------------------------------------------------------------------
  
  public static final AdminAction ACTION = new AdminAction("alertsEmail", "Email", "Configure Alert Email");
  
  /**
   * Column indices used for model lookups, filter columns and interactive columns. They must match
   * the order of addColumn calls in the model constructor, whose header names are also used by
   * getColumn to set widths.
   */
  private static final int DEFAULT_COLUMN = 0;
  private static final int ACTION_NAME_COLUMN = 1;
  private static final int ADDRESS_COLUMN = 2;
  private static final int EDIT_REMOVE_COLUMN = 3;
  
  private final static String DEFAULT = "Default";
  private final static String ACTION_NAME = "Label";
  private final static String ADDRESS = "Email Address";
  /**
   * The edit and remove column has a blank header.
   */
  private static final String EDIT_REMOVE = "";
  
  private static class AlertEmailTabTableModel extends DefaultTableModel
  {
    public AlertEmailTabTableModel()
    {
      addColumn(DEFAULT);
      addColumn(ACTION_NAME);
      addColumn(ADDRESS);
      addColumn(EDIT_REMOVE);
    }
    
    @Override
    public Class<?> getColumnClass(int column)
    {
      // The button column reports EditRemoveTableCell, and every other column reports
      // BlueLabelPanel.
      switch (column)
      {
        case EDIT_REMOVE_COLUMN: return EditRemoveTableCell.class;
        default: return BlueLabelPanel.class;
      }
    }
    
    @Override
    public boolean isCellEditable(int row, int col)
    {     
      // Only the button column is editable, so clicks on Edit or X reach their actions while the
      // other cells stay read-only.
      if(col == EDIT_REMOVE_COLUMN) return true;
      return false;
    }
  }
  
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  private final AlertConfigSupport alertConfigSupport;
  /**
   * Rebuilt on each refresh.
   */
  private AlertEmailServerConfigPanel serverConfigPanel;
  private BlueJideTable table;
  /**
   * Kept across refreshes so the search text typed by the user can be carried into the next filter
   * field.
   */
  private BlueQuickTableFilterField qtff;
  
  /**
   * Create a new AlertEmailTab.
   * 
   */
  public AlertEmailTab(final AdminFrame frame, final AlertConfigSupport alertConfigSupport)
  {
    super(frame, ACTION, AdminCategoryAction.ALERTS);
    this.alertConfigSupport = alertConfigSupport;
  }
  
  //--------------------------------------------------------------------------
  // Panel methods
  //--------------------------------------------------------------------------
  @Override
  public AbstractAdminPanel init()
  {
    super.init();
    
    // Any change reported by the support object reaches update and rebuilds the tab.
    alertConfigSupport.addObserver(this);
    
    getContentPane().setLayout(new MigLayout("fill", "", "[][][][grow]"));
    // Refresh whenever we become visible
    addHierarchyListener(new HierarchyListener()
    {
      @Override
      public void hierarchyChanged(HierarchyEvent e)
      {
        // Hierarchy events fire for many reasons. The SHOWING_CHANGED bit together with isShowing
        // limits the refresh to the moment the tab becomes visible, so hiding the tab does not
        // rebuild it.
        if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 && isShowing()) refreshUI();
      }
    });
    return this;
  }
  
  @Override
  public String getSubheading()
  {
    // This tab has no subheading.
    return null;
  }
  
  //--------------------------------------------------------------------------
  // Observer methods
  //--------------------------------------------------------------------------
  
  /**
   * Reload everything if we see a change
   */
  @Override
  public void update(Observable o, Object arg)
  {
    // The argument is ignored, and each notification rebuilds everything.
    refreshUI();
  }
  
  /**
   * Refresh the UI to match the current state of AlertConfigSupport
   */
  @Override
  public void refreshUI()
  {
    // While hidden, updates are skipped. The hierarchy listener rebuilds the tab once it is shown
    // again, so nothing is lost.
    if (!isShowing()) return;
    // Overall configuration
    getContentPane().removeAll();
    // A new server panel is created on every refresh, so it shows the current configuration rather
    // than one read earlier.
    serverConfigPanel = new AlertEmailServerConfigPanel(alertConfigSupport);
    serverConfigPanel.setBorder(BlueSwingUtilities.createTitledBorder("SMTP Server Configuration"));
    getContentPane().add(serverConfigPanel, "grow, wrap");
    
    // Email addresses
    JPanel emailAddressPanel = new ColoredPanel(Color.WHITE); 
    emailAddressPanel.setLayout(new MigLayout("fill", "", "[][grow]"));
    emailAddressPanel.setBorder(BlueSwingUtilities.createTitledBorder("Email Address Configuration"));
    JButton addButton = new JButton(new SwingRmiAdminAction("Add New Address")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        new AlertEmailAddDialog(alertConfigSupport).packAndShow(AlertEmailTab.this);
      }
    });
    
    // Create empty table
    table = new BlueJideTable();
    table.setRowResizable(true);
    table.setVariousRowHeights(true);
    table.setRowAutoResizes(true);
    
    // Create model
    AlertEmailTabTableModel baseModel = new AlertEmailTabTableModel();
    
    // Fill it up
    for (Map.Entry<String, AlertAction> entry: alertConfigSupport.getActionNameToAction())
    {
      final AlertAction action = entry.getValue();
      // Only actions whose type is "Email" get a row; other action types stored in the same map
      // are skipped.
      if("Email".equals(action.type))
      {
        // Gather data
        final String originalActionName = entry.getKey();
        // For email actions the address is held in the action's config object.
        final String originalAddress = (String) action.config;
        final boolean isDefault = action.isDefault;
        
        Vector<Object> row = new Vector<Object>(); 
        row.add(new CheckMarkPanel(isDefault));
        row.add(new BlueLabelPanel(originalActionName));
        row.add(new BlueLabelPanel(originalAddress));
        // The Edit and remove handlers capture this row's name, address and default flag as they
        // were at refresh time.
        SwingRmiAdminAction editAction = new SwingRmiAdminAction("Edit")
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            new AlertEmailAddDialog(alertConfigSupport, originalActionName, originalAddress, isDefault).packAndShow(AlertEmailTab.this);
          }
        };
        SwingRmiAdminAction removeAction = new SwingRmiAdminAction("X")
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Removes the action by its name from the mutable configuration, then saves that
            // configuration through the support object.
            AlertConfiguration alertConfig = alertConfigSupport.getMutableConfiguration();
            alertConfig.removeAlertAction(originalActionName);
            alertConfigSupport.save(alertConfig);
          }
        };
        row.add(new EditRemoveTableCell(table, editAction, removeAction));
        baseModel.addRow(row);
      }
    }
    table.setRowCountText();
    
    // Update filter field.  Maintain current search text
    String currentSearchText = qtff != null ? qtff.getSearchingText() : null;
    // A new filter field is bound to the new base model and searches only the label and address
    // columns. Search text from the previous field is copied across, so a filter such as "ops"
    // stays applied after a rebuild.
    qtff = table.createFilterField(baseModel, new int[] {ACTION_NAME_COLUMN, ADDRESS_COLUMN});
    if (currentSearchText != null) qtff.setSearchingText(currentSearchText);
    
    // And update the table
    FilterCheckboxTableModel model = new FilterCheckboxTableModel(qtff.getDisplayTableModel(), table);
    table.setModel(model);
    
    // Set column widths
    table.getColumn(DEFAULT).setPreferredWidth(70);
    table.getColumn(ACTION_NAME).setPreferredWidth(200);
    table.getColumn(ADDRESS).setPreferredWidth(300);
    table.getColumn(EDIT_REMOVE).setMinWidth(70);
    table.getColumn(EDIT_REMOVE).setMaxWidth(70);
    
    // Marks the button column as interactive so clicks go to its buttons, and turns off sorting
    // for that column.
    table.setInteractiveColumns(new int[] {EDIT_REMOVE_COLUMN});
    table.setColumnSortable(EDIT_REMOVE_COLUMN, false);
    
    emailAddressPanel.add(qtff, "split 2, flowx");
    emailAddressPanel.add(table.getRowCountLabel());
    emailAddressPanel.add(addButton, "gap left push, wrap");
    // With no horizontal scrollbar, the columns are fitted to the visible width.
    emailAddressPanel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "center, span, grow");
    getContentPane().add(emailAddressPanel, "grow");
  }
  
}
