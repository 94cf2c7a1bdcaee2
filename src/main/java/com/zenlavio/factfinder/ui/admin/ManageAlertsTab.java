/*
 * Shows every metric alert rule from AlertConfigSupport in a filterable five-column table, below a
 * global "Enable Alerting" checkbox. init must run after construction: it installs the display
 * model, column widths, mouse and hierarchy listeners and registers the tab as an observer. Both
 * observer notifications and becoming visible call refreshUI, which empties the model and builds
 * one row per rule from the mutable configuration. It then re-adds every widget. rowEnabled
 * mirrors the configuration's active flag, and the row cells read it to grey their text and
 * disable per-rule checkboxes. Both checkboxes write back through alertConfigSupport.save.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.fulldetails.EditRemoveTableCell;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * This tab shows the list of current alert rules for this client.
 */
@SuppressWarnings({ "serial" })
public class ManageAlertsTab extends AbstractAdminPanel implements Observer {
	public static final AdminAction ACTION = new AdminAction("alertsRules", "Rules",  "Manage Alert Rules");

	// Model column indices; they must match the addColumn order in ManageAlertsTableModel and the
	// order cells are added in refreshUI.
	private static final int ACTIVE_COLUMN = 0;
	private static final int CONTEXT_COLUMN = 1;
	private static final int RULE_COLUMN = 2;
	private static final int ACTIONS_COLUMN = 3;
	private static final int EDIT_REMOVE_COLUMN = 4;
	
	// Header names used to look up TableColumns; the edit/remove column's header is empty, so
	// getColumn("") finds it.
	private static final String ACTIVE = "Active";
	private static final String ALERT_CONTEXT = "Alert Context";
	private static final String RULE = "Rule";
	private static final String ACTIONS = "Actions";
	private static final String EDIT_REMOVE = "";
	
	private final JCheckBox enableAllRulesCheckBox = new JCheckBox();

	
	private final AlertConfigSupport alertConfigSupport;
	private final BlueJideTable table;
	private final ManageAlertsTableModel tableModel;
	private final BlueQuickTableFilterField qtff;
	// active flag of the configuration at the last refresh; read by LabelPanel.getForeground and
	// by AlertActivePanel when it enables its action.
	private boolean rowEnabled;

	public ManageAlertsTab(AdminFrame af, AlertConfigSupport alertConfigSupport)
	{
		super(af, ACTION, AdminCategoryAction.ALERTS);
		this.alertConfigSupport = alertConfigSupport;
		this.tableModel = new ManageAlertsTableModel();
		this.table = new BlueJideTable()
		{
			@Override
			public int getRowHeight() {
				// A fixed 60-pixel height leaves room for context text that wraps across several
				// lines.
				return 60;
			}
		};
		// Filtering matches only the context column, and the table shows the filter's display
		// model, so view rows can differ from tableModel rows.
		this.qtff = table.createFilterField(tableModel, new int[] { CONTEXT_COLUMN });
	}
	
