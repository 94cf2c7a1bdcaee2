/*
 * Shows a dashboard of watched applications: a sortable table of name, traffic-light status,
 * average response time, load, recent events and a remove button, with ART and load line charts
 * below it. The dashboard chosen in the combo box decides which applications appear. For a user
 * dashboard that is empty, the top applications by load are filled in instead. reloadUI rebuilds
 * the list panel first and then the chart panel, because the charts read the `apps` set that the
 * list build leaves behind. Changes to apps, to the live model graph, to the dashboards
 * configuration or to the combo selection all lead back to reloadUI. Removals go to the server as
 * paired old and new configuration copies.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedAppDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.ShowDashboardsManagementPanelWithSelectionAction;
import com.zenlavio.factfinder.ui.appcenter.system.AppCenterTopApps;
import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.HeadingComboBox;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.dashboards.ISharedDashboardHolder;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.map.timenavigation.LiveTimeControlsPanel;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.factfinder.ui.menu.AFactFinderTabMenu;
import com.zenlavio.factfinder.ui.menu.ViewAppProperties;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.trafficlights.AppTrafficLightAnalyzer;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.factfinder.ui.util.EditorExitedListener;
import com.zenlavio.factfinder.ui.util.InteractiveCell;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.NumberUtils;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class AppDashboardTab extends FactFinderTab
implements ISharedDashboardHolder<ApplicationPolicy>
{

	/**
	 * Popup size passed to magnify for both the ART and the load chart builders in
	 * buildChartPanel.
	 */
	public static final int LINE_CHART_POPUP_WIDTH = 530;
	public static final int LINE_CHART_POPUP_HEIGHT = 229;

	/**
	 * Shown at the top of the name tooltip and as the status tooltip for any app that isAppActive
	 * reports as inactive.
	 */
	private static final String APP_NOT_ACTIVE_TEXT = "This application is not currently active.";

	/**
	 * These indexes must match the addColumn order in AppDashboardTableModel and the order in
	 * which buildListPanel adds cells to each row; getColumnClass and isCellEditable switch on
	 * them.
	 */
	protected static final int NAME_COLUMN = 0;
	protected static final int STATUS_COLUMN = 1;
	protected static final int ART_VALUE_COLUMN = 2;
	protected static final int LOAD_VALUE_COLUMN = 3;
	protected static final int RECENT_EVENTS_COLUMN = 4;
	protected static final int ACTIONS_COLUMN = 5;

	/**
	 * Each label is both a column header and the key setDefaultColumnWidths uses to find its
	 * column, so a renamed label changes both.
	 */
	protected static final String NAME_LABEL = "Name";
	protected static final String STATUS_LABEL = "Status";
	protected static final String ART_LABEL = "ART";
	protected static final String LOAD_LABEL = "Load";
	protected static final String RECENT_EVENTS_LABEL = "Recent Events";
	protected static final String ACTIONS_LABEL = "Remove";

	/**
	 * Top half of the split pane, cleared and refilled by every buildListPanel call; chartPanel
	 * below wraps after two cells, so the ART and load charts sit side by side.
	 */
	protected final JPanel listPanel = new JPanel( new MigLayout( "fill, gapy 10" ) );
	private final JPanel chartPanel = new JPanel( new MigLayout( "fill, wrap 2","" ) );
	private final JSplitPane splitPane;

	private BlueEventListener dirtyModelGraphListener;

	private BlueEventListener appsChangedListener;

	/**
	 * Applications shown in the current build; null until the first buildListPanel.
	 * buildChartPanel reads it, so it must be filled before the charts are built.
	 */
	protected Set<Application> apps;

	/**
	 * Hosts the table inside listPanel; it is re-added on each list build, not recreated.
	 */
	protected JScrollPane scrollPane;

	private YFilesModelMapper yFilesModelMapper;

	private BlueJideTable table;

	protected AppDashboardTableModel dashboardTableModel;

	/**
	 * Cached large-text flag; null means not yet read from the UI configuration, and isLargeText
	 * then loads it once.
	 */
	private Boolean largeText = null;

	private final JComboBox dashboardSelector = new HeadingComboBox();
	private final JButton editDashboardButton;
	/**
	 * Supplies the dashboards listed in the selector; setSelectedDashboardById looks dashboards up
	 * by id in this model.
	 */
	private final ADashboardSelectorComboBoxModel dashboardSelectorModel = new AppDashboardSelectorComboBoxModel();
	private final BlueEventListener dashboardUpdateListener;


	/**
	 * Context menu holding only the alert options for one app; the status cell's right-click opens
	 * it.
	 */
	public static class ArtMetricContextMenu extends ABlueContextMenu
	{
		public ArtMetricContextMenu( final FactFinderTab tab, final Application app )
		{
			super(tab.getOwningFrame());
			addAlertOptions(app);
		}
	}

	/**
	 * The tab offers no search, so no search popup is created either.
	 */
	@Override
	public boolean allowsSearch()
	{
		return false;
	}

	@Override
	public com.zenlavio.factfinder.ui.SearchPopup createSearchPopup() {
		return null;
	}

	@Override
	public boolean allowLargeText()
	{
		return true;
	}

	/**
	 * Caches and persists the flag, then defers the column-width reset and rebuild to a later
	 * event. Cell panels read isLargeText in their constructors, so only rebuilt cells pick up the
	 * new fonts and the new row height.
	 */
	@Override
	public void setLargeText( final boolean large )
	{
		largeText = large;
		getUIConfiguration().setAppDashboardLargeText( large );
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run()
			{
				setDefaultColumnWidths();
				reloadUI();
			}
		} );
	}

	@Override
	public boolean isLargeText()
	{
		// Loaded lazily on first use and kept afterwards; setLargeText is the only other place
		// that changes it.
		if( largeText == null )
			largeText = getUIConfiguration().getAppDashboardLargeText();
		return largeText.booleanValue();
	}

	/**
	 * Steps are ordered: the table, model and scroll pane must exist before
	 * rebuildUIComponentsAroundModelGraph runs its first reloadUI. The selector listener is
	 * attached after that first build, and the saved dashboard is selected last.
	 */
	public AppDashboardTab(FactFinderFrame frame, ModelGraph modelGraph)
	{
		super(frame);

		setModelGraph(modelGraph);

		setLayout( new MigLayout( "fill" ) );
		setBackground( ZenlaVioColors.APPCENTER_APP_SUMMARY_HEADER_COLOR );

		// Every divider move is written to the UI configuration, including the initial placement
		// set just below.
		splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT ) {
			@Override
			public void setDividerLocation( final int dividerLocation )
			{
				super.setDividerLocation( dividerLocation );
				AppDashboardTab.this.getUIConfiguration().setAppDashboardDividerLocation( dividerLocation );
			}
		};
		// Without a saved location, the divider starts at 500 pixels from the top.
		final Integer divLoc = getUIConfiguration().getAppDashboardDividerLocation();
		if( divLoc != null )
			splitPane.setDividerLocation( divLoc.intValue() );
		else
			splitPane.setDividerLocation( 500 );
		splitPane.setTopComponent( listPanel );
		splitPane.setBottomComponent( chartPanel );
		add( splitPane, "grow" );

		yFilesModelMapper = YFilesModelMapper.buildForFullSystem(this);

		dashboardTableModel = new AppDashboardTableModel();
		table = new AppDashboardTable();
		table.setModel( dashboardTableModel );

		//handle clicks
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( final MouseEvent e )
			{
				// Both branches take the app from the name column's cell; a double-click opens the
				// app explorer and a right-click opens the dashboard context menu for the selected
				// dashboard. Any other cell value leaves app null, and nothing happens.
				if( e.getClickCount() == 2 )
				{
					final Object o = table.getValueAt( table.rowAtPoint( e.getPoint() ), NAME_COLUMN );
					Application app = null;
					if( o instanceof AppStatusPanel )
						app = ( (AppStatusPanel) o ).app;
					else if( o instanceof AppNamePanel )
						app = ( (AppNamePanel) o ).app;
					if( app != null )
						getOwningFrame().showAppExplorer( app );
				}
				else if( SwingUtilities.isRightMouseButton( e ) )
				{
					final Object o = table.getValueAt( table.rowAtPoint( e.getPoint() ), 0 );
					Application app = null;
					if( o instanceof AppStatusPanel )
						app = ( (AppStatusPanel) o ).app;
					else if( o instanceof AppNamePanel )
						app = ( (AppNamePanel) o ).app;
					if( app != null )
					{
						new AppDashboardContextMenu( app, getSelectedDashboard() ).show( e );
					}
				}
			}
		} );

		//sorting
		table.setColumnSortable( ACTIONS_COLUMN, false );
		// A missing setting gives the default status sort; -1 is what sortChanged stores when the
		// user clears sorting, so the table is then left unsorted; any other value restores the
		// saved column and direction.
		final Integer sortCol = getUIConfiguration().getAppDashboardSortingColumnIndex();
		if( sortCol == null )
			//sort by status by default, descending
			( (SortableTableModel) table.getModel() ).sortColumn( STATUS_COLUMN, false, false );
		else if( sortCol.intValue() != -1 )
			//sort based on configuration
			( (SortableTableModel) table.getModel() ).sortColumn( sortCol.intValue(), false, getUIConfiguration().getAppDashboardSortingDirection() );

		// When a scroll pane already exists, the table is re-hosted and the vertical scroll
		// position restored, so the view does not jump back to the top.
		if( scrollPane == null )
			scrollPane = new JScrollPane( table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		else
		{
			final int value = scrollPane.getVerticalScrollBar().getValue();
			scrollPane.setViewportView( table );
			scrollPane.getVerticalScrollBar().setValue( value );
		}

		this.dashboardSelector.setEditable(false);
		this.dashboardSelector.setForeground(ZenlaVioColors.DARK_BLUE);
		this.dashboardSelector.setModel(this.dashboardSelectorModel);

		// Opens the shared dashboards management panel with this tab as the holder; buildListPanel
		// shows the button only for admin users.
		this.editDashboardButton = new JButton(new ShowDashboardsManagementPanelWithSelectionAction(
				SharedAppDashboardsManagementPanel.ACTION, this));
		this.editDashboardButton.setBorder(BorderFactory.createEmptyBorder(8, 9, 10, 9));

		setDefaultColumnWidths();

		// Registers the model listeners and runs the first reloadUI with whatever the selector
		// currently holds, before the saved dashboard is restored below.
		rebuildUIComponentsAroundModelGraph();

		//if the selected item in the dashboardSelector changes, update the config object and reload the UI
		this.dashboardSelector.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent ie) {
				// Only SELECTED events count, so a selection change that also fires a DESELECTED
				// event for the old item reloads once. The chosen id is persisted before the
				// rebuild.
				if (ie.getID() == ItemEvent.ITEM_STATE_CHANGED
						&& ie.getStateChange() == ItemEvent.SELECTED)
				{
					final UUID selected = getSelectedDashboard().getId();
					getUIConfiguration().setSelectedAppDashboard(selected);
					reloadUI();
				}
			}
		});

		// Rebuilds whenever the client dashboards configuration reports a change, such as after a
		// shared dashboard is edited.
		this.dashboardUpdateListener = new BlueEventListener() {
			@Override
			public void eventHappened(Object object) {
				reloadUI();
			}
		};

		ClientDashboardsConfiguration.addListener(this.dashboardUpdateListener);

		// Restores the last chosen dashboard; if the model has no dashboard with that id, the
		// first entry is selected instead. If the selection changes, the item listener above
		// persists it and reloads.
		setSelectedDashboardById(getUIConfiguration().getSelectedAppDashboard());
	}

	/**
	 * Return the dashboard selected in the dashboardSelector.
	 */
	@Override
	public Dashboard<ApplicationPolicy> getSelectedDashboard() {
		// Unchecked cast of the selector's current item; null when nothing is selected, which
		// buildListPanel treats as an empty dashboard.
		return (Dashboard<ApplicationPolicy>) this.dashboardSelector.getSelectedItem();
	}

	/**
	 * Applies per-label widths to the BlueTableUtils call, using larger values in large-text mode.
	 * The name column gets two values where the others get three. AUTO_RESIZE_SUBSEQUENT_COLUMNS
	 * lets a resized column take space from the columns after it.
	 */
	protected void setDefaultColumnWidths()
	{
		// set up the table layout
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		if( isLargeText() )
		{
			BlueTableUtils.setColumnWidths( table, NAME_LABEL, 100, 200 );
			BlueTableUtils.setColumnWidths( table, STATUS_LABEL, 90, 90, 90 );
			BlueTableUtils.setColumnWidths( table, ART_LABEL, 120, 180, 300 );
			BlueTableUtils.setColumnWidths( table, LOAD_LABEL, 120, 180, 300 );
			BlueTableUtils.setColumnWidths( table, RECENT_EVENTS_LABEL, 150, 300, 600 );
			BlueTableUtils.setColumnWidths( table, ACTIONS_LABEL, 90, 90, 90 );
		}
		else
		{
			BlueTableUtils.setColumnWidths( table, NAME_LABEL, 100, 400 );
			BlueTableUtils.setColumnWidths( table, STATUS_LABEL, 60, 60, 60 );
			BlueTableUtils.setColumnWidths( table, ART_LABEL, 80, 120, 200 );
			BlueTableUtils.setColumnWidths( table, LOAD_LABEL, 80, 120, 200 );
			BlueTableUtils.setColumnWidths( table, RECENT_EVENTS_LABEL, 100, 200, 400 );
			BlueTableUtils.setColumnWidths( table, ACTIONS_LABEL, 60, 60, 60 );
		}
		// Must name the same columns isCellEditable allows: name, status and actions.
		table.setInteractiveColumns( new int[] { STATUS_COLUMN, NAME_COLUMN, ACTIONS_COLUMN } );
	}

	@Override
	public String getTitle()
	{
		return "App Dashboard";
	}

	/**
	 * Registers reload triggers for app-list updates and, when a live subscription exists, for
	 * dirty model graphs. Both listeners rebuild only while the tab is showing; tabShown reloads
	 * on display, which catches changes made while hidden.
	 */
	@Override
	public void rebuildUIComponentsAroundModelGraph()
	{
		//reload the UI when the apps change
		appsChangedListener = new BlueEventListener()
		{
			@Override
			public void eventHappened(final Object o)
			{
				if( isShowing() ) reloadUI();
			}
		};
		getAppModel().addAppsUpdatedListener( appsChangedListener );

		dirtyModelGraphListener = null;
		// With no live subscription, no dirty-model listener is created and the field stays null.
		final ConsoleUiClientModelSubscription sub = ConsoleMain.getLiveSubscription();
		if( sub != null )
		{
			dirtyModelGraphListener = new BlueEventListener()
			{
				@Override
				public void eventHappened(final Object o)
				{
					if( isShowing() ) reloadUI();
				}
			};
			sub.addDirtyModelGraphListener( dirtyModelGraphListener );
		}

		reloadUI();
	}

	/**
	 * Table that persists its sort state and derives row height from the large-text setting.
	 */
	protected class AppDashboardTable extends BlueJideTable
	{
		public AppDashboardTable()
		{}


		@Override
		public void sortChanged(final SortEvent e)
		{
			super.sortChanged(e);
			// Only the first sort column is stored, with its direction. An empty list stores -1,
			// which the constructor reads as "leave unsorted".
			final List sortCols = ( (SortableTableModel) getModel() ).getSortingColumns();
			if( sortCols.size() > 0 )
			{
				final ISortableTableModel.SortItem item = (ISortableTableModel.SortItem) sortCols.get(0);
				AppDashboardTab.this.getUIConfiguration().setAppDashboardSortingColumnIndex( item.getColumn() );
				AppDashboardTab.this.getUIConfiguration().setAppDashboardSortingDirection( item.isAscending() );
			}
			else
				AppDashboardTab.this.getUIConfiguration().setAppDashboardSortingColumnIndex( -1 );
		}

		@Override
		public int getRowHeight()
		{
			// Taller rows in large-text mode fit the larger fonts and icons chosen by the cell
			// panels.
			return AppDashboardTab.this.isLargeText() ? 56 : 36;
		}
	}

	/**
	 * The list must be built before the charts, because buildListPanel sets the `apps` field that
	 * buildChartPanel plots.
	 */
	protected void reloadUI()
	{
		//App Traffic Lights
		buildListPanel();

		//line charts at the bottom
		buildChartPanel();

		BlueSwingUtilities.reallyReallyRevalidate(this);
	}

	/**
	 * Builds an ART chart and a load chart from `apps`; when `apps` is null, the panel is left
	 * empty.
	 */
	protected void buildChartPanel()
	{
		//line charts at the bottom
		chartPanel.removeAll();

		if( apps != null )
		{
			final LineChartBuilder artLCB = LineChartBuilder.start().magnify( new Dimension( LINE_CHART_POPUP_WIDTH, LINE_CHART_POPUP_HEIGHT ) );
			artLCB.setChartDetailsPanelTitle( MetricType.AverageResponseTime );

			// Sorting by name fixes each app's colour index regardless of HashSet order, and both
			// charts use the same index, so an app has one colour in both charts.
			final ArrayList<Application> alphaSortApps = new ArrayList<Application>( apps );
			Collections.sort( alphaSortApps, new Comparator<Application>() {
				@Override
				public int compare(final Application o1, final Application o2)
				{
					return o1.getName().compareTo( o2.getName() );
				}
			} );

			final LineChartBuilder loadLCB = LineChartBuilder.start().magnify( new Dimension( LINE_CHART_POPUP_WIDTH, LINE_CHART_POPUP_HEIGHT ) );
			loadLCB.setChartDetailsPanelTitle( MetricType.Load );

			for( int i = 0; i < alphaSortApps.size(); i++ )
			{
				final Application app = alphaSortApps.get(i);
				// Both series come from the app's ART metric object, read once for ART and once
				// for load.
				final Number artValue = app.getArtMetric().getReportValue( MetricType.AverageResponseTime );
				// Apps with a null name or a null or zero value are skipped, but the index still
				// advances. For sorted apps A, B and C where B has ART 0, A gets colour 0 and C
				// gets colour 2.
				if( artValue != null && app.getName() != null && artValue.doubleValue() != 0.0 )
				{
					artLCB.addData(
							DatasetBuilder.start().
							data( app.getArtMetric(), MetricType.AverageResponseTime, MetricType.AverageResponseTime.getLongName(), app.getName() ).
							sortingNumber( artValue ).
							frozen().
							create().
							color( ChartColorHelper.getColor(i) ) );
				}
				final Number loadValue = app.getArtMetric().getReportValue( MetricType.Load );
				if( loadValue != null && app.getName() != null && loadValue.doubleValue() != 0.0 )
				{
					loadLCB.addData(
							DatasetBuilder.start().
							data( app.getArtMetric(), MetricType.Load, MetricType.Load.getLongName(), app.getName() ).
							sortingNumber( loadValue ).
							frozen().
							create().
							color( ChartColorHelper.getColor(i) ) );
				}
			}
			// The shared size group "chart" keeps the two charts the same size.
			chartPanel.add( artLCB.chartDetailsPanel(false), "grow, sg chart" );
			chartPanel.add( loadLCB.chartDetailsPanel(false), "grow, sg chart" );
		}
	}

	protected void buildListPanel()
	{
		// Evaluated before `apps` is replaced below, so it reflects the previous build; on the
		// very first build `apps` is null and this is true.
		final boolean noSelectedApps = (apps == null || apps.isEmpty());

		//App Traffic Lights
		listPanel.removeAll();

		this.listPanel.add(this.dashboardSelector, "growx, pushx, w ::600, aligny center, split 2");

		// Rechecked on every build, so the button follows the connected user's admin flag.
		this.editDashboardButton.setVisible(ConsoleMain.getConnectedUser().isAdmin());
		this.listPanel.add(this.editDashboardButton, "gapleft 8");

		// A fresh time-control panel is created and wired to this tab on each rebuild, using the
		// traffic-light analysis time.
		final LiveTimeControlsPanel ltcp = new LiveTimeControlsPanel( false, false, AppTrafficLightAnalyzer.TrafficLightAnalysisTime );
		ltcp.initActions(this);
		ltcp.refreshUI(this);
		listPanel.add( ltcp, "aligny center, wrap" );

		final Dashboard<ApplicationPolicy> dashboard = getSelectedDashboard();

		//as a convenience, populate with the top apps by load, but only if the user dashboard is empty,
		//there are no existing apps and the watched apps were never set manually
		if (dashboard != null && dashboard.isEmpty() && dashboard.isUserDashboard() && noSelectedApps
				&& !getOwningFrame().getProfileConfigurationCopy().areWatchedAppsManuallySet())
		{
			faultInTopAppsByLoad();
		}
		else	//otherwise take the apps of the selected dashboard
		{
			// Each dashboard element is resolved to an Application in the current model graph; a
			// null dashboard leaves the set, and so the table, empty.
			apps = new HashSet<Application>();
			if (dashboard != null)
				for (final ApplicationPolicy appPolicy: dashboard.getElements())
					apps.add( Application.findOrCreateApplication( appPolicy, getModelGraph() ) );
		}

		//Clear the table so we can set up the data (remove old elements from table)
		for( int ii = dashboardTableModel.getRowCount()-1; ii >= 0; ii-- )
		{
			// Rows are removed from last to first, so each removal leaves the lower indexes still
			// to be removed unchanged.
			dashboardTableModel.removeRow( ii );
		}

		// Rows are added in HashSet order; the table's sort decides what the user sees. Cells must
		// be added in column-constant order.
		for( final Application app : apps )
		{
			//build panels for different cells in the table
			final Vector<Object> cells = new Vector<Object>();
			cells.add( new AppNamePanel( app ) );
			cells.add( new AppStatusPanel( app ) );
			cells.add( new ArtPanel( getArtValue( app ) ) );
			cells.add( new LoadPanel( getLoadValue(app) ) );
			cells.add( new RecentEventsPanel( app ) );
			// Each remove cell is bound to the dashboard selected at build time.
			cells.add( new RemoveActionPanel( app, getSelectedDashboard() ) );
			dashboardTableModel.addRow( cells );
		}
		listPanel.add( scrollPane, "spanx 2, grow, push" );
	}

	/**
	 * Computes the top apps by load right away and shows them in this build. If any are found,
	 * their policies are sent to the server as the watched apps. Two separate profile copies are
	 * taken: one stays unchanged as the old state and the other receives the new watched set. With
	 * no top apps, `apps` becomes an empty set and no call is made.
	 */
	protected void faultInTopAppsByLoad()
	{
		final AppCenterTopApps apps = new AppCenterTopApps( getAppCenter(), new AppCenterTopApps.LoadData() );
		apps.computeTopNNow();
		this.apps = new HashSet<Application>( apps.getTopApps() );
		if( !this.apps.isEmpty() )
		{
			final Set<ApplicationPolicy> addedApps = new HashSet<ApplicationPolicy>();
			for( final Application app : this.apps )
			{
				addedApps.add( app.getAppPolicy() );
			}

			final ProfileConfiguration oldConfig = getOwningFrame().getProfileConfigurationCopy();
			final ProfileConfiguration newConfig = getOwningFrame().getProfileConfigurationCopy();
			newConfig.setWatchedApps( addedApps );

			(new SwingRmiCall("Initializing app dashboard") {
				@Override
				public void call() throws Exception {
					ConsoleMain.getServerConnection().changeProfileConfiguration( oldConfig, newConfig );
				}
			}).start();
		}
	}

	@Override
	public boolean allowShowHistoryButton()
	{
		return false;
	}


	/**
	 * Averages the load values over the last traffic-light analysis span from the app's ART
	 * metric. A null result is handled by LoadPanel and counts against activity in isAppActive.
	 */
	protected Number getLoadValue( final Application a )
	{
		return MetricUtils.getAverageOfLast( a.getArtMetric(), MetricType.Load, AppTrafficLightAnalyzer.TrafficLightAnalysisSpan );
	}

	/**
	 * Same as getLoadValue, but for average response time.
	 */
	protected Number getArtValue( final Application a )
	{
		return MetricUtils.getAverageOfLast( a.getArtMetric(), MetricType.AverageResponseTime, AppTrafficLightAnalyzer.TrafficLightAnalysisSpan );
	}

	/**
	 * The tab opts out of reports, snapshots, the app map, closing and duplication, and keeps no
	 * view state.
	 */
	@Override
	public boolean isReportable(final ReportType type)
	{
		return false;
	}

	@Override
	public boolean isSnapshotable()
	{
		return false;
	}

	@Override
	public boolean hasAppMap()
	{
		return false;
	}

	@Override
	public boolean isCloseable()
	{
		return false;
	}

	@Override
	public boolean isDuplicatable()
	{
		return false;
	}

	@Override
	public FactFinderTab createDuplicateTab()
	{
		return null;
	}

	@Override
	public String getTabToolTip() {
		return "App Dashboard";
	}


	@Override
	public AFactFinderTabViewState createViewState()
	{
		return null;
	}

	/**
	 * Name cell with a primary and a secondary label, greyed out for inactive apps. Its own mouse
	 * listener gives the same double-click and right-click actions as the table's listener.
	 */
	public class AppNamePanel extends JPanel implements Comparable<AppNamePanel> {

		private final Application app;

		public AppNamePanel(final Application app) {

			this.app = app;
			setLayout( new MigLayout("ins 1, gapy 0") );

			final BlueLabel primaryLabel = new BlueLabel(app.getPrimaryLabel()).noToolTip();
			primaryLabel.setFont( isLargeText() ? BlueFonts.LARGE_SEMIBOLD_HEADING_FONT2 : BlueFonts.LABEL_FONT_BOLD12 );

			final BlueLabel secondaryLabel = new BlueLabel(app.getSecondaryLabel()).fontSize(10.0F).noToolTip();
			secondaryLabel.setFont( isLargeText() ? BlueFonts.HEADING_FONT : BlueFonts.LABEL_FONT10 );

			// Setting tooltip text registers the panel with Swing's tooltip manager, which then
			// asks createToolTip below for the fancy tooltip.
			setToolTipText( app.getName() );

			if (!isAppActive(app)) {
				primaryLabel.setEnabled(false);
				secondaryLabel.setEnabled(false);
			}

			add( primaryLabel, "wrap" );
			add( secondaryLabel );

			addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( final MouseEvent e )
				{
					if( e.getClickCount() == 2 )
					{
						//open the app in the app explorer
						getOwningFrame().showAppExplorer( app );
					}
					else if( SwingUtilities.isRightMouseButton( e ) )
					{
						new AppDashboardContextMenu( app, getSelectedDashboard() ).show( e );
					}
				}
			} );
		}



		@Override
		public JToolTip createToolTip() {

			final JToolTip toolTip = new AppNameToolTip(this, app.getPrimaryLabel(), app.getSecondaryLabel(), isAppActive(app));
			return toolTip;
		}



		/**
		 * Always white, whatever background is set, so the cell looks the same in every row.
		 */
		@Override
		public Color getBackground() {
			return Color.WHITE;
		}



		@Override
		public int compareTo( final AppNamePanel other ) {
			// Sorting the name column orders rows by primary label text.
			return app.getPrimaryLabel().compareTo(other.app.getPrimaryLabel());
		}
	}



	/**
	 * Tooltip stacking the inactive notice (when the app is inactive), the bold primary label and
	 * the wrapped secondary label.
	 */
	private class AppNameToolTip extends AFancyTip {

		public AppNameToolTip(final JComponent component, final String primaryLabel, final String secondaryLabel, final boolean isAppActive) {
			super(component);

			tipPanel.setLayout( new MigLayout("flowy") );

			final BlueLabel secondary = new BlueLabel( secondaryLabel ).variableHeight(300);

			if (!isAppActive) {
				BlueLabel appActiveInfo = new BlueLabel(APP_NOT_ACTIVE_TEXT).fontSize(9.0F);
				tipPanel.add(appActiveInfo, "top" );
			}

			tipPanel.add( new BlueLabel(primaryLabel).bold(), "gap top 5" );
			// The secondary label's row is its preferred height plus 15 pixels; the label wraps at
			// the width given to variableHeight(300).
			tipPanel.add( secondary, "h " + (secondary.getPreferredSize().height + 15) + ", top" );
		}
	}

	/**
	 * An application counts as active if it is in the current app list or has recent ART or load values.
	 */
	protected boolean isAppActive(final Application app) {
		// True if the app's policy is found in the app model's list, or if either recent average
		// exists. Both averages are recomputed on each call, and every cell panel that checks
		// activity calls this.
		return (getModelGraph().getAppModel().findAppListApplication(app.getAppPolicy()) != null
				|| getArtValue(app) != null || getLoadValue(app) != null);
	}

	/**
	 * Shows at most the first three traffic-light summary messages, one per label in a single
	 * column.
	 */
	public class RecentEventsPanel extends JPanel {

		private final Application app;
		private ArrayList<JLabel> eventLabels = new ArrayList<JLabel>();

		public RecentEventsPanel(final Application app) {
			this.app = app;
			setLayout( new MigLayout( "ins 1, gap 1 1, flowy", "[]push[right]" ) );

			//put the events into label objects
			int counter = 0;
			for ( final String message : this.app.getTrafficLightState().getSummaryMessages() )
			{
				final JLabel eventLabel = new BlueLabel(message);
				eventLabel.setFont( isLargeText() ? BlueFonts.LARGE_BODYTEXT_FONT : BlueFonts.LABEL_FONT10 );
				eventLabels.add(eventLabel); //store the label objects for later

				// The counter rises after a label is added, so the loop stops after the third.
				// Fewer messages give fewer labels, and none gives an empty panel.
				if(++counter == 3) {
					break;
				}
			}
			refreshUI();
		}

		@Override
		public Color getBackground() {
			return Color.WHITE;
		}

		/**
		 * Re-adds the stored labels; it does not re-read the app's traffic-light state.
		 */
		public void refreshUI() {
			removeAll();
			for (JLabel label:eventLabels) {
				add(label);
			}
		}

	}

	/**
	 * ART cell: formatted value in black at a larger size, followed by the unit. With a null value
	 * it shows no text, and the stored value becomes 0 so compareTo can still sort it among zero
	 * readings.
	 */
	public class ArtPanel extends JLabel implements Comparable<ArtPanel>
	{
		private Number artValue;

		public ArtPanel(final Number artValue)
		{
			this.artValue = artValue;
			setHorizontalAlignment( SwingConstants.CENTER );
			setForeground( ZenlaVioColors.DARK_GRAY_70 );
			setFont(isLargeText() ? BlueFonts.LARGE_SEMIBOLD_BODYTEXT_FONT : BlueFonts.LABEL_FONT12);

			// HTML font size 20 in large-text mode and 14 otherwise; the unit after the span keeps
			// the label font.
			final int fontsize = isLargeText() ? 20 : 14;
			if( artValue != null )
			{
				setText( "<html><span style='color: black; font-size:" + fontsize + "'>" +
						NumberUtils.getFullDetailsFormat( this.artValue ) +
						"</span> " + MetricType.AverageResponseTime.getShortUnitsName() );
			}
			else
			{
				this.artValue = Integer.valueOf(0);
			}
		}

		@Override
		public int compareTo( final ArtPanel other ) {
			return Double.compare( artValue.doubleValue(), other.artValue.doubleValue() );
		}
	}

	/**
	 * Load cell, built and sorted the same way as ArtPanel but using load units.
	 */
	public class LoadPanel extends JLabel implements Comparable<LoadPanel>
	{
		private Number loadValue;

		public LoadPanel(final Number loadValue)
		{
			this.loadValue = loadValue;
			setHorizontalAlignment( SwingConstants.CENTER );
			setForeground( ZenlaVioColors.DARK_GRAY_70 );
			setFont( isLargeText() ? BlueFonts.LARGE_SEMIBOLD_BODYTEXT_FONT : BlueFonts.LABEL_FONT12 );

			final int fontsize = isLargeText() ? 20 : 14;
			if( loadValue != null )
			{
				setText( "<html><span style='color: black; font-size:" + fontsize + "'>" +
						NumberUtils.getFullDetailsFormat( this.loadValue ) +
						"</span> " + MetricType.Load.getShortUnitsName() );
			}
			else
			{
				this.loadValue = Integer.valueOf(0);
			}
		}


		@Override
		public int compareTo( final LoadPanel other ) {
			return Double.compare( loadValue.doubleValue(), other.loadValue.doubleValue() );
		}
	}

	/**
	 * Interactive cell holding the remove button. EditorExitedListener on the table handles the
	 * mouse leaving the cell while it is being edited.
	 */
	public class RemoveActionPanel extends JPanel implements InteractiveCell {
		private final Application app;
		private JButton deleteAppButton;
		private final Dashboard<ApplicationPolicy> dashboard;

		public RemoveActionPanel(final Application app, final Dashboard<ApplicationPolicy> dashboard) {
			this.app = app;
			this.dashboard = dashboard;
			setLayout( new MigLayout( "ins 1, gap 1 1, flowy, fill", "[grow, right]" ) );
			addMouseListener(new EditorExitedListener(table));
			refreshUI();
		}

		@Override
		public Color getBackground() {
			return Color.WHITE;
		}

		/**
		 * Recreates the button and its action on each refresh, so the action's enabled state is
		 * recomputed each time.
		 */
		@Override
		public void refreshUI() {
			removeAll();

			deleteAppButton = new JButton(new RemoveAppFromDashboardAction("x", AppDashboardTab.this, this.app.getAppPolicy(), this.dashboard));
			add(deleteAppButton, "center");
		}
	}

	/**
	 * Removes one application policy from a dashboard after confirmation, then reloads the tab and
	 * reselects that dashboard.
	 */
	class RemoveAppFromDashboardAction extends SwingRmiAction
	{
		private final AppDashboardTab tab;
		private final ApplicationPolicy appPolicy;
		private final Dashboard<ApplicationPolicy> dashboard;

		RemoveAppFromDashboardAction(final String label, final AppDashboardTab tab, final ApplicationPolicy appPolicy, final Dashboard<ApplicationPolicy> dashboard) {
			super(label);
			this.tab = tab;
			this.appPolicy = appPolicy;
			this.dashboard = dashboard;
			this.setEnabled(isConnectedToMS());
		}

		@Override
		public void setEnabled(final boolean b) {
			// Permission is folded into every setEnabled call. For a non-admin on a shared
			// dashboard, setEnabled(true) still leaves the action disabled.
			super.setEnabled(b && (ConsoleMain.getConnectedUser().isAdmin() || this.dashboard == null || this.dashboard.isUserDashboard()));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {

		    // The dashboard appears by its toString in the confirmation text.
		    final String message =
		    		"<html><p style='width: 300px;'>Remove '<b>" + this.appPolicy.getPrimaryLabel() +
		    				"</b>' from <b>" + this.dashboard + "</b>?";

		    final boolean shouldDelete = BlueDialog.showConfirmationDialog(
		    		this.tab,
		    		"Remove Application",
		    		message, "Remove");

		    if (!shouldDelete) {
		    	return;
		    }

		    // A user dashboard is stored as the watched apps of the profile configuration. Any
		    // other dashboard is changed through a copy of the client dashboards configuration
		    // with this policy removed. Both paths send the old and new state to the server.
		    if (this.dashboard.isUserDashboard()) {
		    	final ProfileConfiguration oldProfileConfig = this.tab.getOwningFrame().getProfileConfigurationCopy();
		    	final ProfileConfiguration newProfileConfig = this.tab.getOwningFrame().getProfileConfigurationCopy();

		    	newProfileConfig.removeWatchedApp(this.appPolicy);

		    	(new SwingRmiCall("Modifying app dashboard") {
		    		@Override
		    		public void call() throws Exception
		    		{
		    			ConsoleMain.getServerConnection().changeProfileConfiguration(oldProfileConfig, newProfileConfig);
		    		}

		    		@Override
		    		public void success() {
		    			refreshTabAndSelectDashboard();
		    		}
		    	}).start();
		    }
		    else {
		    	final DashboardsConfiguration oldDashboardsConfig = ClientDashboardsConfiguration.getCurrentCopy();
		    	final DashboardsConfiguration newDashboardsConfig = oldDashboardsConfig.copyWithModifiedAppDashboard(this.dashboard.copyRemove(this.appPolicy));

		    	(new SwingRmiCall("Modifying shared dashboard") {
		    		@Override
					public void call() throws Exception {
		    			ConsoleMain.getServerConnection().changeDashboardsConfiguration(oldDashboardsConfig, newDashboardsConfig);
					}

		    		@Override
		    		public void success() {
		    			refreshTabAndSelectDashboard();
		    		}

		    	}).start();
		    }

		}

		/**
		 * Reloads the tab, then reselects the dashboard that was just modified.
		 */
		protected void refreshTabAndSelectDashboard() {

			// Reloads first; the reselection is queued on the Swing event queue so it runs after
			// the current event finishes. If the id is no longer in the selector model, the first
			// entry is selected.
			this.tab.reloadUI();

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					RemoveAppFromDashboardAction.this.tab.setSelectedDashboardById(RemoveAppFromDashboardAction.this.dashboard.getId());
				}
			});
		}

	}

	/**
	 * Status cell showing the traffic-light icon, or the empty icon when the app is inactive. A
	 * right-click opens the alert context menu. The public app field is read by the table's mouse
	 * handler.
	 */
	public class AppStatusPanel extends JLabel implements Comparable<AppStatusPanel> {
		public final Application app;


		public AppStatusPanel(final Application app) {
			this.app = app;
			setHorizontalAlignment( SwingConstants.CENTER );

			if (!isAppActive(app)) {
				setIcon(
						isLargeText() ?
								TrafficLightState.TrafficLightColor.EMPTY.getLargeIcon() :
								TrafficLightState.TrafficLightColor.EMPTY.getSmallIcon() );
				setToolTipText( APP_NOT_ACTIVE_TEXT );
			}
			else {
				setIcon(
					isLargeText() ?
							app.getTrafficLightState().getColor().getLargeIcon() :
							app.getTrafficLightState().getColor().getSmallIcon() );
				setToolTipText( app.getTrafficLightState().getToolTipText() );
			}

			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked( final MouseEvent e )
				{
					if( SwingUtilities.isRightMouseButton( e ) )
					{
						new ArtMetricContextMenu( AppDashboardTab.this, app ).show( e );
					}
				}

			});

		}

		@Override
		public int compareTo(final AppStatusPanel other) {
			// Sorting the status column follows the traffic-light state's own ordering; the
			// default sort applies it descending.
			return app.getTrafficLightState().compareTo(other.app.getTrafficLightState());
		}
	}

	/**
	 * Six fixed columns whose classes are the cell panel types; any index outside them reports
	 * JPanel.
	 */
	public static class AppDashboardTableModel extends DefaultTableModel
	{
		public AppDashboardTableModel()
		{
			addColumn( NAME_LABEL );
			addColumn( STATUS_LABEL );
			addColumn( ART_LABEL );
			addColumn( LOAD_LABEL );
			addColumn( RECENT_EVENTS_LABEL );
			addColumn( ACTIONS_LABEL );
		}

		@Override
		public Class<?> getColumnClass(final int columnIndex)
		{
			switch( columnIndex )
			{
				case NAME_COLUMN:
					return AppNamePanel.class;
				case STATUS_COLUMN:
					return AppStatusPanel.class;
				case ART_VALUE_COLUMN:
					return ArtPanel.class;
				case LOAD_VALUE_COLUMN:
					return LoadPanel.class;
				case RECENT_EVENTS_COLUMN:
					return RecentEventsPanel.class;
				case ACTIONS_COLUMN:
					return RemoveActionPanel.class;
				default:
					return JPanel.class;
			}
		}

		// only the interactive columns are editable
		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex)
		{
			// Must stay in step with the interactive columns set in setDefaultColumnWidths.
			return columnIndex == STATUS_COLUMN || columnIndex == NAME_COLUMN
					|| columnIndex == ACTIONS_COLUMN;
		}
	}

	/**
	 * The dashboard has no single selected application.
	 */
	@Override
	public Application getSelectedApplication()
	{
		return null;
	}

	@Override
	public SubmodelQuery getSubmodelQuery()
	{
		// The tab only works on live data; any caller asking for a historical query gets an
		// exception.
		throw new RuntimeException( "Historical mode for dashboards not supported" );
	}


	@Override
	public YFilesModelMapper getYFilesModelMapper()
	{
		return yFilesModelMapper;
	}

	/**
	 * Used by faultInTopAppsByLoad to compute the top apps.
	 */
	public AppCenter getAppCenter()
	{
		return getOwningFrame().getAppCenter();
	}

	/**
	 * Per-app menu: explorer, properties, snapshots, correlation of its ART and load series,
	 * alerts, report, then removal from the given dashboard under the same permission rules as the
	 * remove button. Extenders run last.
	 */
	protected class AppDashboardContextMenu extends AFactFinderTabMenu
	{
		public AppDashboardContextMenu( final Application app, final Dashboard<ApplicationPolicy> dashboard )
		{
			super( AppDashboardTab.this );

			final ApplicationPolicy policy = app.getAppPolicy();
			add( viewAppInExplorer( app ) );
			add(new ViewAppProperties(AppDashboardTab.this, app));
			add( manageAppSnapshots( policy ) );
			addSeparator();

			final List datasets = new ArrayList();

			datasets.add( DatasetBuilder.start().data( app.getArtMetric(), MetricType.AverageResponseTime, app.getName() ).frozen().create() );
			datasets.add( DatasetBuilder.start().data( app.getArtMetric(), MetricType.Load, app.getName() ).frozen().create() );
			add( correlate( app, datasets, policy ) );

			addAlertOptions( app );
			add( generateReport( policy, null ) );
			addSeparator();
			add( new JMenuItem(new RemoveAppFromDashboardAction( "Remove from Dashboard", AppDashboardTab.this, policy, dashboard )) );

			runExtenders( app );
		}

	}

	@Override
	public JComponent getComponentByName( final String name )
	{
		return super.getComponentByName( name );
	}

	@Override
	public ITutorial createTutorial() {
		return new AppDashboardTutorial(this);
	}

	/**
	 * Reloads on every display, because the model listeners skip rebuilds while the tab is hidden.
	 * It records this tab as the default. In the express edition, the tutorial is hidden now and
	 * shown again on a later event, after the reload.
	 */
	@Override
	public void tabShown() {
		reloadUI();
		getUIConfiguration().setDefaultTab(1);
		if (ConsoleMain.isExpressEdition()) {
			Tutorial.hide(this);
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					Tutorial.show(AppDashboardTab.this);
				}});
		}

	}

	@Override
	public void setSelectedDashboardById(final UUID id) {
		// The lookup returns null both for a null id and for an id not in the model; either case
		// falls back to the first entry. Changing the selection fires the item listener, which
		// persists it and reloads.
		final Dashboard<ApplicationPolicy> dashboard = this.dashboardSelectorModel.getElementById(id);

		if (dashboard == null) {
			Globals.Log.warn("Attempted to select a dashboard with a null key. Selecting default dashboard.");
			this.dashboardSelector.setSelectedIndex(0);
		}
		else {
			this.dashboardSelector.setSelectedItem(dashboard);
		}
	}
}
