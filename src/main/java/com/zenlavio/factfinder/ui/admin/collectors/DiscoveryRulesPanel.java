/*
 * Shows and edits the collector discovery settings: a local-subnet toggle, an automatic or manual
 * discovery mode, an on-demand discovery button, and a filterable table of address/port rules.
 * refreshUI reads the current configuration from ClientDiscoveryConfiguration, wraps each
 * PlaceDescriptor in a RuleRow and rebuilds the table rows from three cell components per rule.
 * Edits change discoveryConfiguration in place, and save() sends it to the server together with
 * lastDiscoveryConfiguration as the prior state; a failed save triggers a refresh. editingRow
 * marks the single row being edited, and while it is set the other rows' controls and the add
 * button are disabled. init must run before refreshUI, because the widgets that refreshUI touches
 * are created there.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.console.ClientDiscoveryConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.EditRemoveTableCell;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration.PlaceDescriptor;
import com.zenlavio.ms.server.discovery.DiscoveryValidator;
import com.zenlavio.util.BlueEventListener;
import com.jidesoft.grid.SortableTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The Discovery Rules admin panel.
 * 
 */
public class DiscoveryRulesPanel extends AbstractAdminPanel
{
    /**
     * Identifies this panel to the admin frame; the constructor passes it to the superclass
     * together with the COLLECTORS category.
     */
    public static final AdminAction ACTION = new AdminAction("discoveryRules", "Discovery Rules", "Collector Discovery Rules");
    
    /**
     * Width in pixels of the explanatory help text at the bottom of the panel; it is used both to
     * wrap the label and as its fixed layout width.
     */
    private static final int RULES_WIDTH = 570;

    /**
     * Holds one RuleRow per discovery place, in configuration order. buildRulesList replaces it on
     * every refreshUI, so RuleRow objects, which isEditingThisRow compares by identity, do not
     * survive a refresh.
     */
    private ArrayList<RuleRow> discoveryPlaces;
    /**
     * Working configuration. Saving a rule, deleting it or toggling its Active box changes this
     * object directly before save() sends it.
     */
    private DiscoveryConfiguration discoveryConfiguration;
    /**
     * Configuration as it was at the last refresh; save() passes it to the server as the previous
     * state alongside the edited one.
     */
    private DiscoveryConfiguration lastDiscoveryConfiguration;
    /**
     * Registered in init; it discards any edit in progress and refreshes whenever
     * ClientDiscoveryConfiguration reports a new configuration.
     */
    private BlueEventListener configChangeListener;
    
    private final BlueJideTable table;
    /**
     * Holds the actual cell components; the table displays it through the quick filter's display
     * model rather than directly.
     */
    private final DiscoveryRulesTableModel tableModel = new DiscoveryRulesTableModel();
    /**
     * Quick filter field that narrows the table by the Search Location column only.
     */
    private final BlueQuickTableFilterField qtff;
    
    /**
     * These indices must match the order in which DiscoveryRulesTableModel adds its columns: 0
     * Active, 1 Search Location, 2 Actions.
     */
    private static final int ACTIVE_COLUMN = 0;
    private static final int LOCATION_COLUMN = 1;
    private static final int ACTIONS_COLUMN = 2;
    /**
     * Column header names; init looks columns up by these names to set their widths, so they must
     * equal the names added in the model constructor.
     */
    private static final String ACTIVE = "Active";
    private static final String LOCATION = "Search Location";
    private static final String ACTIONS = "Actions";
	
	private static final String FeatureTitle = "Discovery Rules";
	/**
	 * Returned by getSubheading and shown under the panel title.
	 */
	private static final String FeatureSubheading = "Collector discovery settings (machines need to have port 7561 open for both TCP and UDP for inbound connections)";
	/**
	 * Returned by getHelpLink.
	 */
	private static final String FeatureHelpLink = "Collector Discovery";
	
	private JCheckBox subnetCheckbox;
	private JComboBox discoveryModeComboBox;
	private JButton discoverNowButton;
    private JScrollPane tableScrollPane;
    
    /** the row which is being edited or null if we're not in edit mode */
    private RuleRow editingRow = null;
    
    private JButton addNewButton;
    
	private JLabel errorMessage;   
    
    /**
     * A SwingRmiAdminAction whose own action does nothing; setting its enabled state also sets the
     * mode combo box and the Discover Now button to that state.
     */
    private SwingRmiAdminAction msDisconnectedListener;
    
    /**
     * Creates the table and its filter field here because both fields are final; all other widgets
     * are built later in init.
     */
    public DiscoveryRulesPanel(AdminFrame adminFrame) 
    {
        super(adminFrame, ACTION, AdminCategoryAction.COLLECTORS);
        
        // Every row has a fixed height of 60 pixels whatever its content, which leaves room for
        // the multi-line info panel and the edit fields.
        table = new BlueJideTable()
        {
            @Override
            public int getRowHeight()
            {
                return 60;
            }
        };
        
        // The filter is built over tableModel and searches column 1 only, so typing in it matches
        // rule labels, addresses and ports but not the other columns.
        qtff = table.createFilterField(tableModel, new int[] { LOCATION_COLUMN });
    }
    
