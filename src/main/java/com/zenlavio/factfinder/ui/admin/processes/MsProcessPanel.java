/*
 * Builds an admin screen with two stacked sections, one for connected clients and one for
 * management server processes. Each section has a table, a quick-filter field and a collapsible
 * button panel beside it. Callers fill the client and process view models obtained from the
 * getters. Each table shows these rows through its filter field's display model. Selecting a row
 * runs a listener that refreshes both action panels and copies the selected value object's fields
 * into a key/value details model. init() must run before any other member except getSubheading,
 * because it creates every list, model and component the other methods use.
 */
package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.admin.processes.ClientTable.ClientTableModel;
import com.zenlavio.factfinder.ui.admin.processes.ClientTable.ClientValueObject;
import com.zenlavio.factfinder.ui.admin.processes.ProcessTable.ProcessTableModel;
import com.zenlavio.factfinder.ui.admin.processes.ProcessTable.ProcessValueObject;
import com.zenlavio.factfinder.ui.components.ActionPanel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.DetailsTable;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.ScrollablePanel;
import com.zenlavio.factfinder.ui.components.model.DetailsTableModel;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Every instance field except the two labels and the two details models stays null until init()
 * runs, so the getters return null before it.
 */
public class MsProcessPanel extends AbstractAdminPanel {
	/**
	 * Main navigation action.
	 */
	public static final AdminAction ACTION = new AdminAction("msProcesses", "Processes", "Management Server Processes");

