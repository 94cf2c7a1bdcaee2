/*
 * Builds a Swing panel that shows trace entries as an expandable, filterable, sortable tree table
 * above a details pane. It runs as a Trace Viewer or, when the entries carry a root entry, as a
 * Trace Explorer. The constructor derives the column list from the entries' event data and metric
 * source names and wraps one row per entry in a quick-filter model and then an auto-filter model.
 * It restores column visibility, sizes and sorting from the UI configuration and writes later
 * changes back to it. Table selection and app map selection are mirrored into each other, guarded
 * by a shared flag so an update does not bounce back. Each row computes its cell values per
 * column, with timestamps optionally shifted by a clock offset and a timeline bar scaled against a
 * parent or root time range.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.EventNodeUtils;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColumnPickerButton;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.help.ITutorialView;
import com.zenlavio.factfinder.ui.model.TraceEntrySelectedItem;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.BlueTableColumnChooserPopupMenuCustomizer;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.SpoolTraceReader;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.DirUtils;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapper;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class TraceViewerPanel extends JPanel implements TraceColumns, ITutorialView {
	/**
	 * Details are shown only when between one and this many rows are selected, so with 1 any
	 * multi-row selection clears the details pane.
	 */
	protected static final int MAX_ROWS_FOR_DETAILS_VIEW = 1;
    private static final String HelpId = "Cross Machine Trace View";
    /**
     * Latency differences below this many milliseconds (default 20) are shown in the Network
     * Latency column as text such as "< 20" instead of a number.
     */
    protected static final long networkLatencyThreshold = Globals.getConfigLong("zenlavio.factfinder.networkLatencyThreshold", 20);
	/**
	 * When true, buildColumns keeps the usually hidden columns and any column whose name starts
	 * with "Join.".
	 */
	protected static final boolean showAllTraceValues = Globals.getConfigBoolean("zenlavio.factfinder.ShowAllTraceValues", false);
	private static final int BigTextColumnWidth = 400;
	
    /** Defaults for the Trace Explorer visible columns if user-specified values are not found. */
	private static final List<String> DefaultTraceExplorerVisibleColumns = Arrays.asList(new String[] {
		"Transaction",
		"Timestamp",
		"Start Time",
		"ResponseTime",
		"ResponseTime (ms)",
		"End Time",
		"Timeline",
		"ThinkTime",
		"ThinkTime (ms)",
		"ResultCode",
		"Protocol"
	});
	
    /** Defaults for the Trace Viewer visible columns if user-specified values are not found. */
	private static final List<String> DefaultTraceViewerVisibleColumns = Arrays.asList(new String[] {
		"Transaction",
		"Timestamp",
		"Start Time",
		"ResponseTime",
		"ResponseTime (ms)",
		"End Time",
		"ThinkTime",
		"ThinkTime (ms)",
		"ResultCode",
		"Protocol"
	});

	/** Columns that should only be shown if requested. */
	protected static final List<String> UsuallyHiddenColumns = Arrays.asList(new String[] {
		"StitchingIDs",
		"StitchingCounts",
		"Match Type",
		"Match Cause",
		"Depth"
	});
	
	/** Values to show in the details table. */
	protected static final List<String> DefaultDetailsValues = Arrays.asList("Client Process", "Client Machine", "Server Process", 
			"Server Machine", "Transaction", "ResultCode", "ClientIPv4", "OriginIPv4", "ResponseTime", "BytesRequest", "BytesResponse",
			"Start Time", "Timeline", "Protocol", "Network Latency", "Type");
	
	/** Columns that should never be shown. */
	protected static final List<String> AlwaysHiddenColumns = Arrays.asList(new String[] {
		"Event Machine ID",
		"CMTV Process Policy",
		"NumCompletedResponses",
        "RequestID",
        "RequestPattern",
        "TimestampOffset",
        "TotalResponseTime",
        "TotalBytesResponse",
        "TotalBytesRequest",
        "Client Process Policy",
        "Capped",
        "SavedURL"
	});
    
    //==========================================================================

    private TraceDetailsPanel detailsPanel;
	/**
	 * Starts checked to match normalizeTimestamps; its action listener copies the checked state
	 * into that field and rebuilds the layout.
	 */
	private final JCheckBox normalizeTimestampsCheckbox = new JCheckBox("Normalize timestamps", true);
	/**
	 * Text is set by setRowCountLabel, for example "(12 of 40 entries)" while a filter hides rows,
	 * or "(1 entry)" when nothing is filtered.
	 */
	private final JLabel rowCountLabel = new JLabel9();
	private final JButton exportButton = new JButton("Export");
    private final ColumnPickerButton columnPickerButton;

    private final FactFinderFrame factFinderFrame;
	private final AppExplorerAppMap appMap;        // only set if we were called from FF GUI
	private final ModelGraph modelGraph;
	private final MetricFieldsFinder finder;     // only set if we were called from FF GUI
	/**
	 * Registered with the app map's model mapper only when appMap is non-null; otherwise this
	 * stays null.
	 */
	private final BlueEventListener mapSelectionListener;
	private final TraceViewerUtils.TraceViewerEntries entries;
	/**
	 * Non-null only in Trace Explorer mode; isTraceExplorer tests exactly this, and the root's
	 * event is highlighted in bold and sets the shared timeline range.
	 */
	private final TraceViewerEntry rootEntry;
	/**
	 * Quick text filter over the raw tree table model; fttm is built on its display model, so text
	 * filtering and header auto-filters combine.
	 */
	private final QuickTableFilterField qtff;
	private final FilterableTreeTableModel<TraceViewerRow> fttm;
	private final TraceTableScrollPane tableScrollPane;
	/**
	 * Raw column keys in display order; every model column index looks up this list, while the
	 * headers show the renamed forms produced by getColumnName.
	 */
	private final List<String> columns;
	private final JButton expandAll, collapseAll;
	private final String clockDifferenceText;
	/**
	 * Entry count taken at construction; 50000 or more adds the truncation notice in reloadUI.
	 */
	private final int rowCount;
    /**
     * Set while one side of the table/app map selection sync is pushing changes, so the listener
     * on the other side ignores the resulting events instead of starting a loop.
     */
    private volatile boolean ignoreSelectionUpdate;
    /**
     * Explorer-mode timeline range shared by every row; it is built lazily from the root entry on
     * the first Timeline value and cleared when normalization changes.
     */
    private TimeStuff masterTimeStuff;
    
    /** False if TimeStamp values in each column should be local to each machine. */
    public boolean normalizeTimestamps = true;

    /** Specified the global clock difference in ms. */
    public Long globalClockDiff = null;
    
    //==========================================================================
    //
    // Constructor(s) and Initialization
    //

    /**
     * Creates a new TraceViewerPanel.
     * 
     * @param entries the trace viewer entries to display
     * @param clockDifferenceText a string describing the global clock difference
     * @param modelGraph the model graph for these trace viewer entries
     * @param appMap the app map for these trace viewer entries. If null, 
     * interaction with the app map is skipped.
     */
    public TraceViewerPanel(TraceViewerUtils.TraceViewerEntries entries, String clockDifferenceText, Long globalClockDiff, ModelGraph modelGraph, 
    		AppExplorerAppMap appMap, FactFinderFrame factFinderFrame, MetricFieldsFinder finder, final String titlePart) {
    	// Fields are assigned before any model is built, because the row and column callbacks
    	// below read them.
    	this.entries = entries;
    	this.clockDifferenceText = clockDifferenceText;
        this.globalClockDiff = globalClockDiff;
    	this.modelGraph = modelGraph;
    	this.appMap = appMap;
    	this.factFinderFrame = factFinderFrame;
    	this.finder = finder;

    	// The mode is fixed here: a non-null root entry makes this a Trace Explorer panel, which
    	// changes the default columns, the stored preferences, the sorting and the row
    	// highlighting.
    	rootEntry = entries.rootEntry;
    	
    	setLayout(new MigLayout());

    	rowCount = entries.size();
    	// The column list is computed once; the anonymous models and TraceViewerRow.getValueAt all
    	// resolve column indexes through it.
    	columns = buildColumns(entries, true);

        // Each entry becomes a top-level row that builds its child rows recursively. An entry with
        // several BFS matches also gets one extra top-level row per match, while a single match
        // stays attached to its entry and feeds Network Latency, ThinkTime and the details pane.
        ArrayList<TraceViewerRow> rows = new ArrayList<TraceViewerRow>();
        for (TraceViewerEntry entry : entries) {
            rows.add(new TraceViewerRow(entry));
            if (entry.getBfsCount() > 1) {
            	for (TraceViewerEntry child : entry.getBfsMatches()) {
            		rows.add(new TraceViewerRow(child));
            	}
            }
        }


        TreeTableModel tableModel = new TreeTableModel<TraceViewerRow>(rows) {
            // Type 1 marks the tree column; TraceTableScrollPane.createTable receives this type
            // and builds a TreeTable row header only for that column.
            public int getColumnType(int columnIndex) {
              	String columnName = columns.get(columnIndex);
              	// the Transaction column is the header (tree) column
              	return (columnName.equals("Transaction") ? 1 : 0);
            }

            // Examples: "ResponseTime" becomes "ResponseTime (ms)", "NumRequests" becomes
            // "Requests" and "Timestamp" becomes "Start Time". Visibility lists, column widths and
            // renderers all match these display names, not the raw keys.
            public String getColumnName(int columnIndex) {
              	String colName = columns.get(columnIndex);
            	if (colName.contains("ResponseTime") || colName.contains("Network Latency") || colName.contains("ThinkTime")) {
            		colName += " (ms)";
            	}
              	// event columns are prefaced by Num in BFS event nodes
              	else if (colName.startsWith("Num")) {
              	    colName = colName.substring(3);
              	}
              	else if (colName.equals("Timestamp")) {
              	    colName = "Start Time";
              	}
              	return colName;
            }

            public int getColumnCount() {
                return columns.size();
            }

            // Every cell is read-only; the values are computed on each call rather than stored.
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

    	qtff = new QuickTableFilterField(tableModel);
    	// The extra document listener comes from BlueQuickTableFilterField and is attached to the
    	// same text field that drives the filter.
    	qtff.getTextField().getDocument().addDocumentListener(new BlueQuickTableFilterField.FilterDocumentListener(qtff.getTextField()));

    	fttm = new FilterableTreeTableModel<TraceViewerRow>(qtff.getDisplayTableModel()) {
    	    public boolean isColumnAutoFilterable(int columnIndex) {
    	    	// Only the Protocol column gets a header auto-filter dropdown; the check uses the
    	    	// display name.
    	    	return getColumnName(columnIndex).equals("Protocol");
    	    }
    	};
    	// Any change to the filtered model, including a new filter result, refreshes the row count
    	// label.
    	fttm.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				setRowCountLabel();
			}
    	});

    	tableScrollPane = new TraceTableScrollPane(fttm);
    	expandAll = new JButton("Expand All");
    	// Expand and collapse act on the row header table because that table holds the tree
    	// column.
    	expandAll.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			((TreeTable)(tableScrollPane.getRowHeaderTable())).expandAll();
    		}
    	});
    	collapseAll = new JButton("Collapse All");
    	collapseAll.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			((TreeTable)(tableScrollPane.getRowHeaderTable())).collapseAll();
    		}
    	});

    	// The main table holds every non-tree column; selection, sorting, visibility and
    	// preference handling all go through it.
    	final SortableTable mainTable = (SortableTable)tableScrollPane.getMainTable();

    	columnPickerButton = new ColumnPickerButton(mainTable, null, false);

    	mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mainTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent e) {
		    	// Intermediate events during a drag are skipped so the map and details are updated
		    	// once per final selection.
		    	if (e.getValueIsAdjusting()) {
		    		return;
		    	}
				// The selection is pushed to the app map only when a map exists and the change did
				// not come from mapSelectionChanged; the details pane is refreshed either way.
				if (TraceViewerPanel.this.appMap != null && !ignoreSelectionUpdate) {
					final ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					final SortableTreeTableModel model = (SortableTreeTableModel)mainTable.getModel();
				    try {
				    	ignoreSelectionUpdate = true;
						LinkedHashSet<MetricSource> selected = new LinkedHashSet<MetricSource>();
				    	// The map selection is cleared first, so it ends up matching the table
				    	// selection exactly, and an empty table selection leaves the map with
				    	// nothing selected.
				    	appMap.getYFilesModelMapper().clearAllFormsOfSelectionForEverythingEveryWhere();
						if (!lsm.isSelectionEmpty()) {
							final int minIndex = lsm.getMinSelectionIndex();
							final int maxIndex = lsm.getMaxSelectionIndex();
						    // Every index from min to max is tested because multiple-interval
						    // selection can leave gaps, for example rows 2 and 5 selected with 3
						    // and 4 not.
						    for (int i = minIndex; i <= maxIndex; i++) {
						    	if (lsm.isSelectedIndex(i)) {
						    		// View indexes are turned into rows through the sortable
						    		// model, so the right entry is found after sorting or
						    		// filtering.
						    		TraceViewerRow tvr = (TraceViewerRow)model.getRowAt(i);
						    		selected.add(tvr.getEntry().getModelElement());
							    	TraceEntrySelectedItem tesi = new TraceEntrySelectedItem(tvr.getEntry());
							    	appMap.getYFilesModelMapper().setSelected(tesi, true);
						    	}
						    }
						}
				    	appMap.centerAndRepaintLater(selected);
				    }
				    finally {
				    	// The flag is cleared in finally, so an exception from the map cannot
				    	// leave the map-to-table sync disabled.
				    	ignoreSelectionUpdate = false;
				    }
			    	appMap.getYFilesModelMapper().markPaintDirty();
					appMap.repaintGraphLater();
				}
				updateDetailsPanel();
		    }   
		});
		
		normalizeTimestampsCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
		        normalizeTimestamps = TraceViewerPanel.this.normalizeTimestampsCheckbox.isSelected();
		        // Clearing the shared range makes the next Timeline value rebuild it from the root
		        // entry with the new normalization setting.
		        masterTimeStuff = null;
		        // The layout is rebuilt so the checkbox tooltip reflects the new state.
		        reloadUI();
		        updateDetailsPanel();
		        BlueSwingUtilities.reallyReallyRevalidate(TraceViewerPanel.this);
			}
		});
		
		exportButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			// The suggested file name is the title part, or "traces" when none is given,
    			// passed through DirUtils.safeFileNamePart and given a ".csv" suffix.
    			final String t = titlePart == null ? "traces" : titlePart;
				final Window owningWindow = BlueSwingUtilities.getWindowAncestor(TraceViewerPanel.this);
				try {
					File file = SpoolTraceExporter.presentFileDialog(owningWindow, DirUtils.safeFileNamePart(t) + ".csv");
			        // A null file from the dialog means the user cancelled, and nothing is
			        // exported.
			        if (file != null) {
			        	detailsPanel.exportTraces(TraceViewerPanel.this, file, entries);
			        	updateDetailsPanel();
			        }
				}
				catch (Exception e) {
					// Any export failure is logged and shown in an error dialog instead of
					// propagating out of the button handler.
					Globals.Log.error("Exception exporting " + t + ": " + e, e);
					JOptionPane.showMessageDialog(owningWindow, "<html>Error occured during export:<br>" + e + "<br>", 
		   					 "Export Error", JOptionPane.ERROR_MESSAGE);
				}
			}
    	});
    	
		// SpoolTraceReader -gui shows the viewer without a console frame, on default settings
		final UIConfiguration uiConfiguration = factFinderFrame != null ? factFinderFrame.getUIConfiguration()
				: new UIConfiguration(new UIConfiguration.ConfigurationData(), UIConfiguration.SAVE_OR_NOT.DO_NOT_SAVE_FILE);
        // Explorer and Viewer keep separate stored table states, column sets and sort settings in
        // the same configuration.
        String storedTraceTableState = isTraceExplorer() ? uiConfiguration.getTraceExplorerState() : uiConfiguration.getTraceViewerState();
		if (storedTraceTableState != null) {
	   		// A stored state restores the column layout by name; without one, columns are
	   		// auto-sized and the three time-related columns get fixed widths.
	   		TableUtils.setTablePreferenceByName(tableScrollPane, storedTraceTableState);
	   	}
		else {
		   	TableUtils.autoResizeAllColumns(mainTable);
		   	
		   	setColumnWidth(mainTable, "Timeline", 90);
		   	setColumnWidth(mainTable, "Start Time", 80);
		   	setColumnWidth(mainTable, "End Time", 80);
		}
		
		// Fall back to the default visible columns if none are configured.
		 Set<String> columnsSet = isTraceExplorer() ? uiConfiguration.getTraceExplorerColumns() : uiConfiguration.getTraceViewerColumns();
		 // When no visible columns are configured, the mode's defaults are written into the
		 // configuration, so the read below and later add/remove calls start from them.
		 if (columnsSet == null || columnsSet.isEmpty()) {
			 Iterator<String> colIter = (isTraceExplorer()) ? DefaultTraceExplorerVisibleColumns.iterator() : DefaultTraceViewerVisibleColumns.iterator();
			 while(colIter.hasNext()) {
				 String next = colIter.next();
				 if (isTraceExplorer()) {
					 uiConfiguration.addTraceExplorerColumn(next);
				 }
				 else {
					 uiConfiguration.addTraceViewerColumn(next);
				 }
			 }
		 }
		 
		// Hides every column not in the configured set and collects the hidden model indexes for
		// the header column chooser menu.
		final List<Integer> initiallyHiddenColumns = chooseColumnsToShow(mainTable, isTraceExplorer() ? uiConfiguration.getTraceExplorerColumns() : uiConfiguration.getTraceViewerColumns());

        // right click to get customizable menu to show/hide/reorder columns
        final TableHeaderPopupMenuInstaller tableHeaderPopupMenuInstaller = new TableHeaderPopupMenuInstaller(mainTable);
        tableHeaderPopupMenuInstaller.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        // The header popup offers auto-resize and a column chooser that starts from the initially
        // hidden columns.
        tableHeaderPopupMenuInstaller.addTableHeaderPopupMenuCustomizer(new BlueTableColumnChooserPopupMenuCustomizer(initiallyHiddenColumns, mainTable));

        // Restore the stored sorting preference.
        if (!isTraceExplorer()) {
	        // The Trace Viewer restores the stored sort column and direction, or sorts by Start
	        // Time when none is stored.
	        Integer currentSortingColumnIndex = uiConfiguration.getTraceViewerSortingColumnIndex();
	        if (currentSortingColumnIndex != null) {
	        	((SortableTableModel)mainTable.getModel()).sortColumn(currentSortingColumnIndex, false, (uiConfiguration.getTraceViewerSortingDirection()));
	        }
	        else {
	        	mainTable.sortColumn("Start Time");
	        }
        }
        else {
        	// Assign each machine a position relative to the root entry's client and server machines.
            final Map<String, Integer> eventMachines = new HashMap<String, Integer>();
            // The root's client machine takes position 0 and its server machine position 1; other
            // machines are placed relative to these.
            eventMachines.put(rootEntry.getClientMachineName(), 0);
            eventMachines.put(rootEntry.getMetricSourceNameMap().get("Server Machine"), 1);
            final LinkedList<TraceViewerRow> skippedRows = new LinkedList<TraceViewerRow>();

            for (TraceViewerRow tvr : rows) {
				orderMachinesInRow(eventMachines, skippedRows, tvr);
            }

			// Rows whose two machines are both still unknown are retried from the head of the
			// queue; a retry that places nothing puts the row back at the tail, so the size stays
			// the same and the budget drops by one, which bounds the loop at 10000 fruitless
			// retries.
			int repeatedWaits = 10000;
            while (!skippedRows.isEmpty() && repeatedWaits > 0) {
            	int size = skippedRows.size();
            	orderMachinesInRow(eventMachines, skippedRows, skippedRows.remove());
            	if (size == skippedRows.size()) {
            		repeatedWaits--;
            	}
            }
        }

        // Wait until the UI components have been constructed in the event thread before
        // hooking up the event listener that syncs the fact finder configuration.
        SwingUtilities.invokeLater(new Runnable() {
            // Runs on the event thread after construction finishes, so setup-time column and sort
            // changes above do not trigger configuration writes.
            public void run() {
				mainTable.addPropertyChangeListener(
                    new PropertyChangeListener() {
                        public void propertyChange(final PropertyChangeEvent evt) {
							if (evt.getPropertyName().startsWith("TableColumnIdentifier")) {
								// The column name is the text after the last colon of the property
								// name.
								final String changedColumn = evt.getPropertyName().substring(evt.getPropertyName().lastIndexOf((int)':') + 1);
								// A null old value is treated as the column being hidden and
								// removes it from the visible set; any other value adds it.
								if (evt.getOldValue() == null) {
									// A column must have become hidden
									if (isTraceExplorer()) {
										uiConfiguration.removeTraceExplorerColumn(changedColumn);
									}
									else {
										uiConfiguration.removeTraceViewerColumn(changedColumn);
									}
								}
								else {
									if (isTraceExplorer()) {
										uiConfiguration.addTraceExplorerColumn(changedColumn);
									}
									else {
										uiConfiguration.addTraceViewerColumn(changedColumn);
									}
								}
							}

	                        // The whole table state is saved on every property change of the main
	                        // table, not only on column identifier changes.
	                        if (isTraceExplorer()) { 
	                        	uiConfiguration.setTraceExplorerState(TableUtils.getTablePreferenceByName(tableScrollPane));
	                        }
	                        else {
	        					uiConfiguration.setTraceViewerState(TableUtils.getTablePreferenceByName(tableScrollPane));
	                        }

							// We need to store a preference when sorting, as well.
							final List<ISortableTableModel.SortItem> sortItems = ((SortableTableModel)mainTable.getModel()).getSortingColumns();
	                        // Only the first sort key is stored; when there is none, -1 is written
	                        // as the sort column index.
	                        if (sortItems.size() > 0) {
	                        	ISortableTableModel.SortItem si = sortItems.get(0);
	                        	if (isTraceExplorer()) {
		                            uiConfiguration.setTraceExplorerSortingColumnIndex(si.getColumn());
		                            uiConfiguration.setTraceExplorerSortingDirection(si.isAscending());		                        	
	                        	}
	                        	else {
		                            uiConfiguration.setTraceViewerSortingColumnIndex(si.getColumn());
		                            uiConfiguration.setTraceViewerSortingDirection(si.isAscending());
	                        	}
	                        } else {
	                        	if (isTraceExplorer()) {
	                        		uiConfiguration.setTraceExplorerSortingColumnIndex(-1);
	                        	}
	                        	else {
	                        		uiConfiguration.setTraceViewerSortingColumnIndex(-1);
	                        	}
	                        }
                        }
                    }
                );
            }
	    });
		
		// The details pane must exist before reloadUI places it in the split pane and before
		// selectRootEntry fires the selection listener that fills it.
		detailsPanel = new TraceDetailsPanel(entries);

    	reloadUI();

    	// Without an app map, no map listener is registered and the table never pushes selection
    	// to a map.
    	if (appMap == null) {
    		mapSelectionListener = null;
    	}
    	else {
            mapSelectionListener = new BlueEventListener() {
                public void eventHappened(final Object eventSource) {
                    mapSelectionChanged();
                }
            };
            appMap.getYFilesModelMapper().addMapSelectionListener(mapSelectionListener);
            // Called once right away so rows already selected in the map start out selected in the
            // table.
            mapSelectionChanged();
    	}
    	
    	// select the first row
    	selectRootEntry();
    }
    
    /**
     * Selects the first row of the tree column table; in Explorer mode, model row 0 is converted
     * to its position in the sorted view, and any failure is logged rather than thrown.
     */
    protected void selectRootEntry() {
    	try {
    		JTable table = tableScrollPane.getTableAtColumn(0).getTable();
    		int sortedRow = 0;
    		
    		// unsorted row index is always 0 for most people. however it can be something else for Trace Explorer. So get the correct index
    		// for whatever is the first row after sorting.
    		TableModel tableModel = tableScrollPane.getModel();
    		if (isTraceExplorer()) {
    			sortedRow = 0;
			    tableModel = table.getModel();
    			if (tableModel instanceof SortableTableModel) {
        			sortedRow = ((SortableTableModel)tableModel).getSortedRowAt(sortedRow);
    			}
    		}
			table.setRowSelectionInterval(sortedRow, sortedRow);
    	}
    	catch (Exception e) {
    		Globals.Log.error("Error selecting root entry in trace table: " + e.getMessage());
    	}
    }
    
    /**
     * Sets the column width for the listed column.
     */
    protected void setColumnWidth(final JTable mainTable, final String columnName, final int preferredWidth) {
    	// JTable.getColumn throws IllegalArgumentException for an unknown identifier, so a missing
    	// column is silently skipped.
    	try {
    		final TableColumn col = mainTable.getColumn(columnName);
    		if (col != null) {
   				col.setPreferredWidth(preferredWidth);
    		}
    	}
    	catch (IllegalArgumentException e) {
    		// This might get thrown if the column name is not found. This is okay.
    	}
    }

	public List<String> getColumns() {
		return columns;
	}
	
	/**
	 * The metric fields finder takes precedence; the app map's policy is consulted only when no
	 * finder was given, and false is returned when neither exists.
	 */
	public boolean hasTxGroup() {
		if (finder != null) {
			return finder instanceof TxGroupMetricFieldsFinder;
		}
		else if (appMap != null) {
			return appMap.getAppPolicy() instanceof TxGroupApplicationPolicy;
		}
		
		return false;
	}
	
	/**
	 * Uses the same precedence as hasTxGroup: the finder's name first, then the policy's primary
	 * label, else null.
	 */
	public String getTxGroupName() {
		if (finder != null && finder instanceof TxGroupMetricFieldsFinder) {
			return ((TxGroupMetricFieldsFinder)finder).getName();
		}
		else if (appMap != null && appMap.getAppPolicy() instanceof TxGroupApplicationPolicy) {
			return ((TxGroupApplicationPolicy)appMap.getAppPolicy()).getPrimaryLabel();
		}
		
		return null;
	}
    
    //==========================================================================
    //
    // Public interface 
    
    /**
     * Returns get the table scroll pane.
     * 
     * @return the table scroll pane
     */
    protected TraceTableScrollPane getTableScrollPane() {
    	return tableScrollPane;
    }

    /**
     * Returns true if timestamp values should be normalized to the Management Server's clock.
     * 
     * @return true if timestamp values should have clock adjustments, false if they should be local
     */
    protected boolean isNormalizeTimestamps() {
    	return normalizeTimestamps;
    }
    
    /**
     * Returns the clock difference between the server and the client in ms. 
     */
    protected Long getGlobalClockDiff() {
    	return globalClockDiff;
    }
    
    //==========================================================================
    //
    // Private Helpers 
    
    /**
     * Listens for map selection changes.
     */
    private void mapSelectionChanged() {
		// Mirrors the app map selection into the table; it returns at once while the table
		// listener is pushing its own selection to the map.
		if (ignoreSelectionUpdate) return;
    	try {
        	ignoreSelectionUpdate = true;
	    	final JTable mainTable = tableScrollPane.getMainTable();
	    	mainTable.clearSelection();    	    	
	        // Walks the view rows and adds a one-row selection interval for each row whose entry
	        // the map reports as selected.
	        for (int i=0; i<mainTable.getRowCount(); i++) {
	        	final TraceViewerRow tvr = getTraceViewerRowAtIndex(mainTable, i);
	        	if (appMap.getYFilesModelMapper().isSelected(tvr.entry)) {
	        		mainTable.getSelectionModel().addSelectionInterval(i, i);
	        	}
	        }
	    	// Scrolls so the selected rows are visible after the map change.
	    	TableUtils.ensureRowSelectionVisible(mainTable);
    	}
    	finally {
    		ignoreSelectionUpdate = false;
    	}
    }
    
    /**
     * Returns true if the this is for the Trace Explorer; if false, then this is for the Trace Viewer.
     * 
     * @return true if the this is for the Trace Explorer; if false, then this is for the Trace Viewer
     */
    private boolean isTraceExplorer() {
    	// The mode is derived from the root entry alone: non-null means Trace Explorer.
    	return rootEntry != null;
    }

    /**
     * Returns the the trace table model.
     * 
     * @return the trace table model
     */
    public FilterableTreeTableModel<TraceViewerRow> getTraceTableModel() {
    	return fttm;
    }
    
    /**
     * Returns the total row count of specified table.
     * 
     * @return the total row count of specified model
     */
    private int getTotalRowCount() {
    	// Must now use the entire table, since using fttm will filter by "manual" filter.
    	return TableModelWrapperUtils.getActualTableModel(fttm).getRowCount();
    }
    
    /**
     * Hide columns that are not in the visibleColumns set.
     */
	private List<Integer> chooseColumnsToShow(final SortableTable sortableTable, final Collection<String> visibleColumns) {
		// Returns model indexes, collected from the highest index down, of the columns hidden
		// because their display name is not in the visible set; a null set falls back to the
		// mode's defaults.
		final List<Integer> hiddenColumnIndices = new ArrayList<Integer>();
		Collection<String> validColumns = visibleColumns;
		if (validColumns == null) {
			validColumns = isTraceExplorer() ? DefaultTraceExplorerVisibleColumns : DefaultTraceViewerVisibleColumns;
		}

		for (int index = sortableTable.getModel().getColumnCount() - 1; index >= 0; index--) {
			if (!validColumns.contains(sortableTable.getModel().getColumnName(index))) {
				TableColumnChooser.hideColumn(sortableTable, index);
				hiddenColumnIndices.add(index);
			}
		}
		
		return hiddenColumnIndices;
	}

    /**
     * Builds the a list of columns from the given trace entries. The list of columns is everything returned by the matching metric finder set, plus
     * the event data keys and a few fixed columns.
     */
    protected List<String> buildColumns(final List<TraceViewerEntry> entries, boolean sort) {
    	// Collects the union of metric source name keys and non-null event data keys over all
    	// entries and their descendants, then adds fixed columns and removes hidden ones.
    	Set<String> allColumns = new HashSet<String>();
    	for (TraceViewerEntry entry : entries) {
    		if (entry.getMetricSourceNameMap() != null) {
    			allColumns.addAll(entry.getMetricSourceNameMap().keySet());
    		}

    		addColumns(entry, allColumns);

    	}
		
		// These computed columns are added even when no event carries them, because getValueAt
		// derives their values.
		allColumns.add("Normalized URL"); 
		allColumns.add("Client Machine");
		allColumns.add("Timeline");
		allColumns.add("End Time");
		allColumns.add("Transaction");
		allColumns.add("Match Type");
		allColumns.add("Depth");
		// Always-hidden names are removed last, so a fixed column added above would also be
		// dropped if listed there.
		allColumns.removeAll(AlwaysHiddenColumns);
		
		// Unless every trace value is requested, the usually hidden columns (including the
		// just-added Match Type and Depth) and every column starting with "Join." are removed.
		if (!showAllTraceValues) {
			allColumns.removeAll(UsuallyHiddenColumns);
			Set<String> dependencies = new HashSet<String>();
			for (String colName : allColumns) {
				if (colName.startsWith("Join.")) {
					dependencies.add(colName);
				}
			}
			allColumns.removeAll(dependencies);
		}
		
		// A null key from the maps is dropped so that neither sorting nor the models see a null
		// column name.
		allColumns.remove(null);
	    final List<String> allColumnsList = new ArrayList<String>(allColumns);
	    if (sort) {
		    // Default columns come first in their default-list order, and the rest follow
		    // alphabetically; for example Transaction, Timestamp, then "BytesRequest" before
		    // "Client Process".
		    java.util.Collections.sort(allColumnsList, new Comparator<String>() {
				public int compare(final String s1, final String s2) {
					final List<String> defaultColumns = (isTraceExplorer()) ? DefaultTraceExplorerVisibleColumns : DefaultTraceViewerVisibleColumns;
					final int index1 = defaultColumns.indexOf(s1);
					final int index2 = defaultColumns.indexOf(s2);
					if (index1 == -1 && index2 == -1) {
						return s1.compareTo(s2);
					}
					
					// Otherwise, place the default columns first
					if (index1 == -1) {
						return 1;
					}
					if (index2 == -1) {
						return -1;
					}
					
					return index1 - index2;
				}
			});
	    }
	    
	    return allColumnsList;
    }
    
    /**
     * Assigns positions to the client and server machines of a row relative to the already known machines.
     * Rows without any known machine are queued in skippedRows.
     */
    private void orderMachinesInRow(final Map<String, Integer> eventMachines, final LinkedList<TraceViewerRow> skippedRows, TraceViewerRow tvr) {
    	// A client already placed puts an unplaced server one position further right but never
    	// before 2, so a client at -1 gives the server 2. A server already placed puts an unplaced
    	// client one position to its left. A row where neither machine is placed is queued for
    	// retry.
    	String clientMachine = tvr.getEntry().getClientMachineName();
    	String serverMachine = tvr.getEntry().getMetricSourceNameMap().get("Server Machine");
    	if (eventMachines.containsKey(clientMachine)) {
    		if (!eventMachines.containsKey(serverMachine)) {
    			int index = eventMachines.get(clientMachine) + 1;
    			eventMachines.put(serverMachine, Math.max(index, 2));
    		}
    	}
    	else if (eventMachines.containsKey(serverMachine)) {
    		int index = eventMachines.get(serverMachine) - 1;
    		eventMachines.put(clientMachine, index);
    	}
    	else {
    		skippedRows.add(tvr);
    	}
    }

    /**
     * Builds the UI.
     */
    private void reloadUI() {
    	// Everything is removed first because this runs again when the normalize checkbox changes.
    	removeAll();
    	
    	final JPanel controlPanel = new JPanel();
    	controlPanel.setLayout(new MigLayout("ins 0"));
    	controlPanel.add(qtff, "w 400");
        controlPanel.add(rowCountLabel);
    	controlPanel.add(expandAll, "gapx 20");
    	controlPanel.add(collapseAll);
    	// The normalize checkbox is offered only when a Start Time column exists in the main
    	// table.
    	if (tableScrollPane.getColumn(tableScrollPane.getMainTable(), "Start Time") != null) {
    	    final String normalizeTimestampsTooltip;
    	    // The tooltip describes the checked state, or the local-clock state, or the supplied
    	    // clock difference text when one exists.
    	    if (normalizeTimestampsCheckbox.isSelected()) {
                normalizeTimestampsTooltip = "Timestamps are normalized to the Management Server's clock";
            } else
            if (clockDifferenceText == null) {
                normalizeTimestampsTooltip = "Timestamps are based on each machine's local clock";
            }
            else {
                normalizeTimestampsTooltip = clockDifferenceText;
            }
            normalizeTimestampsCheckbox.setToolTipText(normalizeTimestampsTooltip);
    	    controlPanel.add(normalizeTimestampsCheckbox, "");
    	}
    	controlPanel.add(exportButton);
    	controlPanel.add(columnPickerButton, "pushx, right, bottom");
    	add(controlPanel, "growx");
    	
    	// Large result sets add a red notice line under the controls.
    	if (rowCount >= 50000) {
			JLabel infoLabel = new JLabel(SpoolTraceReader.TruncationMessage);
			infoLabel.setForeground(ZenlaVioColors.STATUS_RED);
			add(infoLabel, "newline, gapx 30");
    	}
    	
    	// Trace Table
		final JideSplitPane tablesPanel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		// The trace table sits above the details pane, and the first pane is given 0.3 of the
		// split.
		tablesPanel.add(tableScrollPane);
		tablesPanel.add(detailsPanel);
		add(tablesPanel, "newline, dock center, w 1200, wrap");
		tablesPanel.setProportionalLayout(true);
		tablesPanel.setProportions(new double[] {0.3});
		tablesPanel.setShowGripper(true);
    	
    	// Refreshed here so the label is right even before any model event fires.
    	setRowCountLabel();
    }
    
    /**
     * Recursively adds the non-null event data keys of an entry and all its descendants; a single
     * BFS match adds Network Latency, and an entry with a root entry adds Match Cause.
     */
    protected static void addColumns(final TraceViewerEntry entry, final Set<String> columns) {
    	final Map<String, Object> map = EventNodeUtils.getDataAsMap(entry.getEvent());
    	for (Map.Entry<String, Object> me : map.entrySet()) {
    		if (me.getValue() != null) {
    			columns.add(me.getKey());
    		}
    	}
    	
    	for (TraceViewerEntry e : entry.getChildren()) {
    		addColumns(e, columns);
    	}
    	
    	if (entry.getBfsCount() == 1) {
    		columns.add("Network Latency");
    	}
    	
    	if (entry.getRootEntry() != null) {
    		columns.add("Match Cause");
    	}
    }

    /**
     * Returns the TraceViewerRow at the given index.
     * 
     * @param table the table
     * @param index the row index
     * @return the TraceViewerRow at the given index
     */
    private static TraceViewerRow getTraceViewerRowAtIndex(JTable table, int index) {
    	// The row index must be a view index of a table whose model is a SortableTreeTableModel.
    	return (TraceViewerRow)((SortableTreeTableModel)table.getModel()).getRowAt(index);
    }
    
    /**
     * Returns a normalized variant of an timestamp value, taking into account the timestamp offset, if applicable.
     * 
     * @param event the event node
     * @param globalClockDiff a specified global clock difference in ms
     * @param normalize if true, the clock offset is applied
     * @param checkOffset if true, the clock offset is applied as well; globalClockDiff is used if set, otherwise any TimestampOffset
     * @return the normalized timestamp value
     */
    public static long normalizeTimeStampValue(IEventNode event, Long globalClockDiff, boolean normalize, boolean checkOffset) {
		// The offset is applied when either flag is true, and globalClockDiff wins over the
		// event's TimestampOffset. Example: Timestamp 10000 with globalClockDiff 250 gives 10250;
		// with a null diff and TimestampOffset -40 it gives 9960; with both flags false it stays
		// 10000.
		long timeStamp = event.getDateData("Timestamp");
    	if (checkOffset || normalize) {
        	Long offset = globalClockDiff != null ? globalClockDiff : event.getOptionalLongData("TimestampOffset");
        	if (offset != null) {
        		timeStamp += offset;
        	}
    	}
    	return timeStamp;
    }
    
    /**
     * Represents a row in the trace viewer table.
     */
    public class TraceViewerRow extends DefaultExpandableRow {
		/**
		 * The trace entry whose event supplies every value in this row.
		 */
		private final TraceViewerEntry entry;
		private final TraceViewerRow pvnParent;

		public TraceViewerRow(TraceViewerEntry entry) {
	    	this(entry, null);
		}
		
		/**
		 * A top-level row with children records itself as pvnParent, a top-level row without
		 * children records null, and each child row records the row that created it; the Timeline
		 * column scales bars against this row.
		 */
		public TraceViewerRow(TraceViewerEntry entry, TraceViewerRow pvnParent) {
			this.entry = entry;
			
			// A top-level row with children is its own pvnParent; child rows share their parent's.
			this.pvnParent = (pvnParent == null && entry.getChildren().size() > 0) ? this : pvnParent;
			for (TraceViewerEntry child : entry.getChildren()) {
				addChild(new TraceViewerRow(child, this));
			}
		}

		public TraceViewerEntry getEntry() {
			return entry;
		}
		
		/**
		 * True only for top-level rows that have children, since child rows always point to
		 * another row.
		 */
		public boolean isParent() {
			return pvnParent == this;
		}

        public Object getValueAt(int columnIndex) {
        	// The column key is the raw name, not the renamed header, so "Timestamp" and
        	// "ResponseTime" are matched here.
        	final String columnName = columns.get(columnIndex);
        	final String clientMachineName = entry.getClientMachineName();
        	final Map<String, String> metricSourceNameMap = entry.getMetricSourceNameMap();
        	final IEventNode event = entry.getEvent();

        	if (columnName.equals("Transaction")) {
                // The tree column holds an EventColumn label, which ToolTipTextRenderer returns
                // directly as the cell component.
                return new EventColumn(entry, globalClockDiff, normalizeTimestamps);
        	}
        	if (columnName.equals("Normalized URL")) {
        		// The pattern is shown only for events that carry a SavedURL; other rows get an
        		// empty string.
        		return event.getStringData("SavedURL") != null ? entry.getPattern() : "";
        	}
        	if (columnName.equals("Match Type")) {
        		return entry.getMatchType().toString();
        	}
        	if (columnName.equals("Depth")) {
        		return entry.getDepth();
        	}
        	if (columnName.equals("Match Cause")) {
        		return entry.getRootEntry() == null ? null : entry.getRootEntry().toShortString();
        	}
        	// Builds the start and duration of this row's bar, with the clock offset always
        	// applied, plus the range it is drawn against.
        	if (columnName.equals("Timeline")) {
        		try {
	        		TimeStuff tts = new TimeStuff();
	        		tts.start = normalizeTimeStampValue(event, globalClockDiff, normalizeTimestamps, true);
	        		tts.duration = TraceViewerUtils.getResponseTime(event);
	        		// In Explorer mode every row shares one range: the root's start minus the slop
	        		// time, spanning the root's response time plus twice the slop. Example: root
	        		// start 5000, response 300 and slop s give a range from 5000 - s lasting 300 +
	        		// 2s.
	        		if (isTraceExplorer()) {
	        			if (masterTimeStuff == null) {
	        				masterTimeStuff = new TimeStuff();
	        				masterTimeStuff.start = normalizeTimeStampValue(rootEntry.getEvent(), globalClockDiff, normalizeTimestamps, true) - 
	        					TraceViewerUtils.getSlopTime();
	        				masterTimeStuff.duration = TraceViewerUtils.getResponseTime(rootEntry.getEvent()) + (TraceViewerUtils.getSlopTime() * 2);
	        			}
	            		tts.rootTimeStuff = masterTimeStuff;
	        		}
	        		else {
	        			// In Viewer mode the range comes from this row's pvnParent with the same
	        			// slop margins; a top-level row without children gets no range, and the
	        			// renderer then draws no bar.
	        			if (pvnParent != null) {
	        				tts.rootTimeStuff = new TimeStuff();
	        				tts.rootTimeStuff.start = normalizeTimeStampValue(pvnParent.getEntry().getEvent(), globalClockDiff, normalizeTimestamps, true) 
	        					- TraceViewerUtils.getSlopTime();
	        				tts.rootTimeStuff.duration = TraceViewerUtils.getResponseTime(pvnParent.getEntry().getEvent()) + 
	        					(TraceViewerUtils.getSlopTime() * 2);
	        			}
	        		}
	            	return tts;
        		}
        		catch (Exception e) {
        			// Any failure while reading times yields a null cell, which the timeline
        			// renderer paints as an empty background.
        			return null;
        		}
        	}
        	if (columnName.equals("Timestamp")) {
        		// Start Time applies the clock offset only when normalization is on, unlike
        		// Timeline and the tree column, which always apply it.
        		return normalizeTimeStampValue(event, globalClockDiff, normalizeTimestamps, false);
        	}
        	if (columnName.equals("End Time")) {
            	final Long duration = TraceViewerUtils.getResponseTime(event);
            	// No response time means no End Time; otherwise End Time is the start plus the
            	// response time, for example 10250 + 120 = 10370.
            	if (duration == null) return null;
            	return normalizeTimeStampValue(event, globalClockDiff, normalizeTimestamps, false) + duration;
        	}
        	if (columnName.equals("ResponseTime")) {
        		return TraceViewerUtils.getResponseTime(event);
        	}
        	if (columnName.equals("BytesRequest")) {
        		// Per-event byte counts are preferred, and the Total variant is the fallback; with
        		// neither present the cell is empty.
        		if (event.containsKey("BytesRequest")) return event.getLongData("BytesRequest");
        		if (event.containsKey("TotalBytesRequest")) return event.getLongData("TotalBytesRequest");
        		return null;
        	}
        	if (columnName.equals("BytesResponse")) {
        		if (event.containsKey("BytesResponse")) return event.getLongData("BytesResponse");
        		if (event.containsKey("TotalBytesResponse")) return event.getLongData("TotalBytesResponse");
        		return null;
        	}
        	if (columnName.equals("Client Machine")) {
        		final String s = clientMachineName;
        		// A null client machine name falls through to the event data lookup at the end.
        		if (s != null) return s;
        	}
        	else if (columnName.equals("StitchingIDs")){
        		return getStitchingIds(event);
        	}
        	else if (columnName.equals("StitchingCounts")){
        		return getStitchingCounts(event);
        	}
        	else if (columnName.equals("Protocol")) {
        		String protocolCode = entry.getProtocol();
        		// Protocol codes are shown through their Protocol label; a missing code gives an
        		// empty cell.
        		return protocolCode == null ? null : Protocol.get(protocolCode).getLabel();
        	}
        	else if (columnName.equals("Network Latency")) {
        		// Latency is defined only with exactly one BFS match: this event's response time
        		// minus the match's. Example: 120 - 95 = 25 shows 25, while 120 - 110 = 10 shows
        		// "< 20" with the default threshold.
        		if (entry.getBfsCount() != 1) return null;

        		final long latencyTime = TraceViewerUtils.getResponseTime(event) - TraceViewerUtils.getResponseTime(entry.getBfsMatches().iterator().next().getEvent());
        		return latencyTime >= TraceViewerPanel.networkLatencyThreshold ? latencyTime : ("< " + networkLatencyThreshold);
        	}
        	else if (columnName.equals("ThinkTime")) {
        		// With exactly one BFS match, ThinkTime is read from the matched event instead of
        		// this one.
        		if (entry.getBfsCount() == 1) {
        			IEventNode event2 = entry.getBfsMatches().iterator().next().getEvent();
            		return event2.containsKey("ThinkTime") ? event2.getIntData("ThinkTime") : null;
        		}
        		return event.containsKey("ThinkTime") ? event.getIntData("ThinkTime") : null;
        	}
        	else {
        		// Metric source names such as machine and process names take precedence over event
        		// data with the same key.
        		if (metricSourceNameMap != null && metricSourceNameMap.containsKey(columnName)) {
	            	return metricSourceNameMap.get(columnName);
	            }
        	}
        	// Remaining columns and fall-throughs read the raw event data map, giving null for
        	// keys the event lacks.
        	final Map<String, Object> map = EventNodeUtils.getDataAsMap(event);
        	return map.get(columnName);
        }
    }
    
    /**
     * Joins each StitchingIDs byte array as a bracketed hex string separated by ", "; a missing or
     * empty array gives null.
     */
    public static String getStitchingIds(IEventNode event) {
    	final byte[][] stitchingIdsArray = event.getBytesArrayData("StitchingIDs");
    	if (stitchingIdsArray != null && stitchingIdsArray.length > 0) {
    		String s = "";
    		for (int i = 0; i < stitchingIdsArray.length; i++) {
    			if (i > 0) {
    				s += ", ";
    			}
    			s += "[" + ByteUtils.bytesToHexString(stitchingIdsArray[i]) + "]";
    		}
    		return s;
    	}
    	return null;
    }
    
    /**
     * Formats the counts as "[3], [1]" style text; a missing or empty array gives null.
     */
    public static String getStitchingCounts(IEventNode event) {
    	final int[] stitchingCountsArray = event.getIntArrayData("StitchingCounts");
    	if (stitchingCountsArray != null && stitchingCountsArray.length > 0) {
    		String s = "";
    		for (int i = 0; i < stitchingCountsArray.length; i++) {
    			if (i > 0) {
    				s += ", ";
    			}
    			s += "[" + stitchingCountsArray[i] + "]";
    		}
    		return s;
    	}
    	return null;
    }
    
    /**
     * Returns the owning FactFinderFrame.
     * 
     * @return the owning FactFinderFrame
     */
    public FactFinderFrame getOwningFrame() {
    	return factFinderFrame;
    }

    // ITutorialView
	public ITutorial createTutorial() { return new TraceViewerTutorial(this); }
	/**
	 * Lets the tutorial locate the trace table or this panel by name; any other name gives null.
	 */
	public JComponent getComponentByName(String sComponentName) { 
		if ("traceTable".equals(sComponentName)) {
			return tableScrollPane.getMainTable(); 
		}
		else if ("traceViewer".equals(sComponentName)) {
			return this;
		}
		return null; 
	}
	
	/**
	 * Scroll pane whose tree column becomes a TreeTable row header and whose other columns get
	 * timeline, timestamp, style and click handling.
	 */
	public class TraceTableScrollPane extends TableScrollPane {

		public TraceTableScrollPane(FilterableTreeTableModel<TraceViewerRow> model) {
			// The true flag places columns of non-zero type, here only Transaction, in the row
			// header table.
			super(model, true);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		@Override
		protected JTable createTable(TableModel model, boolean multipleLine, int rowHeaderTable) {
			// 1 is the header (tree) column type
			if (rowHeaderTable == 1) {
		    	// The tree column table uses the tooltip renderer, which passes EventColumn labels
		    	// through unchanged, and keeps its cells left-aligned.
		    	TreeTable tt = new TreeTable(model);
		    	tt.getColumn("Transaction").setPreferredWidth(450);
		    	tt.setDefaultCellRenderer(new ToolTipTextRenderer());
		    	// Double-click expansion is turned off so that a double click opens the Trace
		    	// Explorer through the mouse listener instead.
		    	tt.setDoubleClickEnabled(false);
		    	customize(tt, false);
		    	addMouseClickListener(tt);
		    	return tt;
			}
			else {
		        // Main table columns get the timeline bar, the formatted timestamps and
		        // right-aligned numbers.
		        final JTable table = super.createTable(model, multipleLine, rowHeaderTable);
		        adjustTimelineColumn(table);
		        adjustTimestampColumns(table);
		        customize(table, true);
		    	addMouseClickListener(table);
		        return table;
			}
		}
		
	    /** Listens for right clicks from users. */
    	private void addMouseClickListener(final JTable table) {
    		table.addMouseListener(new MouseAdapter() {
    			public void mouseClicked(final MouseEvent evt) {
		            int row = table.rowAtPoint(evt.getPoint());
		            // Clicks are ignored outside any row, when no model graph is available, and on
		            // capped entries.
		            if (row == -1 || modelGraph == null) return;
		            final TraceViewerRow tvr = getTraceViewerRowAtIndex(table, row);
		            if (tvr.entry.isCapped()) return;
		            if (SwingUtilities.isRightMouseButton(evt)) {
		                // A right click replaces a single selection with the clicked row but keeps
		                // a multi-row selection, so the menu can act on several rows.
		                if (table.getSelectedRowCount() <= 1) {
	            			table.getSelectionModel().setSelectionInterval(row, row);
		                }
		        		new TraceViewerContextMenu(tvr).show(evt.getComponent(), evt.getX(), evt.getY());
		            } else {
		                if (SwingUtilities.isLeftMouseButton(evt)) {
		                	// A left double click opens the Trace Explorer rooted at the clicked
		                	// row's entry.
		                	if (evt.getClickCount() == 2) {
		                		showTraceExplorer(tvr, null);
		                	}
		                }
		            }
	            }
	        });
    	}
    	
    	/**
    	 * Modifies the default table to have the following properties:
    	 *   - cells are right-justified if rightJustifyNumbers is set, except IP address and URL columns
    	 *   - expanded parent rows and the root entry are bold; the root entry is framed
    	 */
    	private void customize(final JTable table, final boolean rightJustifyNumbers) {
            ((CellStyleTable) table).setCellStyleProvider(new CellStyleProvider() {
                // A fresh style is built per cell: white background, alignment by column, and bold
                // for expanded parents and the root entry.
                public CellStyle getCellStyleAt(TableModel model, int row, int column) {
                	final TraceViewerRow tvr = (TraceViewerRow)((SortableTreeTableModel)model).getRowAt(row);
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setBackground(Color.WHITE);
                    // IP address and URL columns are always left-aligned
                    boolean alignRight = rightJustifyNumbers;
                    String colName = model.getColumnName(column);
                    // IP address and Normalized URL columns stay left-aligned even in the
                    // number-aligned main table.
                    if (colName.contains("IPv") || "Normalized URL".equals(colName)) {
                    	alignRight = false;
                    }
                    cellStyle.setHorizontalAlignment(alignRight ? SwingConstants.RIGHT : SwingConstants.LEFT);
                    if (tvr.hasChildren() && tvr.isExpanded()) {
                        cellStyle.setFontStyle(Font.BOLD);
                    }
                    
                	// The root row is found by identity of its event object, and it is framed with
                	// top and bottom lines.
                	if (rootEntry != null && tvr.entry.getEvent() == rootEntry.getEvent()) {
                        cellStyle.setFontStyle(Font.BOLD);
                        cellStyle.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, ZenlaVioColors.DARK_GRAY_40));
                	}

                    return cellStyle;
                }
            });

            // Each table gets a filterable header that allows several selected values per column;
            // only Protocol is auto-filterable per the model.
            AutoFilterTableHeader header = new AutoFilterTableHeader(table);
            header.setAutoFilterEnabled(true);
            header.setUseNativeHeaderRenderer(true);
            header.setAllowMultipleValues(true);
            header.setShowFilterIcon(true);
            table.setTableHeader(header);

            // Copy and drag go through a transfer handler that is given this panel.
            table.setTransferHandler(new TraceViewerTableTransferHandler(null, TraceViewerPanel.this));

		}
    	
    	/**
    	 * Builds a menu action that opens the Trace Explorer for the given row and passes the
    	 * listener through.
    	 */
    	public AbstractAction buildShowTraceExplorerAction(final TraceViewerRow tvr, final BlueEventListener<TraceExplorer> tteListener) {
    		return new AbstractAction("View Trace Explorer") {
				public void actionPerformed(ActionEvent evt) {
					showTraceExplorer(tvr, tteListener);
				}
    		};
    	}
    	
    	private void showTraceExplorer(final TraceViewerRow tvr, final BlueEventListener<TraceExplorer> tteListener) {
			final BlueFrame parentFrame = (BlueFrame)BlueSwingUtilities.getWindowAncestor(TraceViewerPanel.this);
			TraceViewerEntry te = tvr.getEntry();
			// The clicked entry is copied into a new entry marked as a match root, so the explorer
			// opens with it as its root.
			TraceViewerEntry newEntry = new TraceViewerEntry(te.getModelElement(), te.getMetricSourceNameMap(), te.getPattern(), te.getProtocol(), te.getEvent(), te.getPvnParent(), 
					true, CmtvWalker.MatchType.MATCH_ROOT, modelGraph, 0, null);
			// The explorer needs the main frame to be showing; otherwise the user is offered to
			// close this viewer.
			if (factFinderFrame.isShowing()) {
				factFinderFrame.showTraceExplorer(newEntry, modelGraph, parentFrame, tteListener);
			}
			else {
				final Object[] options = new Object[] {
						"Close",
						"Cancel"
				};
				// showOptionDialog returns the chosen option's index, and "Close" at index 0
				// equals YES_OPTION, so choosing it closes the parent frame.
				if (JOptionPane.showOptionDialog(parentFrame, "Trace Explorer is not available for this Trace Viewer because its parent window been closed.\n" +
						"Do you want to close this Trace Viewer?", "Trace Viewer", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, 
						null, options, options[0]) == JOptionPane.YES_OPTION) {
					parentFrame.closeBlueFrame();
				}
			}
    	}
    	
    	public class TraceViewerContextMenu extends JPopupMenu {
    		
    		public TraceViewerContextMenu(final TraceViewerRow tvr) {
    			super();
   				// "View Trace Explorer" is offered only for a single selected row.
   				if (tableScrollPane.getMainTable().getSelectedRowCount() <= 1) {
   					add(buildShowTraceExplorerAction(tvr, null));
   					add(new JSeparator());
   				}
        		// Copy reuses the main table's own copy action, so it copies whatever that action
        		// copies from the current selection.
        		final Action copyAction = tableScrollPane.getMainTable().getActionMap().get("copy");
        		if (copyAction != null) {
            		final JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
                		public void actionPerformed(final ActionEvent e) {
                			copyAction.actionPerformed(new ActionEvent(tableScrollPane.getMainTable(), ActionEvent.ACTION_PERFORMED, null));
            			}
            		});
            		copyItem.setActionCommand((String)TransferHandler.getCopyAction().getValue(javax.swing.Action.NAME));
        			add(copyItem);
        		}
        		add(new JMenuItem(new AbstractAction("Select All") {
            		public void actionPerformed(final ActionEvent e) {
            			tableScrollPane.getMainTable().selectAll();
        			}
        		}));
    		}
    	}
        
    	/**
    	 * Sets the Start Time and End Time columns to display the Timestamp column in the table in a human-readable data format.
    	 * The tooltip shows the long format of the date/time.
    	 * 
    	 * @param table the table whose timestamp column is to be modified 
    	 */
        private void adjustTimestampColumns(final JTable table) {
   			// Values are epoch milliseconds as Long; cells show the short time format with the
   			// long date format as tooltip, and null cells are blank.
   			DefaultTableCellRenderer timestampRenderer = new DefaultTableCellRenderer() {
				@Override
    			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    				if (value != null) {
    					final Date d = new Date((Long)value);
					    setText(DateUtils.TIME_TABLE_MS.format(d));
					    setToolTipText(DateUtils.DATE_LONG.format(d));
    				}
    				else {
					    setText("");
					    setToolTipText(null);
    				}
    				return this;
    			}
    			
    		};
   			
    		TableColumn column = getColumn(table, "Start Time");
    		if (column != null) {
        		column.setCellRenderer(timestampRenderer);
    		}
    		column = getColumn(table, "End Time");
    		if (column != null) {
        		column.setCellRenderer(timestampRenderer);
    		}
        }
        
        /**
         * Modifies the table cells under the Timeline column so that each cell renders as a small bar, with respect to the Trace timeline.
         */
        private void adjustTimelineColumn(final JTable table) {
    		// Replaces the Timeline cells with a painted bar scaled against each row's range and
    		// gives the column a width of 100.
    		TableColumn col = getColumn(table, "Timeline");
    		if (col != null) {
		        col.setCellRenderer(new TableCellRenderer() {
						public Component getTableCellRendererComponent(JTable table, final Object obj, boolean isSelected, boolean hasFocus, final int row, final int column) {
					        final TimeStuff ts = (TimeStuff)obj;
					        final CellStyleTable cst = (CellStyleTable)table;
							return new JPanel() {
					        	
					        	public boolean isOpaque() { return true; }
					        	
					        	public Color getBackground() {
						            final CellStyle cellStyleAt = cst.getCellStyleAt(row, column);
						            // The background follows selection first, then the cell style,
						            // then the table background.
						            return (isSelected ? table.getSelectionBackground() : (cellStyleAt == null ? table.getBackground() : cellStyleAt.getBackground()));
					        	}
					        	
					        	public void paint(final Graphics g) {
					                super.paint(g);
					                final Graphics g2 = g.create();
					                g2.setColor(getBackground());
					                g2.fillRect(0, 1, getWidth(), getHeight() - 2);
					                if (ts != null && ts.rootTimeStuff != null) {
						                int barWidth = getWidth();
						                // Positions are fractions of the range times the cell
						                // width. Example: range start 1000 lasting 200, row start
						                // 1050 lasting 50, width 100 gives x1 = 25 and a bar width
						                // of 50 - 25 = 25.
						                int x1 = (int)(((ts.start - ts.rootTimeStuff.start) * 1.0 / ts.rootTimeStuff.duration) * barWidth);
						                int x2 = (int)((((ts.start + ts.duration) - ts.rootTimeStuff.start) * 1.0 / ts.rootTimeStuff.duration) * barWidth) - x1;
						                g2.setColor(ZenlaVioColors.TIME_LINE_COLOR);
						                // Bars of width 1 or less are drawn as an outline so very
						                // short events stay visible.
						                if (x2 > 1) {
							                g2.fillRect(x1, 2, x2, getHeight() - 5);
						                } else {
						                	g2.drawRect(x1, 2, x2, getHeight() - 5);
						                }
					                }
					                // The graphics copy is disposed so the colour change does not
					                // leak into the caller's graphics.
					                g2.dispose();
					        	}
					        };
						}
		        });
		        col.setPreferredWidth(100);
    		}
        }
        
        /**
         * Returns null instead of throwing when the table has no column with this identifier.
         */
        private TableColumn getColumn(final JTable table, final String colName) {
    		try {
    			return table.getColumn(colName);
    		}
    		catch (IllegalArgumentException e) {
    			return null;
    		}
        }
	}
	
	/**
	 * Custom DefaultTableCellRenderer that shows tooltips for table cells that contain text. 
	 */
	private static class ToolTipTextRenderer extends DefaultTableCellRenderer {

		/**
		 * Returns the table cell renderer.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Labels, such as EventColumn, are used as the renderer component themselves so their
			// text, colour and tooltip show unchanged.
			boolean isLabel = value instanceof JLabel;
			if (isLabel) {
				// This is a hack. Use the custom label already set to its tooltip.
				return (JLabel)value;
			}
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (getText() != null && !getText().isEmpty()) {
				// Non-empty text gets an HTML tooltip with line breaks added for a width of 80;
				// empty text clears the tooltip.
				String s = "<html>" + BlueStringUtils.addLineBreaksToHtmlString(getText(), 80);
				setToolTipText(s);
			}
			else {
				setToolTipText(null);
			}
			return this;
		}
		
	}

	/**
     * Label shown in the Transaction column, indented by the entry's depth.
     */
	public static class EventColumn extends JLabel implements Comparable<EventColumn> {
    	/**
    	 * The entry, its event, its depth and the timestamp settings are captured at creation, so
    	 * later checkbox changes affect only newly created labels.
    	 */
    	private final TraceViewerEntry entry;
    	private final int indentation;
    	private final IEventNode event;
    	private final Long globalClockDiff;
    	private final boolean normalizeTimestamps;
    	
	    public EventColumn(final TraceViewerEntry entry, final Long globalClockDiff, final boolean normalizeTimestamps) {
	    	super();
	    	this.entry = entry;
	    	this.globalClockDiff = globalClockDiff;
	    	this.normalizeTimestamps = normalizeTimestamps;
	    	event = entry.getEvent();
	    	indentation = entry.getDepth();
        	// Three spaces per depth level, so depth 2 gives six leading spaces.
        	String spaceBuffer = "";
        	for (int i=0; i<indentation; i++) {
        		spaceBuffer += "   ";
        	}
        	// Capped entries are shown in red with their pattern as tooltip.
        	if (entry.isCapped()) {
        		setForeground(ZenlaVioColors.STATUS_RED);
        		setToolTipText(spaceBuffer + entry.getPattern());
        	}
        	// The SavedURL is shown when present; otherwise the entry's pattern is shown.
        	final String savedUrl = event.getStringData("SavedURL");
        	if (savedUrl != null) {
        		setText(spaceBuffer + savedUrl);
        	}
        	else {
        		setText(spaceBuffer + entry.getPattern());
        	}
	    }
	    
	    /**
	     * Shallower entries sort first; entries at equal depth sort by offset-adjusted timestamp.
	     */
	    public int compareTo(final EventColumn o) {
	    	if (indentation == o.indentation) {
		    	return new Long(normalizeTimeStampValue(event, globalClockDiff, normalizeTimestamps, true)).compareTo(normalizeTimeStampValue(o.event, globalClockDiff, normalizeTimestamps, true));
	    	}
	    	return indentation - o.indentation;
	    }
	    
	    public TraceViewerEntry getEntry() {
	    	return entry;
	    }
	    
	    /**
	     * Tab-separated pattern, formatted time, response time and protocol label; the protocol
	     * shows as "null" when no code exists.
	     */
	    public String toString() {
	    	final long timeStamp = normalizeTimeStampValue(event, globalClockDiff, normalizeTimestamps, true);
	    	String protocolCode = entry.getProtocol();
	    	if (protocolCode != null) {
	    		protocolCode = Protocol.get(protocolCode).getLabel();
	    	}
	    	return entry.getPattern() + '\t' + DateUtils.TIME_TABLE_MS.format(new Date(timeStamp)) + '\t' + TraceViewerUtils.getResponseTime(event) + '\t' + protocolCode;
	    }
    }
    
    /**
     * Builds the label from the unfiltered total and the visible count, adding "N of" only when
     * the two differ.
     */
    private void setRowCountLabel() {
    	String s = "(";
    	final int totalRowCount = getTotalRowCount();
    	int filteredRowCount;
    	
    	// If the the top-level view nor any wrappers around it are TableModelWrapper's, then there isn't
    	// a filter applied. Thus, we can skip the jazz of trying to get the row count and save some CPU cycles.
    	if (tableScrollPane.getModel() instanceof TableModelWrapper) {
    		filteredRowCount = fttm.getRowCount();
    	}
    	else {
    		filteredRowCount = tableScrollPane.getModel().getRowCount();
    	}
    	if (filteredRowCount != totalRowCount) {
    		s += filteredRowCount + " of ";
    	}
    	// Singular or plural follows the total, for example "(1 entry)" or "(7 of 40 entries)".
    	s += totalRowCount + " entr" + (totalRowCount == 1 ? "y" : "ies") + ")";
    	rowCountLabel.setText(s);
    }

    /**
     * Fills the details pane from the single selected row, or clears it when the selection is
     * empty or larger than the limit.
     */
    private void updateDetailsPanel() {
	    // get the table
	    final JTable table = getTableScrollPane().getMainTable();
	    final SortableTreeTableModel model =(SortableTreeTableModel) table.getModel();
	    
	    // get selected rows
	    if (table.getSelectedRowCount() == 0 || table.getSelectedRowCount() > MAX_ROWS_FOR_DETAILS_VIEW) {
	    	detailsPanel.clear();
	    	return;
	    }
	    
	    final int[] selectedRows = table.getSelectedRows();
        for (int selectedRow : selectedRows) {

            // find if the node is BFS or non-BFS and get the requestEntry (for BFS show server and Non-BFS show client)
            final TraceViewerRow tvr = ((TraceViewerRow) model.getRowAt(selectedRow));
            // Rows without an event or a response time stop the update without adding a details
            // column.
            final IEventNode event = tvr.getEntry().getEvent();
            if (event == null || TraceViewerUtils.getResponseTime(event) == null) {
            	return;
            }
            // With exactly one BFS match, the entry and its match fill the two detail slots.
            if (tvr.getEntry().getBfsCount() == 1) {
            	final TraceViewerEntry bfsEntry = tvr.getEntry().getBfsMatches().iterator().next();
            	detailsPanel.addDetailsColumn(this, tvr.entry, bfsEntry);
            }
            else {
                // Otherwise the entry fills the first slot when it is a sent event and the second
                // slot when it is not.
                final boolean isSendRequest = TraceViewerUtils.isSentEvent(tvr.getEntry().getMetricSourceNameMap());
            	detailsPanel.addDetailsColumn(this, (isSendRequest ? tvr.entry : null), (isSendRequest ? null : tvr.entry));
            }
        }
    }


}