    @Override
	public AdminPanel init()
	{
        // Builds the whole panel: the settings strip, the toolbar with the filter and Add button,
        // the rules table, an error label and the help text. It also registers the configuration
        // and visibility listeners.
        super.init();
        
        JPanel settingsPanel = new ColoredPanel(Color.WHITE);
		settingsPanel.setLayout(new MigLayout("fillx, ins 0"));
		
		subnetCheckbox = new JCheckBox();
		subnetCheckbox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The box is still unselected at this point, so this sets the "Enable" tooltip; refreshUI
		// sets the box and its tooltip from the configuration.
		subnetCheckbox.setToolTipText(subnetCheckbox.isSelected() ? "Disable Discovery for the local subnet" : "Enable Discovery for the local subnet");
		subnetCheckbox.setAction(new SwingRmiAdminAction("")
		{

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The flag is copied into the working configuration only when it differs. save()
                // runs either way, sending the whole working configuration to the server.
                if (discoveryConfiguration.isDiscoverLocalSubnet() != subnetCheckbox.isSelected())
                {
                    discoveryConfiguration.setDiscoverLocalSubnet(subnetCheckbox.isSelected());
                }
                
                save();
            }
		
		});
		// Label for the local-subnet checkbox; the 15-second interval is stated in the text only.
		JLabel label = new JLabel("<html><b>Local Subnet of FactFinder Management Server</b><br>Local subnet is queried every 15 seconds for new Collectors");
		settingsPanel.add(subnetCheckbox);
		settingsPanel.add(label, "gapleft 2");
		