	public AdminPanel init()
	{
		super.init();

		alertConfigSupport.addObserver(this);
		
		this.getContentPane().setLayout(new MigLayout("flowy, fill", "", "[][][][][][grow]"));

		this.table.setModel(qtff.getDisplayTableModel());
		this.table.getColumn(ACTIVE).setMinWidth(70);
		this.table.getColumn(ACTIVE).setMaxWidth(70);
		this.table.getColumn(ALERT_CONTEXT).setPreferredWidth(240);
		this.table.getColumn(RULE).setPreferredWidth(200);
		this.table.getColumn(ACTIONS).setPreferredWidth(100);
		this.table.getColumn(EDIT_REMOVE).setMinWidth(70);
		this.table.getColumn(EDIT_REMOVE).setMaxWidth(70);
		// Only the checkbox and button columns take mouse interaction, matching
		// ManageAlertsTableModel.isCellEditable.
		this.table.setInteractiveColumns(new int[] { ACTIVE_COLUMN, EDIT_REMOVE_COLUMN });
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event)
			{
				if(event.getClickCount() == 2) {
					int row = table.rowAtPoint(event.getPoint());
					// The context column's model index is converted to its view index because
					// columns can be moved; its cell value is the AlertContextPanel that carries
					// the rule.
					int col = table.convertColumnIndexToView(CONTEXT_COLUMN);
					AlertContextPanel p = (AlertContextPanel) table.getValueAt(row, col);
					new MetricAlertDialog(p.rule).show(ManageAlertsTab.this);
				}
			}
		});
		table.setColumnSortable(EDIT_REMOVE_COLUMN, false);

		
		enableAllRulesCheckBox.setAction(new SwingRmiAdminAction("Enable Alerting") {
			public void actionPerformed(ActionEvent e) {
				// The saved configuration copies the current rules, email configuration and alert
				// actions and replaces only the active flag with the checkbox state.
				AlertConfiguration cfg = alertConfigSupport.getMutableConfiguration();
				alertConfigSupport.save( 
						new AlertConfiguration(
								cfg.getAllRules(),
								cfg.emailConfiguration,
								cfg.getAlertActions(), 
								enableAllRulesCheckBox.isSelected()));
			}
		});

		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// listen for show and hide events only.
				if (HierarchyEvent.SHOWING_CHANGED != (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED))
					return; // do nothing if it was some other property that changed.
				// execute this code when we're put within a visible parent.
				if (ManageAlertsTab.this.isShowing()) {
					refreshUI();
				}
			}
		});

		return this;
	}
	
	public String getSubheading() { return null; }

	// Because of refreshUI's isShowing guard, notifications that arrive while the tab is hidden do
	// nothing until it is shown again.
	public void update(Observable observable, Object arg) {
		this.refreshUI();
	}
	
	public void refreshUI()
	{
		if (!isShowing())
			return;
		AlertConfiguration ac = alertConfigSupport.getMutableConfiguration();
		this.enableAllRulesCheckBox.setSelected(ac.active);
		// Must be set before rows are built, because each AlertActivePanel constructor reads it to
		// enable its checkbox action.
		this.rowEnabled = ac.active; // update rowEnabled before we get any painting done.
		getContentPane().removeAll();
		// Rows are removed from the end so the indices of the remaining rows never shift during
		// the loop.
		for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
			tableModel.removeRow(i);
		}
		for(MetricAlertRule var : ac.getAllRules())
		{
			Vector<Object> rowData = new Vector<Object>();
			rowData.add(new AlertActivePanel(var, ac));
			rowData.add(new AlertContextPanel(var)); // IP Address / App Name / Machine
			// The condition is escaped before it is embedded in the HTML label.
			rowData.add( new LabelPanel("<html>" + BlueStringUtils.escapeHtml( var.getConditionString() ))); // Condition : CPU_IDLE_PERCENT > 90%
			rowData.add( new LabelPanel(getActionsHtml(var))); // Actions : Critical : "to some textfield"
			rowData.add( new EditRemoveTableCell(table,
					new EditAlertRuleAction(var, ManageAlertsTab.this),
						MetricAlertDialog.createDeleteAction("X", var, null)));
			tableModel.addRow(rowData);
		}
		// The content pane flows vertically; "split 2, flowx" puts the filter field and row-count
		// label side by side, and the scroll pane lands in the last, growing row with no
		// horizontal scrolling.
		getContentPane().add(new JLabel("<html>To add a new Alert, click 'Add Alerts' in the App or Machine Summary views, or right-click on an item in the map and choose 'Add Alert' from the context menu."));
		getContentPane().add(this.enableAllRulesCheckBox);
		getContentPane().add(qtff, "split 2, flowx");
		getContentPane().add(table.getRowCountLabel());
		getContentPane().add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "grow");
		// Forces relayout after all content-pane children were replaced.
		BlueSwingUtilities.reallyReallyRevalidate(this);
	}
	
	// An empty set gives plain "None"; otherwise the action names are joined after "<html>", for
	// example {"Email"} becomes "<html>Email".
	public String getActionsHtml(MetricAlertRule mar) {
		Set<String> aa = mar.getAlertActions();
		if (aa.isEmpty()) {
			return "None";
		} else {
			return "<html>" + CollectionUtils.toSimpleCommaSeparatedList(aa) ;
		}
	}

	// The last-column button: labelled "Edit" when connected as admin, otherwise "View", and
	// either label opens the same dialog over the given parent.
	public static final class EditAlertRuleAction extends SwingRmiAction {
		private final MetricAlertRule mar;
		private final JComponent parent;

		public EditAlertRuleAction(MetricAlertRule mar, JComponent parent) {
			super(SwingRmiAdminAction.isConnectedAsAdmin() ? "Edit" : "View");
			this.mar = mar;
			this.parent = parent;
		}

		public void actionPerformed(ActionEvent e) {
			new MetricAlertDialog(mar).show(this.parent);
		}
	}

	// Cells hold component objects, and getColumnClass reports their types per column so the table
	// can render each by class; only the active and edit/remove columns are editable.
	public static class ManageAlertsTableModel extends DefaultTableModel
	{
		public ManageAlertsTableModel() {
			addColumn("Active");
			addColumn("Alert Context");
			addColumn("Rule");
			addColumn("Actions");
			addColumn("");
		}

		public Class<?> getColumnClass(int col) 
		{
			switch (col) {
			case ACTIVE_COLUMN:
				return AlertActivePanel.class;
			case CONTEXT_COLUMN:
				return AlertContextPanel.class;
			case RULE_COLUMN:
			case ACTIONS_COLUMN:
				return LabelPanel.class;
			case EDIT_REMOVE_COLUMN:
				return EditRemoveTableCell.class;
			default:
				return JLabel.class;
			}
		}

		public boolean isCellEditable(int row, int column) {
			return column == ACTIVE_COLUMN || column ==  EDIT_REMOVE_COLUMN;
		}
	}
	
	private class AlertContextPanel extends LabelPanel implements BlueJideNameCell {
		private final MetricAlertRule rule;
		public AlertContextPanel(MetricAlertRule mar) {
			// The shown text is elided to 100 characters with optional HTML breaks, while the
			// tooltip holds the full context wrapped at 100.
			super(BlueStringUtils.addOptionalHtmlBreaks(BlueStringUtils.elide(mar.getAlertsTabContext(), 100)));
			this.rule = mar;
			setToolTipText(BlueStringUtils.addLineBreaksToHtmlString(this.rule.getAlertsTabContext(), 100));
		}
		public JComponent renderCell() { return this; }

		public JToolTip createToolTip(JComponent comp) {
			return super.createToolTip();
		}
		
		/**
		 * Gathers the context, condition, action names and custom action parameter keys and values
		 * of the rule as the strings this cell offers for searching.
		 */
		public Collection<String> getSearchStrings() 
		{
			ArrayList<String> a = new ArrayList<String>();
			a.add(rule.getAlertsTabContext());
			a.add(rule.getConditionString());
			a.addAll(rule.getAlertActions());
			a.addAll(rule.getCustomActionParams().keySet());
			a.addAll(rule.getCustomActionParams().values());
			return a;
		}
		public boolean isZenlaVio() {
			return false;
		}
		
		public int getIdentifier() {
			// Identity-based, so it differs for every panel instance, and each refresh creates new
			// ones.
			return System.identityHashCode(this);
		}
	}
	
	private class LabelPanel extends BlueLabel
	{
		public LabelPanel(String text) {
			super(text);
		}
		
		public Insets getInsets(Insets insets) {
			// Fixed 2-pixel vertical and 5-pixel horizontal padding, whatever insets the caller
			// passes.
			return new Insets(2, 5, 2, 5);
		}
		
		public Color getBackground() { return Color.WHITE; }
		
		/**
		 * Computed on every call: black while alerting is active, light grey otherwise.
		 */
		public Color getForeground() { return ManageAlertsTab.this.rowEnabled ? Color.BLACK : ZenlaVioColors.LIGHT_GRAY_C0; }
		
		public String toString()
		{
			// Returns the label text, so anything using the cell value's string form sees the text
			// rather than a component description.
			return getText();
		}
	}

	
	private final class AlertActivePanel extends JPanel implements Comparable<AlertActivePanel>
	{
		private final JCheckBox checkbox;

		public AlertActivePanel(final MetricAlertRule rule, final AlertConfiguration alertConfiguration)
		{
			this.checkbox = new JCheckBox("", rule.isEnabled());
			this.checkbox.setAction(new SwingRmiAdminAction("") {
				public void actionPerformed(ActionEvent e) {
					// The rule is changed in place, and the configuration object captured when the
					// row was built is saved.
					rule.setIsEnabled(checkbox.isSelected());
					alertConfigSupport.save(alertConfiguration);
				}

				public void setEnabled(boolean b)
				{
					// The requested state is ANDed with rowEnabled, so the per-rule checkbox stays
					// disabled while global alerting is off.
					super.setEnabled(b && ManageAlertsTab.this.rowEnabled );
				}
			});
			this.checkbox.setSelected(rule.isEnabled());
			this.checkbox.getAction().setEnabled(ManageAlertsTab.this.rowEnabled);
			// Tells what a click will do, based on the rule's state when the row was built.
			this.checkbox.setToolTipText(rule.isEnabled() ? "Disable this rule" : "Enable this rule");
			this.checkbox.setBorder(BorderFactory.createEmptyBorder());
			this.checkbox.setOpaque(false);
			this.setLayout(new MigLayout("insets 0, align center"));
			this.add(checkbox, "wrap");
			this.setOpaque(false);
		}
		
		public int compareTo(AlertActivePanel other) {
			// Boolean ordering puts unchecked rows before checked ones when sorting ascending.
			return new Boolean(this.checkbox.isSelected()).compareTo(other.checkbox.isSelected());
		}
	}
}
