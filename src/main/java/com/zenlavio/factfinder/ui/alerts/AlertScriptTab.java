/*
 * Admin panel that lists every alert action of type "Script" in a filterable table and offers Add,
 * Edit and remove controls. refreshUI rebuilds the whole content pane from alertConfigSupport's
 * current actions. It runs when the panel becomes visible through the hierarchy listener and when
 * the observed AlertConfigSupport notifies, and it does nothing while the panel is hidden. Add and
 * Edit open AlertScriptAddDialog; remove saves a configuration without that name. Each change
 * reaches the table through the update callback. init registers the observer, layout and listener,
 * so it must run before the panel is used.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.fulldetails.EditRemoveTableCell;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertConfiguration.ScriptConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class AlertScriptTab extends AbstractAdminPanel implements Observer
{
	public static final AdminAction ACTION = new AdminAction("alertsScript",
															 "Scripts",
															 "Configure Alert Scripts");
	private static final String AlertHelpTarget = "AlertsWritingScripts";
	/**
	 * Indices must match the addColumn order in AlertScriptTabTableModel and the order of values
	 * put into each row vector.
	 */
	private static final int DEFAULT_COLUMN = 0;
	private static final int ACTION_NAME_COLUMN = 1;
	private static final int COMMAND_COLUMN = 2;
	private static final int RESIDENT_COLUMN = 3;
	private static final int EDIT_REMOVE_COLUMN = 4;
	/**
	 * Headers double as keys for table.getColumn; the edit/remove column has an empty header.
	 */
	private static final String DEFAULT = "Default";
	private static final String ACTION_NAME = "Label";
	private static final String COMMAND = "Command";
	private static final String RESIDENT = "Resident";
	private static final String EDIT_REMOVE = ""; // no label
	private final AlertConfigSupport alertConfigSupport;
	private BlueJideTable table;
	/**
	 * Kept across rebuilds only so the user's search text can be moved to the replacement filter
	 * field.
	 */
	private BlueQuickTableFilterField qtff;
	
	public AlertScriptTab(final AdminFrame parent, final AlertConfigSupport alertConfigSupport)
	{
		super(parent, ACTION, AdminCategoryAction.ALERTS);
		this.alertConfigSupport = alertConfigSupport;
	}

	@Override
	public AdminPanel init()
	{
		super.init();
		this.alertConfigSupport.addObserver(this);
		this.getContentPane().setLayout(new MigLayout("fill", "", "[][][][grow]"));
		this.addHierarchyListener(new HierarchyListener()
		{
			@Override
			public void hierarchyChanged(final HierarchyEvent e)
			{
				// Rebuilds only when the showing state changes and the panel is now visible;
				// becoming hidden does nothing.
				if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 && AlertScriptTab.this.isShowing())
				{
					refreshUI();
				}
			}
		});
		return this;
	}
	
	/**
	 * Return null, as Scripting has no text to show at the top of its Panel
	 */
	@Override
	public String getSubheading()
	{
		return null;
	}
	
	/**
	 * We're an Observer of AlertConfigSupport. When any Alert Panel tells it that 
	 * the AlertConfiguration has changed, update this panel's UI.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		this.refreshUI();
	}

	/* (non-Javadoc)
	 * @see com.zenlavio.factfinder.ui.admin.AdminPanel#refreshUI()
	 */
	@Override
	public void refreshUI()
	{
		// Skipping while hidden loses nothing, because the hierarchy listener rebuilds on the next
		// show.
		if(!isShowing())		
			return;
		
		// Each refresh discards and recreates the table, model, filter field and buttons instead
		// of updating rows in place.
		getContentPane().removeAll();

		JButton addScriptButton = new JButton(new SwingRmiAdminAction("Add New Script")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				new AlertScriptAddDialog(alertConfigSupport).packAndShow(AlertScriptTab.this);
			}
		});
		this.table = new BlueJideTable();
		this.table.setRowResizable(true);
		this.table.setVariousRowHeights(true);
		this.table.setRowAutoResizes(true);

		final AlertScriptTabTableModel model = new AlertScriptTabTableModel();
		for(final Map.Entry<String, AlertAction> entry: this.alertConfigSupport.getActionNameToAction())
		{
			final AlertAction aa = entry.getValue();
			// Actions of any other type are left out of this table.
			if("Script".equals(aa.type))
			{
				// These final locals are captured by the row's Edit and X actions, so each row's
				// buttons act on that row's own entry.
				final String originalActionName = entry.getKey();
				// The cast relies on every "Script" action carrying a ScriptConfiguration.
				final ScriptConfiguration config = (ScriptConfiguration)aa.config;
				final boolean isDefault = aa.isDefault;
				final boolean sendClear = aa.sendClear;
				// Values are added in column order: default, label, command, resident, then
				// edit/remove.
				Vector<Object> vector = new Vector<Object>();
				vector.add(new CheckMarkPanel(isDefault));
				vector.add(new BlueLabelPanel(originalActionName));
				vector.add(new BlueLabelPanel(config.commandLine));
				vector.add(new CheckMarkPanel(config.resident));
				SwingRmiAdminAction edit= new SwingRmiAdminAction("Edit")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						new AlertScriptAddDialog(alertConfigSupport,
							originalActionName, config, isDefault, sendClear)
							.packAndShow(AlertScriptTab.this);
					}
				};
				SwingRmiAdminAction remove = new SwingRmiAdminAction("X")
				{
					@Override
					public void actionPerformed(final ActionEvent e){
						// Removes by action name and saves at once, with no confirmation; the
						// table changes when the update notification arrives.
						final AlertConfiguration newConfiguration = alertConfigSupport.getMutableConfiguration();
						newConfiguration.removeAlertAction(originalActionName);
						alertConfigSupport.save(newConfiguration);
					}
				};
				vector.add(new EditRemoveTableCell(this.table, edit, remove));
				model.addRow(vector);
			}
		}
		this.table.setRowCountText();
		
		// Reads the old field's text before it is replaced and reapplies it, so a filter like
		// "backup" survives a rebuild.
		String searchingText = null;
		if(this.qtff != null)
			searchingText = this.qtff.getSearchingText();
		// Filtering searches only the label and command columns.
		this.qtff = this.table.createFilterField(model, new int[] { ACTION_NAME_COLUMN, COMMAND_COLUMN });
		if(searchingText != null)
			this.qtff.setSearchingText(searchingText);
		// Wraps the filter field's display model, so the table shows only matching rows.
		FilterCheckboxTableModel customModel = new FilterCheckboxTableModel(qtff.getDisplayTableModel(), table);
		// update to use the CheckboxTableModel instead:
		table.setModel(customModel);
		
	    table.getColumn(DEFAULT).setPreferredWidth(70);
	    table.getColumn(ACTION_NAME).setPreferredWidth(200);
	    table.getColumn(COMMAND).setPreferredWidth(300);
	    table.getColumn(RESIDENT).setPreferredWidth(70);
	    // Equal minimum and maximum widths fix the button column at 70.
	    table.getColumn(EDIT_REMOVE).setMinWidth(70);
	    table.getColumn(EDIT_REMOVE).setMaxWidth(70);
	    // Only the button column takes clicks and cannot be sorted.
	    table.setInteractiveColumns(new int[]{EDIT_REMOVE_COLUMN});
	    table.setColumnSortable(EDIT_REMOVE_COLUMN, false);
	    
		getContentPane().add(qtff, "split 2, flowx");
		add(this.table.getRowCountLabel());
		getContentPane().add(addScriptButton, "gap left push, wrap");
		// With horizontal scrolling off, columns shrink to the viewport width and only vertical
		// scrolling appears.
		JScrollPane scrollPane = new JScrollPane(table,
		    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.getContentPane().add(scrollPane, "center, span, grow");		
	}
	
	/**
	 * The first column, "Default", contains a check-mark to show whether the Action is a 'default'.
	 */
	private class AlertScriptTabTableModel extends DefaultTableModel
	{
		public AlertScriptTabTableModel()
		{
			this.addColumn(DEFAULT);
			this.addColumn(ACTION_NAME);
			this.addColumn(COMMAND);
			this.addColumn(RESIDENT);
			this.addColumn(EDIT_REMOVE);
		}

		/**
		 * Columns 0 and 3 report CheckMarkPanel, column 4 reports EditRemoveTableCell, and the
		 * label and command columns report BlueLabelPanel.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			if(columnIndex == DEFAULT_COLUMN)
				return CheckMarkPanel.class;
			else if(columnIndex == RESIDENT_COLUMN)
				return CheckMarkPanel.class;
			else if(columnIndex == EDIT_REMOVE_COLUMN)
				return EditRemoveTableCell.class;
			else
				return BlueLabelPanel.class;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the edit/remove cell is editable, which lets its buttons receive clicks.
			return column == EDIT_REMOVE_COLUMN;
		}
	}
}
