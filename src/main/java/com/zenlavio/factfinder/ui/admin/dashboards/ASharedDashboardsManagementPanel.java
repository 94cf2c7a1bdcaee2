/*
 * Lays out the admin page that lists shared dashboards in a filterable check-box table beside a
 * collapsible column of action buttons. Rows flow from dashboardsViewModel through
 * DashboardsManagementTableModel and then through the quick filter field, whose display model is
 * what the table shows. The panel fills no rows itself. A caller fills the view model and supplies
 * actions through setTableActions, and those actions are re-evaluated whenever the table selection
 * settles. The constructor only creates components; init must run before the panel is usable.
 */
package com.zenlavio.factfinder.ui.admin.dashboards;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.components.ActionPanel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public abstract class ASharedDashboardsManagementPanel extends AbstractAdminPanel {

	private ValueObjectListModel<ManageDashboardsValueObject> dashboardsViewModel;

	private JLabel rowCountLabel;

	private final BlueQuickTableFilterField qtff;

	private final DashboardsManagementTable dashboardsTable;

	private final DashboardsManagementTable.DashboardsManagementTableModel tableModel;

	private final ActionPanel actionPanel;

	public ASharedDashboardsManagementPanel(AdminContext ac, AdminAction categoryAction) {

		super(ac, categoryAction, AdminCategoryAction.DASHBOARDS);

		this.rowCountLabel = new JLabel9();
		this.dashboardsViewModel = new ValueObjectListModel<ManageDashboardsValueObject>();
		this.dashboardsTable = new DashboardsManagementTable();
		// The table model wraps the list model, and the filter field built next wraps the table
		// model, matching typed text only against the name column.
		this.tableModel = new DashboardsManagementTable.DashboardsManagementTableModel(dashboardsTable, dashboardsViewModel);
		this.qtff = new BlueQuickTableFilterField(tableModel, new int[] { DashboardsManagementTable.NAME_COLUMN_INDEX });
		this.actionPanel = new ActionPanel();

	}

	@Override
	public AdminPanel init() {

		super.init();

		getContentPane().setLayout(new BorderLayout());

		JPanel outerPanel = new ColoredPanel(Color.WHITE);

		outerPanel.setLayout(new MigLayout("flowy, fill, ins 0"));

		// The table is bound to the filter and then given the filter's display model rather than
		// tableModel, so typing in the filter narrows the rows it shows.
		qtff.setTable(dashboardsTable);

		dashboardsTable.setModel(qtff.getDisplayTableModel());
		// With auto-creation off, later model changes do not rebuild the columns, so the Name
		// renderer installed by init stays in place.
		dashboardsTable.setAutoCreateColumnsFromModel(false);
		dashboardsTable.init();

		JPanel qtffPanel = new ColoredPanel(Color.WHITE);
		qtffPanel.setLayout(new MigLayout("ins 0"));
		qtffPanel.add(qtff);
		qtffPanel.add(rowCountLabel);

		outerPanel.add(qtffPanel, "growx, gapbottom 5");

		JPanel tablePanel = new ColoredPanel(Color.WHITE);

		tablePanel.setLayout(new MigLayout("gapx 8, ins 0, fill"));
		// No horizontal scrollbar is offered; the table takes whatever width the pushx, grow
		// constraint gives it.
		tablePanel.add(new JScrollPane(dashboardsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "pushx, grow");

		JPanel actionsPanel = new ColoredPanel(Color.WHITE);

		actionsPanel.setLayout(new MigLayout("ins 0, flowy, gapy 6"));

		JLabel actionsLabel = new JLabel("Actions");
		actionsLabel.setFont(BlueFonts.THIN_HEADING_FONT);
		actionsLabel.setForeground(ZenlaVioColors.DARK_BLUE);
		actionsPanel.add(actionsLabel);

		actionsPanel.add(actionPanel);

		tablePanel.add(ActionPanel.createCollapsibleActionPanel(actionsPanel), "top");

		outerPanel.add(tablePanel, "push, grow");
		getContentPane().add(outerPanel, BorderLayout.CENTER);

		// listen to selection changes

		dashboardsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events still flagged as adjusting are skipped, so the buttons are re-evaluated
				// once per finished selection change rather than at every drag step.
				if (!e.getValueIsAdjusting()) {
					actionPanel.updateActions();
				}
			}
		});

		// Sets the initial enabled state of the actions while the table has no selection yet.
		actionPanel.updateActions();

		return this;
	}

	@Override
	public void refreshUI() {

		// do nothing

	}

	public DashboardsManagementTable getDashboardsTable() {
		return dashboardsTable;
	}

	public DashboardsManagementTable.DashboardsManagementTableModel getDashboardsTableModel() {
		return tableModel;
	}

	public ValueObjectListModel<ManageDashboardsValueObject> getDashboardsViewModel() {
		return dashboardsViewModel;
	}

	public void setTableActions(List<Action> actions) {

		// A null list leaves the actions already on the panel in place.
		if (actions != null) {
			actionPanel.setActions(actions);
		}
	}

	public ActionPanel getActionPanel() {
		return actionPanel;
	}

	@Override
	public String getHelpLink() {
		return "ConsoleManagingDashboards";
	}

}