		// Index 0 means automatic discovery and index 1 manual; the listener and refreshUI rely
		// only on this index mapping.
		String[] modeNames = { "<html>Automatic Discovery (every 15s)", "Manual Discovery" };
		discoveryModeComboBox = new JComboBox(modeNames);
		// refreshUI calls setSelectedIndex, which also fires this listener. The comparison below
		// stops that from starting a save, because the selection then already matches the
		// configuration.
		discoveryModeComboBox.addActionListener(new ActionListener()
		{

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (discoveryConfiguration.isAutomaticDiscoveryEnabled() != (discoveryModeComboBox.getSelectedIndex() == 0))
                {
                    // Copies the working configuration and changes only the automatic flag. The
                    // server receives the current working configuration as the old state and the
                    // copy as the new one.
                    final DiscoveryConfiguration newConfig = new DiscoveryConfiguration(discoveryConfiguration);
                    newConfig.setAutomaticDiscoveryEnabled(discoveryModeComboBox.getSelectedIndex() == 0);
                    new SwingRmiCall("Saving Discovery Configuration")
                    {
                        @Override
                        public void call() throws Exception
                        {
                            ConsoleMain.getServerConnection().changeDiscoveryConfiguration(discoveryConfiguration, newConfig);
                        }

                        @Override
                        public void handleException(Exception e)
                        {
                            super.handleException(e);
                        }
                        
                    }.start();
                }
            }
		
		});
		settingsPanel.add(discoveryModeComboBox, "width 190px!, gapleft 30");
		// Asks the server to run discovery at once on a background RMI call. refreshUI shows this
		// button only in manual mode (combo index 1).
		discoverNowButton = new JButton(new SwingRmiAdminAction("Discover Now")
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
                new SwingRmiCall("Discovering Collectors")
                {
                    @Override
                    public void call() throws Exception
                    {
                        ConsoleMain.getServerConnection().discoverCollectorsNow();
                    }                    
                }.start();
            }
		});
		settingsPanel.add(discoverNowButton, "gapleft 5");
        getContentPane().add(settingsPanel, "gapbottom 10");

        // The table shows the filter's display model; rows added to or removed from tableModel
        // reach the table through it.
        table.setModel(qtff.getDisplayTableModel());
        // Active and Actions keep fixed widths of 65 and 100 pixels, while Search Location takes
        // the remaining width.
        table.getColumn(ACTIVE).setMinWidth(65);
        table.getColumn(ACTIVE).setMaxWidth(65);
        table.getColumn(LOCATION).setPreferredWidth(150);
        table.getColumn(ACTIONS).setMinWidth(100);
        table.getColumn(ACTIONS).setMaxWidth(100);
        table.setInteractiveColumns(new int[] { ACTIVE_COLUMN, LOCATION_COLUMN, ACTIONS_COLUMN });
        
        ((SortableTableModel)table.getModel()).setColumnSortable(ACTIONS_COLUMN, false);
                       
        // Runs on the Swing thread. Any edit in progress is thrown away and the user is told, then
        // the panel rebuilds from the new configuration.
        configChangeListener = new BlueEventListener()
        {
            @Override
            public void eventHappened(Object data)
            {
                BlueSwingUtilities.checkSwingThread();
                if (isEditMode())
                {
                    Globals.Log.warn("Discarding edited discovery config in favor of new config from MS");
                    JOptionPane.showMessageDialog(DiscoveryRulesPanel.this, "<html><p>Another user has changed the Discovery Configuration.  Your edits have been discarded.",
                                                  "Lost Edits", JOptionPane.ERROR_MESSAGE);
                }
                // Edit mode has to be cleared before refreshUI, because refreshUI creates new
                // RuleRow objects and the old editing row would no longer match any of them.
                setEditingRow(null);
                refreshUI();
            }
        };
        
        ClientDiscoveryConfiguration.addListener(configChangeListener);
        
        // Starts a new, unsaved rule. Its RuleRow has no original, so it exists only in the table
        // until Save Rule adds it to the configuration.
        addNewButton = new JButton(new SwingRmiAdminAction("Add New Rule")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Vector row = new Vector();
                final RuleRow newRuleRow = new RuleRow();
                // Edit mode is set before the cells are built, so createActionsCell chooses
                // Save/Cancel and the info panel renders edit fields for this row.
                setEditingRow(newRuleRow);
                
                // active checkbox
                RuleActivePanel jcbNewRule = new RuleActivePanel(newRuleRow);
                row.add(jcbNewRule);
                
                // label, address, port info panel
                RuleInfoPanel infoPanel = new RuleInfoPanel(newRuleRow);
                row.add(infoPanel);
                
                // add actions cell
                EditRemoveTableCell cell = createActionsCell(newRuleRow, infoPanel);
                cell.noTooltips();
                row.add(cell);
                
                // The rebuild clears tableModel and refills it from the configuration. It runs
                // before addRow, so the new unsaved row is appended after it and survives; because
                // edit mode is now set, the rebuilt rows have their edit controls and the Add
                // button disabled.
                refreshUI();
                
                tableModel.addRow(row);
                                
                BlueSwingUtilities.reallyReallyInvalidate(DiscoveryRulesPanel.this);
                // Deferred until after the pending layout, so the scroll bar's maximum already
                // includes the new row and scrolling to it brings the new row into view.
                SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						if(tableScrollPane.getVerticalScrollBar() != null){
							tableScrollPane.getVerticalScrollBar().setValue(tableScrollPane.getVerticalScrollBar().getMaximum());
						}
					}
                });
			}
			
		});
        
        JPanel toolbarPanel = new ColoredPanel(Color.WHITE);
        toolbarPanel.setLayout(new MigLayout("ins 0, fillx"));
        // add quick filter field
        toolbarPanel.add(qtff);
        // The row-count label takes the spare width, which pushes the Add button to the right
        // edge.
        toolbarPanel.add(table.getRowCountLabel(), "pushx");
        // add new rule button
        toolbarPanel.add(addNewButton);
        getContentPane().add(toolbarPanel, "growx, gapbottom 5");
        
        // No horizontal scroll bar; the columns are sized to fit the panel width.
        tableScrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        getContentPane().add(tableScrollPane, "grow, push");
        
        // The initial text is never seen: the label becomes visible only through setErrorMessage,
        // which sets the text first. Save Rule and Cancel hide it again.
        errorMessage = new JLabel("TEST");
        errorMessage.setForeground(ZenlaVioColors.STATUS_RED);
        errorMessage.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ZenlaVioColors.STATUS_RED, 1),
                BorderFactory.createEmptyBorder(2,2,2,2)));
        errorMessage.setVisible(false);
        getContentPane().add(errorMessage, "aligny top");
        
        getContentPane().add(
                new VariableHeightHtmlLabel(
                        "<html>FactFinder only discovers Collectors that match the Discovery Rules listed. " +
                        "Valid rule addresses include the following:" +
                        "<ul>" +
                        "<li>a single TCP/IP address</li>" +
                        "<li>a fully-qualified hostname (e.g., server123.example.com)</li>" +
                        "<li>a TCP/IP address with a field wildcard (e.g., 192.168.1.*)</li>" +
                        "<li>a network described in CIDR notation (e.g., 192.168.1.0/24)</li>" +
                        "<li>an IP address range (e.g., 192.168.1.100-254)</li>" +
                        "</ul> " +
                        "Accept the default port of 7561 unless the Collectors are configured to listen " +
                        "to a different port for discovery. Uncheck the Active column to deactivate " +
                        "a rule without deleting it.</html>", RULES_WIDTH), 
                     "w " + RULES_WIDTH + "!");
        
        // clear the edit mode whenever the panel is shown on the screen
        addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent e)
            {
                // Reacts only to a change in showing state, and only once the panel is actually
                // showing. Any edit in progress is dropped and the panel is reloaded from the
                // current configuration.
                if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0L
                        && isShowing())
                {
                    setEditingRow(null);
                    refreshUI();
                }
            }
        });
        
        // The mode combo box and the Discover Now button follow this action's enabled state rather
        // than being managed by their own actions.
        msDisconnectedListener = new SwingRmiAdminAction("fake for callback") 
            {
                @Override
                public void actionPerformed(ActionEvent event) {}
                
                @Override
                public void setEnabled(boolean isEnabled)
                {
                    super.setEnabled(isEnabled);
                    
                    discoveryModeComboBox.setEnabled(isEnabled);
                    discoverNowButton.setEnabled(isEnabled);
                }
            };
        
        return this;
	}
    
    /* (non-Javadoc)
     * @see com.zenlavio.factfinder.ui.admin.AbstractAdminPanel#getSubheading()
     */
    @Override
    public String getSubheading()
    {
        return FeatureSubheading;
    }
    
    /* (non-Javadoc)
     * @see com.zenlavio.factfinder.ui.admin.AbstractAdminPanel#getHelpLink()
     */
    @Override
    public String getHelpLink()
    {
        return FeatureHelpLink;
    }

    /* (non-Javadoc)
     * @see com.zenlavio.factfinder.ui.admin.AdminPanel#refreshUI()
     */
    @Override
    public void refreshUI()
    {
        // Does nothing while hidden; the hierarchy listener calls this again when the panel
        // becomes visible, so a hidden panel is refreshed on showing.
        if (!isShowing())
        {
            return;
        }
        
        BlueSwingUtilities.reallyReallyInvalidate(addNewButton);
        
        // Fetches the configuration twice, once as the working copy that edits change and once as
        // the baseline that save() sends as the previous state.
        discoveryConfiguration = ClientDiscoveryConfiguration.getCurrentCopy();
        lastDiscoveryConfiguration = ClientDiscoveryConfiguration.getCurrentCopy();
        
        subnetCheckbox.setSelected(discoveryConfiguration.isDiscoverLocalSubnet());
        subnetCheckbox.setToolTipText(subnetCheckbox.isSelected() ? "Disable Discovery for the local subnet" : "Enable Discovery for the local subnet");
        
        boolean connectedAsAdmin = SwingRmiAdminAction.isConnectedAsAdmin();
        
        discoveryModeComboBox.setEnabled(connectedAsAdmin);
        // Setting the index fires the combo box listener, which saves only when the selection
        // differs from the configuration it has just been set from.
        discoveryModeComboBox.setSelectedIndex(discoveryConfiguration.isAutomaticDiscoveryEnabled() ? 0 : 1);
        
        discoverNowButton.setEnabled(connectedAsAdmin);
        // Discover Now is shown only in manual mode, since automatic mode already runs discovery
        // on its own.
        discoverNowButton.setVisible(discoveryModeComboBox.getSelectedIndex() != 0);
        
        // The rule list must be rebuilt before the table, because buildRulesListPanel reads
        // discoveryPlaces.
        buildRulesList();
        buildRulesListPanel();
    }
    
    /** 
     * Call after the rules list is rebuilt to update the UI.  This method handles switching to 
     * the AWT thread if needed and invalidating the UI so it is updated.
     */
    private void buildRulesListPanel()
    {
        // Rebuilds every table row from discoveryPlaces, keeping the same RuleRow objects. This is
        // why Edit Rule can call it directly and the chosen row still matches editingRow.
        BlueSwingUtilities.invokeNowOrLater(new Runnable()
        {
            @Override
            public void run()
            {
                // New rules can be added only when no row is being edited and the console is
                // connected as admin.
                addNewButton.setEnabled(!isEditMode() && SwingRmiAdminAction.isConnectedAsAdmin());
                
                // Removes rows from the last index down, so each removal leaves the indices still
                // to be removed unchanged.
                for (int i = tableModel.getRowCount() - 1; i >= 0; i--)
                {
                    tableModel.removeRow(i);
                }
                
                // add rule rows
                for (RuleRow rule:discoveryPlaces)
                {
                    // Each rebuild creates fresh cell components for every rule; the actions cell
                    // and the checkbox read edit mode when they are created, so their enabled
                    // state reflects the current editingRow.
                    Vector row = new Vector();
                    
                    // active checkbox
                    RuleActivePanel jcbNewRule = new RuleActivePanel(rule);
                    
                    row.add(jcbNewRule);
                    
                    // label, address, port info
                    RuleInfoPanel infoPanel = new RuleInfoPanel(rule);
                    row.add(infoPanel);
                    
                    // add actions cell
                    EditRemoveTableCell cell = createActionsCell(rule, infoPanel);
                    cell.noTooltips();
                    row.add(cell);

                    tableModel.addRow(row);
               }
                
                BlueSwingUtilities.reallyReallyInvalidate(DiscoveryRulesPanel.this);
            }
        });
    }
    
    /**
     * Shows the red error box under the table. It stays visible until a successful Save Rule or a
     * Cancel hides it.
     */
    public void setErrorMessage(String message)
    {
        errorMessage.setText(message);
        errorMessage.setVisible(true);
    }
    
    /** 
     * Creates the edit/delete or save/cancel buttons for the rule panel.
     * 
     * @param rule  The rule the buttons act on.
     * @param panel The info panel of the rule.
     * @return  The cell with the button(s).
     */
    protected EditRemoveTableCell createActionsCell(final RuleRow rule, final RuleInfoPanel panel)
    {
        // A row in edit mode gets Save Rule and Cancel; every other row gets Edit Rule and a
        // delete button labelled X.
        SwingRmiAdminAction editButton;
        AbstractAction removeButton;
        
        // Compares by identity, so only the exact RuleRow object stored in editingRow gets the
        // Save/Cancel buttons.
        if (isEditingThisRow(rule))
        {
            editButton = new SwingRmiAdminAction("Save Rule")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {                    
                    // validate the address
                    try
                    {
                        // Validates the address the user typed into ruleNew. A failure shows the
                        // parser's message and returns while the row stays in edit mode, so the
                        // user can correct it.
                        DiscoveryValidator.validateAndNormalize(rule.ruleNew);
                    }
                    catch (IOException ex)
                    {
                        setErrorMessage("<html><strong>Failed to Parse Address or Resolve Host Name:</strong><br />" + 
                                        ex.getMessage() + "<br />Please enter a valid TCP/IP address, range, " +
                                        "CIDR network or hostname");
                        return;
                    }
                    catch (NumberFormatException ex)
                    {
                        setErrorMessage("<html><strong>Failed to Parse Address or Resolve Host Name:</strong><br />" +
                                        ex.getMessage() + "<br />Please enter a valid TCP/IP address, range, " + 
                                        "CIDR network or hostname");
                        return;            
                    }
                                      
                    // Edit mode is cleared first; the duplicate branch below sets it back when the
                    // save is refused.
                    setEditingRow(null);
                    
                    // The old rule is removed before the duplicate check. For example, saving an
                    // existing rule with only its label changed is not reported as a duplicate of
                    // itself.
                    if (rule.ruleOriginal != null)
                    {
                        // existing rule, remove the old value
                        discoveryConfiguration.getDiscoveryPlaces().remove(rule.ruleOriginal);
                    }
                    
                    // Uses the list's equality test; the error text describes a duplicate as a
                    // rule with the same address and port.
                    if (discoveryConfiguration.getDiscoveryPlaces().contains(rule.ruleNew))
                    {                        
                        setErrorMessage("<html><strong>This rule appears to be a DUPLICATE</strong><br />" +
                                        "A rule with the same address and port already exists");
                        // Puts the removed original back so the working configuration is
                        // unchanged, and returns the row to edit mode with the error shown.
                        if (rule.ruleOriginal != null)
                        {
                            discoveryConfiguration.getDiscoveryPlaces().add(rule.ruleOriginal);
                        }
                        setEditingRow(rule);
                        return;
                    }
                    
                    // The edited descriptor replaces the original in the working configuration and
                    // becomes the row's original.
                    discoveryConfiguration.getDiscoveryPlaces().add(rule.ruleNew);
                    rule.ruleOriginal = rule.ruleNew;
                    errorMessage.setVisible(false);
                    // Stops the table's cell editor before saving; the table is rebuilt later with
                    // read-only cells.
                    table.removeEditor();
                    save();
                }
            };
            
            removeButton = new AbstractAction("Cancel")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Throws the edits away by leaving edit mode and rebuilding from the
                    // configuration. An unsaved new rule has no original and is not in the
                    // configuration, so the rebuild drops its row.
                    setEditingRow(null);
                    
                    if (rule.ruleOriginal != null)
                    {
                        // discard the user's changes by resetting the new rule 
                        // values to the original values
                        rule.ruleNew = new PlaceDescriptor(rule.ruleOriginal.getAddresses(),
                                                           rule.ruleOriginal.getName(),
                                                           rule.ruleOriginal.getPort(),
                                                           rule.ruleOriginal.isEnabled());
                    }
                    
                    errorMessage.setVisible(false);
                    table.removeEditor();
                    refreshUI();
                }
            };
        }
        else
        {
            editButton = new SwingRmiAdminAction("Edit Rule")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Enters edit mode for this row and rebuilds only the table, keeping the
                    // current RuleRow objects so this row matches editingRow.
                    setEditingRow(rule);
                    buildRulesListPanel();
                }
            };
            
            removeButton = new AbstractAction("X")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Asks for confirmation. Index 0 is "Delete Rule"; choosing Cancel (1) or
                    // closing the dialog (-1) leaves the configuration unchanged.
                    String buttonLabels[] = { "Delete Rule", "Cancel" };
                    // confirm that the user actually wants to delete a discovery rule
                    int selected = JOptionPane.showOptionDialog(DiscoveryRulesPanel.this, 
                                                                "Delete rule \"" + rule.ruleOriginal.getName() + "\"?",
                                                                "Confirm Delete",
                                                                JOptionPane.YES_NO_OPTION, 
                                                                JOptionPane.QUESTION_MESSAGE,
                                                                null, 
                                                                buttonLabels, 
                                                                buttonLabels[1]);
                    // check if Delete was selected
                    if (selected == 0)
                    {
                        // Removes the saved descriptor from the working configuration and sends it
                        // to the server; if the call fails, the refresh brings the rule back.
                        discoveryConfiguration.getDiscoveryPlaces().remove(rule.ruleOriginal);
                        save();
                    }
                }
            };
            
            // if the user isn't connected as admin, disable the edit and remove buttons
            boolean connectedAsAdmin = SwingRmiAdminAction.isConnectedAsAdmin();
            // While any row is being edited, all other rows' Edit and X buttons and the
            // local-subnet checkbox are disabled; all of them also need an admin connection. The
            // checkbox is set here only when at least one rule row is built.
            editButton.setEnabled(!isEditMode() && connectedAsAdmin);
            removeButton.setEnabled(!isEditMode() && connectedAsAdmin);
            subnetCheckbox.setEnabled(!isEditMode() && connectedAsAdmin);
        }
        
        // The same cell type holds either button pair; the table is passed in so the cell can
        // attach to it.
        return new EditRemoveTableCell(table, editButton, removeButton);
    }
    
    /**
     * Returns true if we're showing in Edit mode.
     */
    public boolean isEditMode()
    {
        // At most one row is in edit mode at a time, because only one RuleRow reference is kept.
        return editingRow != null;
    }
    
    /**
     * Returns true if this row is in edit mode.
     */
    private boolean isEditingThisRow(RuleRow row)
    {
        return (editingRow == row);
    }
    
    /**
     * Sends the baseline and the working configuration on a background RMI call. If the call
     * throws, the default handling runs and then refreshUI reloads the configuration, which undoes
     * local changes such as a deleted rule.
     */
    private void save()
    {
        new SwingRmiCall("Saving Discovery Configuration")
        {
            @Override
            public void call() throws Exception
            {
                ConsoleMain.getServerConnection().changeDiscoveryConfiguration(lastDiscoveryConfiguration, discoveryConfiguration);
            }

            @Override
            public void handleException(Exception e)
            {
                super.handleException(e);
                // refresh the UI so that any deleted rules are restored
                refreshUI();
            }
            
        }.start();
    }
    
    /**
     * Builds the rule list for display.
     */
    private void buildRulesList()
    {
        // build the list of rules
        discoveryPlaces = new ArrayList<RuleRow>();
        
        // Each RuleRow keeps a direct reference to the configuration's own descriptor as its
        // original. Toggling or removing it therefore acts on the working configuration itself.
        for (PlaceDescriptor place:discoveryConfiguration.getDiscoveryPlaces())
        {
            discoveryPlaces.add(new RuleRow(place));
        }
    }
    
    /**
     * Sets the row which is being edited.  Set it to null if no
     * rules are being edited.
     * 
     * @param editingRule The row which is being edited.
     */
    public void setEditingRow(RuleRow editingRule)
    {
        // Only records the row. Callers rebuild the table themselves, because the buttons and
        // fields read edit mode only when they are created.
        this.editingRow = editingRule;
    }
    
    /** All the relevant info for an existing or a new discovery rule. */
    private static class RuleRow
    {
        /** The original existing rule in the discovery configuration or null if this is a new rule*/ 
        DiscoveryConfiguration.PlaceDescriptor ruleOriginal;
        /** The new rule which is being edited or created */
        DiscoveryConfiguration.PlaceDescriptor ruleNew;
        
        /** Constructor for existing rules */
        RuleRow(PlaceDescriptor place)
        {
            // The same descriptor object held in discoveryConfiguration's list, so removing it
            // from that list and calling setEnabled on it act on the working configuration.
            this.ruleOriginal = place;
            // A separate descriptor with the same values; the edit fields write into this one, so
            // the original stays unchanged until Save Rule.
            this.ruleNew = new PlaceDescriptor(ruleOriginal.getAddresses(), 
                                               ruleOriginal.getName(), 
                                               ruleOriginal.getPort(),
                                               ruleOriginal.isEnabled());
        }
        
        /** Constructor for new rules */
        public RuleRow()
        {
            // A null original marks a rule that is not yet in the configuration. Cancel, the
            // Active checkbox and the tooltip check this case.
            this.ruleOriginal = null;
            // A new rule starts with an empty name and address, the default discovery port (the
            // port named in the subheading), and discovery enabled.
            this.ruleNew = new PlaceDescriptor("", "", DiscoveryConfiguration.DefaultPort, true);
        }
    }
    
    /** Table model with the active, location and actions columns. */
    public static class DiscoveryRulesTableModel extends DefaultTableModel
    {
        /**
         * Adds the three columns in the order fixed by the column index constants.
         */
        public DiscoveryRulesTableModel()
        {
            addColumn(ACTIVE);
            addColumn(LOCATION);
            addColumn(ACTIONS);
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Maps each column index to the component class its cells hold, which tells the table
            // what kind of cell each column contains; any other index reports JLabel.
            switch (columnIndex)
            {
                case ACTIVE_COLUMN:
                    return RuleActivePanel.class;
                    
                case LOCATION_COLUMN:
                    return RuleInfoPanel.class;
                    
                case ACTIONS_COLUMN:
                    return EditRemoveTableCell.class;
                    
                default:
                    return JLabel.class;
            }
        }    
        
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // All three columns report themselves editable, so every embedded component (checkbox,
            // fields, buttons) is editable in the table; any other column index is not.
            return column == ACTIVE_COLUMN || column == LOCATION_COLUMN || column == ACTIONS_COLUMN;
        }
    }
    
    private final class RuleActivePanel extends JPanel implements Comparable<RuleActivePanel>
    {
        private final JCheckBox checkbox;

        /**
         * Create new checkbox for the rule
         */
        public RuleActivePanel(final RuleRow ruleRow)
        {
            // Starts from the edit copy's enabled flag, which for a saved rule holds the same
            // value as the original.
            checkbox = new JCheckBox("", ruleRow.ruleNew.isEnabled());
            checkbox.setAction(new SwingRmiAdminAction("")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // A new rule only records the flag in its edit copy. For a saved rule the
                    // configuration's own descriptor is changed too, and it is saved at once
                    // unless the row is being edited, where Save Rule sends it later.
                    boolean checked = checkbox.isSelected();
                    // save the value in the new rule so we'll remember what the setting was after we save
                    ruleRow.ruleNew.setEnabled(checked);
                    
                    if (ruleRow.ruleOriginal != null)
                    {
                        ruleRow.ruleOriginal.setEnabled(checked);
                        
                        if (!isEditingThisRow(ruleRow))
                        {
                            save();
                        }
                    }
                }
            });
            checkbox.setToolTipText(checkbox.isSelected() ? "Disable Discovery for this location" : "Enable Discovery for this location");
            checkbox.setHorizontalAlignment(JCheckBox.CENTER);
            checkbox.setBorder(BorderFactory.createEmptyBorder());
            checkbox.setOpaque(false);
            // Enabled for the row being edited, or for any row when nothing is being edited; an
            // admin connection is needed in both cases.
            checkbox.setEnabled((isEditingThisRow(ruleRow) || !isEditMode()) && SwingRmiAdminAction.isConnectedAsAdmin());
            setLayout(new MigLayout("insets 0, align center"));
            add(checkbox, "wrap");
            setOpaque(false);
        }

        @Override
        public int compareTo(RuleActivePanel jccOther)
        {
            // Orders by checkbox state with unchecked before checked, since Boolean orders false
            // below true.
            Boolean active1 = new Boolean(checkbox.isSelected());
            Boolean active2 = new Boolean(jccOther.checkbox.isSelected());
            return active1.compareTo(active2);
        }
    }
    
    /** Label, IP address and port cell display */
    private class RuleInfoPanel extends JPanel implements BlueJideNameCell
    {
        /**
         * The rule this cell shows; all reads and edits go through it, never through the table
         * model.
         */
        private final RuleRow ruleRow;
        
        public RuleInfoPanel(RuleRow ruleRow)
        {
            this.ruleRow = ruleRow;
            setLayout(new MigLayout("insets 2"));
            setOpaque(false);
        }
        
        @Override
        public JComponent renderCell()
        {
            // Rebuilt from scratch on every call. Saved rows show the original's label (bold, only
            // if non-empty), addresses and port; the row being edited shows fields that write into
            // ruleNew.
            removeAll();
            
            if (!isEditingThisRow(ruleRow))
            {
                if (ruleRow.ruleOriginal.getName() != null && ruleRow.ruleOriginal.getName().length() > 0)
                {
                    JLabel name = new JLabel(ruleRow.ruleOriginal.getName());
                    name.setFont(name.getFont().deriveFont(Font.BOLD));
                    add(name, "wrap");
                }
                
                add(new JLabel(ruleRow.ruleOriginal.getAddresses()), "wrap");
                add(new JLabel("Port " + ruleRow.ruleOriginal.getPort()));
            }
            else
            {
                // edit mode
                
                add(new JLabel("Label:"));
                HintedTextField name = new HintedTextField("Enter a label for this rule (optional)", 0);
                // The existing label is filled in only when non-empty, so an empty label shows the
                // hint instead.
                if (!ruleRow.ruleNew.getName().isEmpty())
                {
                    name.setText(ruleRow.ruleNew.getName());
                }
                // Every insert, remove or change in the label field copies the whole text into
                // ruleNew, so ruleNew always matches what is on screen.
                name.getDocument().addDocumentListener(new DocumentListener()
                {
                    @Override
                    public void changedUpdate(DocumentEvent e)
                    {
                        updateNewName(ruleRow);
                    }
                    @Override
                    public void insertUpdate(DocumentEvent e)
                    {
                        updateNewName(ruleRow);
                    }
                    @Override
                    public void removeUpdate(DocumentEvent e)
                    {
                        updateNewName(ruleRow);
                    }
                    
                    private void updateNewName(RuleRow ruleRow)
                    {
                        ruleRow.ruleNew.setName(name.getText());
                    }
                    
                });
                
                add(name, "width 264!, span 3, wrap");
                
                add(new JLabel("Address:"));
                HintedTextField address = new HintedTextField("TCP/IP address, range, CIDR network or hostname", 0);
                if (!ruleRow.ruleNew.getAddresses().isEmpty())
                {
                    address.setText(ruleRow.ruleNew.getAddresses());
                }
                // Copies the address text into ruleNew on every change; it is validated only when
                // Save Rule is pressed.
                address.getDocument().addDocumentListener(new DocumentListener()
                {
                    @Override
                    public void changedUpdate(DocumentEvent e)
                    {
                        updateNewAddress(ruleRow);
                        
                    }
                    @Override
                    public void insertUpdate(DocumentEvent e)
                    {
                        updateNewAddress(ruleRow);
                    }
                    @Override
                    public void removeUpdate(DocumentEvent e)
                    {
                        updateNewAddress(ruleRow);                        
                    }
                    
                    private void updateNewAddress(RuleRow ruleRow)
                    {
                        ruleRow.ruleNew.setAddresses(address.getText());
                    }
                });
                add(address, "width 180!");
                
                add(new JLabel("Port:"));
                // Starts with ruleNew's port, which is the default discovery port for a new rule.
                final JTextField port = new JTextField(Integer.toString(ruleRow.ruleNew.getPort()));
                port.getDocument().addDocumentListener(new DocumentListener()
                {
                    @Override
                    public void changedUpdate(DocumentEvent e)
                    {
                        updateNewPort(ruleRow);
                    }
                    @Override
                    public void insertUpdate(DocumentEvent e)
                    {
                        updateNewPort(ruleRow);
                    }
                    @Override
                    public void removeUpdate(DocumentEvent e)
                    {
                        updateNewPort(ruleRow);
                    }
                    
                    private void updateNewPort(RuleRow ruleRow) 
                    {
                        // An empty field is skipped and leaves the previous port in ruleNew, so
                        // the user can clear the field before typing a new number.
                        if (!port.getText().equals(""))
                        {
                            try
                            {
                                // parse the port
                                int newPort = Integer.parseInt(port.getText());
                                
                                // Only 1 through 65535 are accepted. For example, typing "70000"
                                // or "abc" makes the field revert to the port last stored in
                                // ruleNew, such as 7561.
                                if (newPort < 1 || newPort > 65535)
                                {                        
                                    // the port is out of range
                                    resetPortValue(ruleRow);
                                }
                                else
                                {
                                    // the port is okay, save it
                                    ruleRow.ruleNew.setPort(newPort);
                                }
                            }
                            catch (NumberFormatException ex)
                            {
                                resetPortValue(ruleRow);
                            }
                        }
                    }
                    
                    /** Resets the value of the port to the value it was before */
                    private void resetPortValue(final RuleRow ruleRow)
                    {
                        // the text field can't be changed from inside its own document listener
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Writes back the last valid port stored in ruleNew.
                                port.setText(Integer.toString(ruleRow.ruleNew.getPort()));
                            }                            
                        });
                    }
                });
                add(port, "width 50!");
            }
            
            return this;
        }
        
        @Override
        public JToolTip createToolTip(JComponent component)
        {
            // Every tooltip for this cell is a RuleToolTip built from the same rule.
            return new RuleToolTip(component, ruleRow);
        }

        @Override
        public Collection<String> getSearchStrings()
        {
            // Returns the label, addresses and port from the edit copy as text.
            ArrayList<String> searchStrings = new ArrayList<String>();
            searchStrings.add(ruleRow.ruleNew.getName());
            searchStrings.add(ruleRow.ruleNew.getAddresses());
            searchStrings.add(Integer.toString(ruleRow.ruleNew.getPort()));
            return searchStrings;
        }

        @Override
        public boolean isZenlaVio()
        {
            return false;
        }

        @Override
        public int getIdentifier()
        {
            // Identity hash of this panel object; each rebuild creates new panels, so the value is
            // not kept across refreshes.
            return System.identityHashCode(this);
        }
        
        @Override
        public String toString()
        {
            // Unnamed rules return a fixed run of "z" characters, which compares after most
            // lowercase names. Named rules return the lowercased label followed by the address and
            // port.
            return (ruleRow.ruleNew.getName().isEmpty() ? "zzzzzzzzzzzz" : 
                        ruleRow.ruleNew.getName().toLowerCase() + ruleRow.ruleNew.getAddresses() + ruleRow.ruleNew.getPort());
        }
    }
    
    private static class RuleToolTip extends AFancyTip
    {
        /**
         * The tooltip always has this fixed size of 350 by 100 pixels, whatever its content.
         */
        private static final int TIP_WIDTH = 350;
        private static final int TIP_HEIGHT = 100;
        
        protected RuleToolTip(JComponent component, RuleRow ruleRow)
        {
            super(component);
            
            tipPanel.setLayout(new MigLayout("insets 2"));
            tipPanel.setOpaque(false);
            
            // The tooltip shows the saved values from ruleOriginal, or ruleNew for an unsaved rule.
            PlaceDescriptor place = ruleRow.ruleOriginal != null ? ruleRow.ruleOriginal : ruleRow.ruleNew;
            // The label line appears only for a non-empty name; the address and port lines are
            // always shown.
            if (place.getName() != null && place.getName().length() > 0)
            {
                JLabel name = new JLabel(place.getName());
                name.setFont(name.getFont().deriveFont(Font.BOLD));
                tipPanel.add(name, "wrap");
            }
            
            tipPanel.add(new JLabel(place.getAddresses()), "wrap");
            tipPanel.add(new JLabel("Port " + place.getPort()));
        }
        
        /* (non-Javadoc)
         * @see com.zenlavio.factfinder.ui.map.fancytips.AFancyTip#getPreferredSize()
         */
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(TIP_WIDTH, TIP_HEIGHT);
        }
    }
}