	/** Used to show details fields. */
	private static final String EXPAND_RIGHT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/expand_right_14x14.png";
	/**
	 * The leading slash makes the resource path absolute on the classpath, so ABlueNodeRenderer
	 * only supplies the class loader used for the lookup.
	 */
	public static final ImageIcon EXPAND_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(EXPAND_RIGHT_ICON_PATH));
	
	/** Used to show details fields. */
	private static final String COLLAPSE_DOWN_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/expand_down_14x14.png";
	/**
	 * Passed to setExpandedIcon in init, so the downward arrow marks an open pane and EXPAND_ICON
	 * marks a closed one.
	 */
	public static final ImageIcon COLLAPSE_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(COLLAPSE_DOWN_ICON_PATH));

	/** Client header bar icon. */
	private static final String CLIENT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/client_24x24.png";
	/**
	 * Shown left of the "Connected Clients" heading.
	 */
	public static final ImageIcon CLIENT_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(CLIENT_ICON_PATH));

	/** Process header bar icon. */
	private static final String PROCESS_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/process_24x24.png";
	/**
	 * Shown left of the "Management Server Processes" heading, with an 8 pixel icon-text gap.
	 */
	public static final ImageIcon PROCESS_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(PROCESS_ICON_PATH));

	/** Placeholder for CPU gauge chart. */
	private static final String CHART_PLACEHOLDER_IMAGE_PATH = "/com/zenlavio/factfinder/ui/resource/cpu_chart_placeholder.png";
	/**
	 * Placed on the east side of processDetailsPanel, top-aligned, beside the process details
	 * table.
	 */
	public static final ImageIcon CHART_PLACEHOLDER_IMAGE = new ImageIcon(ABlueNodeRenderer.class.getResource(CHART_PLACEHOLDER_IMAGE_PATH));

	/** Width of the action button panels. */
	private static final int ACTION_PANEL_WIDTH = 90;

	/**
	 * Placed beside the client filter field in createClientTable; nothing in this class sets its
	 * text.
	 */
	private JLabel rowCountLabel = new JLabel9();
	/**
	 * Placed beside the process filter field in createProcessTable.
	 */
	private JLabel processRowCountLabel = new JLabel9();
	
	/** Managed Client table. */
	private ClientTable clientTable;
	/**
	 * Wraps clientViewModel; the client table displays clientQtff's display model built over this
	 * model, not this model directly.
	 */
	private ClientTableModel clientTableModel;
	/**
	 * Source list of client rows, created in init and handed out by getClientViewModel for callers
	 * to fill.
	 */
	private ValueObjectListModel<ClientValueObject> clientViewModel;
	/**
	 * Filters on model columns 1 to 4 of the client table.
	 */
	private BlueQuickTableFilterField clientQtff;
	/**
	 * Grows with each addClientActions call and is never cleared.
	 */
	private List<Action> clientActionList;
	private ActionPanel clientActionPanel;

	/** Details table. */	
	private final DetailsTableModel clientDetailsModel = new DetailsTableModel(2);

	/** Managed Process table. */
	private ProcessTable processTable;
	/**
	 * Wraps processViewModel beneath processQtff's display model.
	 */
	private ProcessTableModel processTableModel;
	/**
	 * Source list of process rows, filled by callers through getProcessViewModel.
	 */
	private ValueObjectListModel<ProcessValueObject> processViewModel;
	private BlueQuickTableFilterField processQtff;
	private List<Action> processActionList;
	/**
	 * Holds the buttons built from processActionList.
	 */
	private ActionPanel processActionPanel;
	/**
	 * Set by createProcessDetailsTable; the client details table is kept only in a local variable.
	 */
	private DetailsTable processDetailsTable;

	/** Details table. */
	private final DetailsTableModel processDetailsModel = new DetailsTableModel(2);
	/**
	 * Holds the process details table and the chart image; updateProcessValues hides it whenever
	 * no process value object is found.
	 */
	private JPanel processDetailsPanel;
	
	/**
	 * Constructor.
	 * 
	 * @param adminContext The UI context.
	 */
	public MsProcessPanel(AdminContext adminContext) {
		// Registers this panel under the shared ACTION and the SERVER category.
		super(adminContext, MsProcessPanel.ACTION, AdminCategoryAction.SERVER);
	}
	
	/**
	 * Add the components to the content pane.
	 * 
	 * @return A reference back to this Panel.
	 */
	@Override
	public AdminPanel init() {
		// The base setup runs first, before this panel lays out its content pane.
		super.init();

		// init the view models
		clientViewModel = new ValueObjectListModel<ClientValueObject>();
		// Both view models and both action lists must exist before createClientTable and
		// createProcessTable run: the table models take the view models as constructor arguments,
		// and the add*Actions methods append to the lists.
		clientActionList = new ArrayList<Action>();
		processViewModel = new ValueObjectListModel<ProcessValueObject>();
		processActionList = new ArrayList<Action>();

		// main layout
		getContentPane().setLayout(new BorderLayout());

		// main panel
		JPanel p = new ColoredPanel(Color.WHITE);
		// flowy stacks the client and process sections vertically, 25 pixels apart, with no
		// insets.
		p.setLayout(new MigLayout("flowy, gapy 25, ins 0, fill"));

		// clients section
		p.add(createClientTable(), "grow");
		
		// init details pane
		CollapsiblePane detailsPane = new CollapsiblePane("Client Details");
		detailsPane.setEnabled(false);
		detailsPane.setFont(BlueFonts.LABEL_FONT_BOLD11);
		detailsPane.setStyle(2);
		detailsPane.setTitlePaneOpaque(false);
		detailsPane.setCollapsedIcon(EXPAND_ICON);
		detailsPane.setExpandedIcon(COLLAPSE_ICON);
		// Building this content pane adds the eleven keys that updateClientValues later fills by
		// name.
		detailsPane.setContentPane(createClientDetailsTable(clientDetailsModel));
		try {
			// Any exception thrown while collapsing is swallowed, so init continues whether or not
			// the pane collapsed.
			detailsPane.setCollapsed(true);
		} catch (Exception ex) { }
		
		// processes section
		p.add(createProcessTable(), "grow");
		
		// init details pane
		detailsPane = new CollapsiblePane("Process Details");
		detailsPane.setEnabled(false);
		detailsPane.setFont(BlueFonts.LABEL_FONT_BOLD11);
		detailsPane.setStyle(2);
		detailsPane.setTitlePaneOpaque(false);
		detailsPane.setCollapsedIcon(EXPAND_ICON);
		detailsPane.setExpandedIcon(COLLAPSE_ICON);

		processDetailsPanel = new ColoredPanel(Color.WHITE);
		processDetailsPanel.setLayout(new BorderLayout());
		// Adds the eight process keys to processDetailsModel and sets processDetailsTable as a
		// side effect.
		JComponent c = createProcessDetailsTable(processDetailsModel);
		processDetailsPanel.add(c);
		JLabel l = new JLabel(CHART_PLACEHOLDER_IMAGE);
		l.setVerticalAlignment(SwingConstants.TOP);
		processDetailsPanel.add(l, BorderLayout.EAST);
		detailsPane.setContentPane(processDetailsPanel);
		try {
			detailsPane.setCollapsed(true);
		} catch (Exception ex) { }

		// add to panel
		getContentPane().add(p);
		
		// init values
		updateClientValues(-1);
		updateProcessValues(-1);
		// Sets the initial enabled state of both action panels.
		updateActions();
		
		// return
		return this;
	}

	/**
	 * Create the client table panel.
	 * 
	 * @return The content pane.
	 */
	protected JComponent createClientTable() {
		// The order matters: the table model needs the table and view model, the filter needs the
		// table model, and the table then shows the filter's output.
		clientTable = new ClientTable();
		clientTableModel = new ClientTableModel(clientTable, clientViewModel);
		clientQtff = new BlueQuickTableFilterField(clientTableModel, new int[]{1, 2, 3, 4});
		clientQtff.setTable(clientTable);
		// Once the filter field's display model is set, the table shows only rows that pass the
		// filter text.
		clientTable.setModel(clientQtff.getDisplayTableModel());
		// With automatic column creation off, later model changes do not rebuild the columns
		// configured by init().
		clientTable.setAutoCreateColumnsFromModel(false);
		clientTable.init();
	
		// client table panel
		JPanel p = new ColoredPanel(Color.WHITE);
		p.setLayout(new MigLayout("flowy, ins 0, fill"));

		// create title/search panel
		JLabel l = new JLabel("Connected Clients", CLIENT_ICON, SwingConstants.LEFT);
		l.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
		l.setForeground(ZenlaVioColors.DARK_BLUE);
		p.add(l);
		JPanel searchPanel = new ColoredPanel(Color.WHITE);
		searchPanel.setLayout(new MigLayout("ins 0"));
		searchPanel.add(clientQtff);
		searchPanel.add(rowCountLabel);
		p.add(searchPanel, "growx, gapbottom 5");

		// get table panel
		JPanel tablePanel = new ColoredPanel(Color.WHITE);
		tablePanel.setLayout(new MigLayout("ins 0, fill, gapx 8"));
		// The horizontal scrollbar is never shown, so columns are fitted to the available width.
		tablePanel.add(new JScrollPane(clientTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow");

		// add action panel
		clientActionPanel = new ActionPanel(MsProcessPanel.ACTION_PANEL_WIDTH);
		// The 90 pixel action panel is aligned to the top of the table row.
		tablePanel.add(ActionPanel.createCollapsibleActionPanel(clientActionPanel), "top");
		
		p.add(tablePanel, "push, grow");
		
		// attach row selection listener
		clientTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent ev) {
				// Intermediate events during a drag are ignored, so the listener acts once, on the
				// final selection.
				if (! ev.getValueIsAdjusting()) {

					// get the selected index
					int index = -1;
					// Only the range this event reports as changed is scanned, and the lowest
					// selected row in it wins. Example: moving from row 2 to row 5 gives a range
					// of 2..5; row 2 is now unselected and row 5 is selected, so index becomes 5.
					// If nothing in the range is still selected, index stays -1.
					for (int i = ev.getFirstIndex(); i <= ev.getLastIndex(); i++) {
						if (clientTable.getSelectionModel().isSelectedIndex(i)) {
							index = i;
							break;
						}
					}

					// update actions and details
					updateActions();
					updateClientValues(index);
				}
			}
		});
		
		// return
		return p;
	}
	
	/**
	 * Create the client details table.
	 * 
	 * @param detailsModel The details table model.
	 * @return The content pane.
	 */
	protected JComponent createClientDetailsTable(DetailsTableModel detailsModel) {
		DetailsTable detailsTable = new DetailsTable();
		
		// init details
		int rowCount = 0;
		// rowCount++ numbers the keys 0 to 10 in listing order, and every key gets the same middle
		// argument of 1.
		detailsModel.addKey("Client", 1, rowCount++);
		detailsModel.addKey("User", 1, rowCount++);
		detailsModel.addKey("IP Address", 1, rowCount++);
		detailsModel.addKey("Started", 1, rowCount++);
		detailsModel.addKey("Stats", 1, rowCount++);
		detailsModel.addKey("Process Count", 1, rowCount++);
		detailsModel.addKey("CPU", 1, rowCount++);
		detailsModel.addKey("Memory", 1, rowCount++);
		detailsModel.addKey("Last Export", 1, rowCount++);
		detailsModel.addKey("Metrics Exported", 1, rowCount++);
		detailsModel.addKey("Export Interval", 1, rowCount++);
		detailsTable.setModel(detailsModel);
		// Widths are set by column header name; the client table's first pair of columns starts at
		// 100 where the process table uses 120.
		BlueTableUtils.setColumnWidths(detailsTable, "Property1", 100, 100, 200);
		BlueTableUtils.setColumnWidths(detailsTable, "Value1", 100, 300);
		BlueTableUtils.setColumnWidths(detailsTable, "Property2", 120, 120, 200);
		BlueTableUtils.setColumnWidths(detailsTable, "Value2", 120, 300);

		// get scroll pane
		ScrollablePanel tablePanel = new ScrollablePanel();
		// The details table sits in a ScrollablePanel so the outer scroll pane can scroll it in
		// both directions.
		tablePanel.setLayout(new MigLayout());
		tablePanel.add(detailsTable);
		JScrollPane scrollPane = new JScrollPane(tablePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The client details get a 1 pixel grey frame; the process details use a zero-width
		// border.
		scrollPane.setBorder(new MatteBorder(1, 1, 1, 1, ZenlaVioColors.LIGHT_GRAY_C0));
		scrollPane.setBackground(Color.WHITE);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setViewportBorder(new EmptyBorder(1, 3, 1, 3));
		// A 300x200 minimum and 600x400 preferred size keep the details area usable inside the
		// flowy layout.
		scrollPane.setMinimumSize(new Dimension(300, 200));
		scrollPane.setPreferredSize(new Dimension(600, 400));
		
		// return
		return scrollPane;
	}

	/**
	 * Create the process table panel.
	 * 
	 * @return The content pane.
	 */
	protected JComponent createProcessTable() {
		processTable = new ProcessTable();
		processTableModel = new ProcessTableModel(processTable, processViewModel);
		// These are the three columns that ProcessValueObject.getSearchStrings answers for
		// individually.
		processQtff = new BlueQuickTableFilterField(processTableModel, new int[]{ProcessTable.PROCESS_TYPE_COL, ProcessTable.STARTED_COL, ProcessTable.CMDLINE_COL});
		processQtff.setTable(processTable);
		processTable.setModel(processQtff.getDisplayTableModel());
		processTable.setAutoCreateColumnsFromModel(false);
		processTable.init();
	
		// process table panel
		JPanel p = new ColoredPanel(Color.WHITE);
		p.setLayout(new MigLayout("flowy, ins 0, fill"));

		// create title/search panel
		JLabel l = new JLabel("Management Server Processes", PROCESS_ICON, SwingConstants.LEFT);
		// Only the process heading sets an 8 pixel icon-text gap; the client heading keeps the
		// default.
		l.setIconTextGap(8);
		l.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
		l.setForeground(ZenlaVioColors.DARK_BLUE);
		p.add(l);
		JPanel searchPanel = new ColoredPanel(Color.WHITE);
		searchPanel.setLayout(new MigLayout("ins 0"));
		searchPanel.add(processQtff);
		searchPanel.add(processRowCountLabel);
		p.add(searchPanel, "growx, gapbottom 5");

		// get table panel
		JPanel tablePanel = new ColoredPanel(Color.WHITE);
		tablePanel.setLayout(new MigLayout("ins 0, fill, gapx 8"));
		tablePanel.add(new JScrollPane(processTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "push, grow");

		// add action panel
		processActionPanel = new ActionPanel(MsProcessPanel.ACTION_PANEL_WIDTH);
		tablePanel.add(ActionPanel.createCollapsibleActionPanel(processActionPanel), "top");
		
		p.add(tablePanel, "push, grow");
		
		// attach row selection listener
		processTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent ev) {
				// Same selection handling as the client table: the final event only, and the
				// lowest selected row in the changed range.
				if (! ev.getValueIsAdjusting()) {

					// get the selected index
					int index = -1;
					for (int i = ev.getFirstIndex(); i <= ev.getLastIndex(); i++) {
						if (processTable.getSelectionModel().isSelectedIndex(i)) {
							index = i;
							break;
						}
					}

					// update actions and details
					updateActions();
					// Refreshes only the process details; client details keep their last values.
					updateProcessValues(index);
				}
			}
		});
		
		// return
		return p;
	}
	
	/**
	 * Create the process details table.
	 * 
	 * @param detailsModel The details table model.
	 * @return The content pane.
	 */
	protected JComponent createProcessDetailsTable(DetailsTableModel detailsModel) {
		processDetailsTable = new DetailsTable();

		// init details
		int rowCount = 0;
		// Keys are numbered 0 to 7 in listing order; updateProcessValues sets values by these
		// names.
		detailsModel.addKey("Process", 1, rowCount++);
		detailsModel.addKey("User", 1, rowCount++);
		detailsModel.addKey("IP Address", 1, rowCount++);
		detailsModel.addKey("Started", 1, rowCount++);
		detailsModel.addKey("Info", 1, rowCount++);
		detailsModel.addKey("CPU", 1, rowCount++);
		detailsModel.addKey("Memory", 1, rowCount++);
		detailsModel.addKey("Progress", 1, rowCount++);
		processDetailsTable.setModel(detailsModel);
		BlueTableUtils.setColumnWidths(processDetailsTable, "Property1", 120, 120, 200);
		BlueTableUtils.setColumnWidths(processDetailsTable, "Value1", 120, 300);
		BlueTableUtils.setColumnWidths(processDetailsTable, "Property2", 120, 120, 200);
		BlueTableUtils.setColumnWidths(processDetailsTable, "Value2", 120, 300);

		// get scroll pane
		ScrollablePanel tablePanel = new ScrollablePanel();
		tablePanel.setLayout(new MigLayout());
		tablePanel.add(processDetailsTable);
		JScrollPane scrollPane = new JScrollPane(tablePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A zero-width matte border leaves this scroll pane with no visible frame.
		scrollPane.setBorder(new MatteBorder(0, 0, 0, 0, ZenlaVioColors.LIGHT_GRAY_C0));
		scrollPane.setBackground(Color.WHITE);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setViewportBorder(new EmptyBorder(1, 3, 1, 3));
		scrollPane.setMinimumSize(new Dimension(300, 200));
		scrollPane.setPreferredSize(new Dimension(600, 400));
		
		// return
		return scrollPane;
	}

	/**
	 * Update the selected process details.
	 * 
	 * @param rowIndex The row to select. 
	 */
	protected void updateProcessValues(int rowIndex) {
		// Stays null when rowIndex is -1, which hides processDetailsPanel below.
		ProcessValueObject vo = null;
		
		// get process vo
		if (rowIndex != -1) {
			// rowIndex is a view row from the selection model, and 1 is a model column, wherever the
			// user has moved it. The cell holds the whole value object, not one field.
			vo = (ProcessValueObject)processTable.getModel().getValueAt(rowIndex, 1);
		}
		
		// show/hide panel
		processDetailsPanel.setVisible(vo != null);
		
		// set details
		if (vo != null) {
			// Every setValue in this block sits between suspendNotifications and
			// resumeNotifications; keep any new setValue inside the pair.
			processDetailsModel.suspendNotifications();
			processDetailsModel.setValue("Process", vo.process);
			processDetailsModel.setValue("User", vo.user);
			processDetailsModel.setValue("IP Address", vo.ipAddr);
			processDetailsModel.setValue("Started", vo.started);
			processDetailsModel.setValue("Command Line", vo.cmdLine);
			processDetailsModel.setValue("Info", vo.info);
			processDetailsModel.setValue("CPU", vo.cpu);
			// The jvmHeap field is shown under the "Memory" key.
			processDetailsModel.setValue("Memory", vo.jvmHeap);
			// progress is an int, and setValue receives it boxed.
			processDetailsModel.setValue("Progress", vo.progress);
			processDetailsModel.resumeNotifications();
		} else if (rowIndex != -1) {
			// A selected row with no value object is only printed to standard output; the details
			// panel is already hidden because vo is null.
			System.out.println("VO not found for selected row index = " + rowIndex);
		}
	}

	/**
	 * Update the selected client details.
	 * 
	 * @param rowIndex The row to select.
	 */
	protected void updateClientValues(int rowIndex) {
		// Unlike the process section, nothing is hidden here, so clearing the selection leaves the
		// last client's values on display.
		ClientValueObject vo = null;
		
		// get client vo
		if (rowIndex != -1) {
			// Same lookup as for processes: a view row, and model column 1 holding the whole value
			// object.
			vo = (ClientValueObject)clientTable.getModel().getValueAt(rowIndex, 1);
		}
		
		// set details
		if (vo != null) {
			clientDetailsModel.suspendNotifications();
			clientDetailsModel.setValue("Client", vo.client);
			clientDetailsModel.setValue("User", vo.user);
			clientDetailsModel.setValue("IP Address", vo.ipAddr);
			clientDetailsModel.setValue("Started", vo.started);
			clientDetailsModel.setValue("Stats", vo.stats);
			// numProcesses is shown under the "Process Count" key.
			clientDetailsModel.setValue("Process Count", vo.numProcesses);
			clientDetailsModel.setValue("CPU", vo.cpu);
			clientDetailsModel.setValue("Memory", vo.jvmHeap);
			clientDetailsModel.setValue("Last Export", vo.lastExport);
			clientDetailsModel.setValue("Metrics Exported", vo.metricsExported);
			// exportInterval fills the eleventh and last key, row 10.
			clientDetailsModel.setValue("Export Interval", vo.exportInterval);
			clientDetailsModel.resumeNotifications();
		} else if (rowIndex != -1) {
			// Printed to standard output only; no other handling follows.
			System.out.println("VO not found for selected row index = " + rowIndex);
		}
	}
	
	/**
	 * @return A sub-heading for this panel.
	 */
	@Override
	public String getSubheading() {
		return "View connected clients and manage running processes";
	}
	
	/**
	 * Refresh the UI.
	 */
	@Override
	public void refreshUI() {
		if (! isShowing()) {
			return;
		}
	}

	public ClientTable getClientTable() {
		return clientTable;
	}
	
	public ClientTableModel getClientTableModel() {
		return clientTableModel;
	}

	/**
	 * Callers add client value objects here to populate the client table.
	 */
	public ValueObjectListModel<ClientValueObject> getClientViewModel() {
		return clientViewModel;
	}

	public ProcessTable getProcessTable() {
		return processTable;
	}
	
	public ProcessTableModel getProcessTableModel() {
		return processTableModel;
	}

	/**
	 * Callers add process value objects here to populate the process table.
	 */
	public ValueObjectListModel<ProcessValueObject> getProcessViewModel() {
		return processViewModel;
	}

	/**
	 * Adds the given actions to the existing set of client panel buttons.
	 * 
	 * @param newActionList New actions to add to existing client panel buttons.
	 */
	public void addClientActions(List<Action> newActionList) {
		// A null list adds nothing, but the existing actions are still pushed to the panel below.
		if (newActionList != null) {
			// Actions are appended and never replaced; passing the same action twice lists it
			// twice.
			clientActionList.addAll(newActionList);
		}
		// The whole accumulated list is handed to the panel on every call. This throws if init()
		// has not created the list and panel.
		clientActionPanel.setActions(clientActionList);
	}

	/**
	 * Adds the given actions to the existing set of process panel buttons.
	 * 
	 * @param newActionList New actions to add to existing process panel buttons.
	 */
	public void addProcessActions(List<Action> newActionList) {
		if (newActionList != null) {
			processActionList.addAll(newActionList);
		}
		// Same accumulation as addClientActions, applied to the process buttons.
		processActionPanel.setActions(processActionList);
	}

	/**
	 * Update the actions.
	 */
	public void updateActions() {
		// Both panels are refreshed together whichever table's selection changed.
		clientActionPanel.updateActions();
		processActionPanel.updateActions();
	}
}
