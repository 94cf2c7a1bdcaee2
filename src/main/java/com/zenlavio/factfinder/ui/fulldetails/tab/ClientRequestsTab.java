/*
 * Builds a Swing tab that lists, for one protocol, the requests that client processes sent over
 * client-created links. The constructor walks every link and every request metric manager whose
 * protocol label matches, and turns each request that has a metric and a pattern into four things:
 * a ClientRequestInfo, a table row of lazily loaded charts, five bar-chart elements and, when
 * trace ids exist, a trace-viewing action. It then layers filter models over the table model and
 * adds expandable detail rows, optional bar and line charts that follow the filtered model, and a
 * search panel. The requests set and the qtff field are filled here and later read by
 * getRequestsForProcess and setFilterText.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Errors;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Load;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.ResponseTime;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.metric.raw.data.ClientRequestDataPointField;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.components.model.FilterFactFinderTableModel;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.TraceActionBuilder;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.ObjectHolder;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableModelWrapperUtils;

import gnu.trove.procedure.TLongObjectProcedure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

/**
 * Both final fields are set only in the constructor, so the public methods below see the complete
 * request set and a ready filter field.
 */
public class ClientRequestsTab extends ARequestsTab {
  /**
   * Holds every ClientRequestInfo built while walking the metric managers; it stays unchanged
   * after construction and getRequestsForProcess scans it.
   */
  private final Set<ClientRequestInfo> requests = new HashSet<ClientRequestInfo>();
  /**
   * The quick filter field that searches model column 1, the Info column; setFilterText drives its
   * text and matching mode from outside.
   */
  private final BlueQuickTableFilterField qtff;

  /**
   * allTraceAvailability is keyed first by Protocol and then by link, while protocol is a plain
   * string compared with each manager's protocol label; showChartsForThisTab decides whether the
   * bar and line charts are built at all.
   */
  public ClientRequestsTab(final Machine fullDetailsMachine,
                           final Collection<CompositeLink> links,
                           final Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> allTraceAvailability,
                           final String protocol,
                           final FullDetails fullDetails,
                           final boolean showTracingFeatures,
                           final boolean showChartsForThisTab) {
    super(fullDetails, protocol);

    // These are five ordered sets, one for each bar-chart choice, filled once per request; as
    // TreeSets they drop any element that compares equal to one already held.
    final TreeSet<BarChartBuilder.BarChartDataElement> artElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
    final TreeSet<BarChartBuilder.BarChartDataElement> maxRtElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
    final TreeSet<BarChartBuilder.BarChartDataElement> loadElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
    final TreeSet<BarChartBuilder.BarChartDataElement> trtElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
    final TreeSet<BarChartBuilder.BarChartDataElement> errorsElements = new TreeSet<BarChartBuilder.BarChartDataElement>();

    final ClientRequestsTableModel tableModel = new ClientRequestsTableModel();

    // Both names are reused below in getColumn to size the columns, so they must match the names
    // added to the model.
    final String selectColumnName = "Select";
    final String requestPatternColumnName = "Info";
    tableModel.addColumn(selectColumnName);
    tableModel.addColumn(requestPatternColumnName);

    // This fixes the column order: 0 Select, 1 Info, then the ART, load, response time and errors
    // chart columns; each row vector and getColumnClass rely on this order.
    addTableColumn(tableModel, MetricType.AverageResponseTime);
    addTableColumn(tableModel, MetricType.Load);
    addTableColumn(tableModel, MetricType.ResponseTime);
    addTableColumn(tableModel, MetricType.Errors);

    //Super hacked small table view of graphs
    table = new FullDetailsTable(fullDetails) {
      @Override
      public int getRowHeight() {
        return FullDetailsUtils.TABLE_CHART_HEIGHT;
      }
    };

    for (final CompositeLink link : links) {
      // Only client-created links have client request metric managers, so other composite links
      // are skipped.
      if (!(link instanceof ClientCreatedLink)) {
        continue;
      }
      final ClientCreatedLink ccl = (ClientCreatedLink) link;
      for (final RequestMetricManager mgr : ccl.getAllClientRequestMetricManagers()) {
        // The manager's protocol is matched by its label text against the tab's protocol string.
        if (!mgr.getProtocol().getLabel().equals(protocol)) {
          continue;
        }
        //here, we process each request that was seen on this client->server link
        mgr.forEachMetric(new TLongObjectProcedure<IRequestMetric>() {
          @Override
          public boolean execute(final long requestId, final IRequestMetric metric) {
            // A request id with no known pattern, or a null metric, is skipped; returning true
            // tells the Trove iteration to go on to the next entry.
            final String pattern = ccl.getModelGraph().getRequestPattern(requestId);
            if (metric == null || pattern == null) {
              return true;
            }
            final RequestMetricSource source = metric.getSource();

            //build an ART metric from this raw metric
            final ArtMetric art = new ArtMetric(metric);
            // This id is shared by the info cell and all five bar elements so a bar can be tied to
            // its row; two requests whose source name and link name are equal get the same id.
            final int selectionIdentifier = new String(" on ClientRequestArtMetric on " + source.getName() + " on " + ccl.getName()).hashCode();

            final ClientRequestInfo cri = new ClientRequestInfo(ccl, pattern, metric, art, requestId);

            // collect all of the requests
            requests.add(cri);

            //build a chart dataset for the ART and, if present, the max response time
            final ArrayList d = new ArrayList();
            // The dataset list d always starts with the back-end ART series and becomes the chart
            // in the ART column.
            d.add(DatasetBuilder.start().data(art, AverageResponseTimeBackEnd, pattern).create());
            // The max response time series is added as an optional dashed line only when its sum
            // is above zero, so a metric with no max data shows only the ART line.
            if (NumberUtils.isBiggerThanZeroAsDouble(art.getSum(MaxResponseTime))) {
              d.add(DatasetBuilder.start().data(art, MaxResponseTimeBackEnd, pattern).optional(true).dashed().create());
            }
            /*
             * Trace data can come from the full traces, the auto traces, or both.
             */
            TraceRequestIdInfo traceInfo = null;
            // The full-trace lookup goes protocol, then link; a missing map or entry leaves
            // traceInfo null.
            final Map<ClientCreatedLink, TraceRequestIdInfo> traceAvailabilityForGivenProtocol = allTraceAvailability.get(mgr.getProtocol());
            if (traceAvailabilityForGivenProtocol != null) {
              traceInfo = traceAvailabilityForGivenProtocol.get(ccl);
            }
            final Map fulltraceEventIds;
            // Full-trace event ids are used only when the trace info holds a trace for this exact
            // request id; otherwise that source is treated as absent.
            if (traceInfo == null || !traceInfo.hasTraceForRequestId(requestId)) {
              fulltraceEventIds = null;
            } else {
              fulltraceEventIds = traceInfo.getTraceEventIds();
            }
            final Map autoTraceEventIds;
            // Check for existence of the Autotrace
            if (mgr.hasAutoTraceDataFor(requestId)) {
              //Retrieve a map of trace information
              autoTraceEventIds = mgr.getAutoTraceSessionEventIds();
            } else {
              autoTraceEventIds = null;
            }

            //trace action
            SwingRmiAction action = null;
            // The action exists only when at least one trace source is present; otherwise the
            // row's info cell gets a null action.
            if (fulltraceEventIds != null || autoTraceEventIds != null) {
              //Setup the time since we know we have at least 1 trace to grab.
              final HistoricalTime time = ccl.getModelGraph().getTimeSelection().makeHistorical();
              action = new SwingRmiAction("View Trace Data") {
                @Override
                public void actionPerformed(final ActionEvent e) {
                  // The click time is taken before the query starts and handed to the trace window
                  // builder along with the data.
                  final long startTime = System.currentTimeMillis();
                  new SwingRmiCall("Getting Trace Data", fullDetails.getFullDetailsFrame()) {
                    // newFrame stays null unless success builds the window, and doFinally reads
                    // it.
                    BlueFrame newFrame = null;
                    private final ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>> traceData =
                        new ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>>();

                    @Override
                    public void call() throws Exception {
                      // Each source is queried only when its id map is non-null;
                      // combineMultiTraceData gets null for a missing source and merges what it
                      // receives.
                      traceData.set(MultiTraceQuery.combineMultiTraceData(fulltraceEventIds == null ? null : fullDetails.getFactFinderFrame().querySinglePatternTraces(
                          TraceViewerUtils.getMetricSourceNameSet(ccl, mgr.getProtocol()), fulltraceEventIds, pattern, requestId),
                      autoTraceEventIds == null ? null :
                          fullDetails.getFactFinderFrame().queryAutoTraceSinglePattern(TraceViewerUtils.getMetricSourceNameSet(ccl, mgr.getProtocol()), time, autoTraceEventIds,
                              pattern, requestId)));
                    }

                    @Override
                    public void success() {
                      // The trace window header shows the request pattern in bold above a fresh
                      // copy of the info cell, which has no action so it shows no trace link.
                      final JPanel panel = new JPanel(new MigLayout("flowy, gapy 1"));
                      panel.add(new BlueLabel(BlueStringUtils.addOptionalHtmlBreaks("<html>" + pattern)).fontStyle(Font.BOLD).html(), "spanx");
                      panel.add(new ClientRequestInfoCell(source, ccl, selectionIdentifier, null) {
                        @Override
                        public Color getBackground() {
                          return ZenlaVioColors.TRANSPARENT;
                        }
                      }.renderCell());
                      newFrame = FullDetailsUtils.showTraceDataForOneRequestPattern(fullDetails.getFullDetailsFrame(), ccl.getClientMachine(), pattern,
                          panel, traceData.get(), fullDetails.getFactFinderFrame(), startTime);
                    }

                    @Override
                    public void doFinally() {
                      if (newFrame != null) {
                        newFrame.setVisible(true);
                      }
                    }
                  }.start();
                }
              };
            }

            //build the row of stuff
            final Vector<Object> row = new Vector<Object>();
            row.add(Boolean.FALSE); //if this is ever sorted on, it would need to be a Boolean and not boolean or it will crash and burn..
            // The row vector must follow the column order set above: checkbox, info cell, then the
            // ART, load, response time and errors charts.
            row.add(new ClientRequestInfoCell(source, ccl, selectionIdentifier, action));
            row.add(new LazyLoadChart(d));
            // The load chart is drawn from the ART metric, while the response time and errors
            // charts are drawn from the raw metric.
            row.add(new LazyLoadChart(art, MetricType.LoadBackEnd));
            row.add(new LazyLoadChart(metric, MetricType.ResponseTimeBackEnd));
            row.add(new LazyLoadChart(metric, MetricType.ErrorsBackEnd));

            tableModel.addRow(row);

            // The request info is registered with the model in addition to its row.
            tableModel.addRequestInfo(cri);
            // Each bar element carries the pattern, the metric's short units, the value and
            // dataset precomputed by the ClientRequestInfo, and the shared selection id.
            artElements.add(new BarChartBuilder.BarChartDataElement(pattern, AverageResponseTime.getShortUnitsName(), cri.getArtValue(), cri.getArtData(), selectionIdentifier));
            maxRtElements.add(new BarChartBuilder.BarChartDataElement(pattern, MaxResponseTime.getShortUnitsName(), cri.getMaxRtValue(), cri.getMaxRtData(),
                selectionIdentifier));
            loadElements.add(new BarChartBuilder.BarChartDataElement(pattern, Load.getShortUnitsName(), cri.getLoadValue(), cri.getLoadData(), selectionIdentifier));
            trtElements.add(new BarChartBuilder.BarChartDataElement(pattern, ResponseTime.getShortUnitsName(), cri.getTrtValue(), cri.getTrtData(), selectionIdentifier));
            errorsElements.add(new BarChartBuilder.BarChartDataElement(pattern, Errors.getShortUnitsName(), cri.getErrorsValue(), cri.getErrorsData(),
                selectionIdentifier));

            return true;
          }

        });
      }
    }
    final ArrayList<MachineFullDetails.BarChartChoice> barChartOptions = new ArrayList<MachineFullDetails.BarChartChoice>(4);
    // The order of the choices sets their order in the bar-chart chooser; the load entry takes a
    // text label built from its short name and units, such as "name (units)".
    barChartOptions.add(new MachineFullDetails.BarChartChoice(AverageResponseTime, artElements));
    barChartOptions.add(new MachineFullDetails.BarChartChoice(MaxResponseTime, maxRtElements));
    barChartOptions.add(new MachineFullDetails.BarChartChoice(Load.getShortName() + " (" + Load.getShortUnitsName() + ")", loadElements));
    barChartOptions.add(new MachineFullDetails.BarChartChoice(ResponseTime, trtElements));
    barChartOptions.add(new MachineFullDetails.BarChartChoice(Errors, errorsElements));

    //build the small quick table search field
    qtff = table.createFilterField(tableModel, new int[] {1});
    final FilterCheckboxTableModel checkTableModel = new FilterCheckboxTableModel(qtff.getDisplayTableModel(), table);
    final FilterFactFinderTableModel filterTableModel = new FilterFactFinderTableModel(checkTableModel, table);
    table.setModel(filterTableModel);

    // The narrow Select column fits only the checkbox.
    table.getColumn(selectColumnName).setMaxWidth(40);
    table.getColumn(requestPatternColumnName).setPreferredWidth(475);

    // The initial sort is on column 2, the ART chart column.
    table.sortColumn(2, true, false);
    rowStyleProvider = new RowStripeTableStyleProvider(Color.WHITE, ZenlaVioColors.ROW_STRIPE_COLOR);
    table.setTableStyleProvider(rowStyleProvider);
    // The expanded child of a row is built only for ClientRequestInfo values; for any other value
    // the factory returns null and no child is shown.
    table.enableExpandedRows(new HierarchicalTableComponentFactory() {
      @Override
      public Component createChildComponent(final HierarchicalTable table, final Object value, final int rowIndex) {
        if (value instanceof ClientRequestInfo) {
          final ClientRequestInfo cri = (ClientRequestInfo) value;
          // The model row index is mapped to its visual row through the wrapper models, so the
          // stripe colour and the cell lookup below use the row the user sees.
          final int visualRowIndex = TableModelWrapperUtils.getRowAt(ClientRequestsTab.this.table.getModel(), rowIndex);
          final JPanel panel = new JPanel(new MigLayout("flowy, gapy 1", "40[]")) {
            @Override
            public Color getBackground() {
              // The background copies the stripe colour of the parent row, so the expanded panel
              // blends with its row.
              return rowStyleProvider.getCellStyleAt(ClientRequestsTab.this.table, visualRowIndex, 0).getBackground();
            }

            @Override
            public boolean isOpaque() {
              return true;
            }
          };
          panel.add(new BlueLabel(BlueStringUtils.addOptionalHtmlBreaks("<html>" + cri.getRequestPattern())).fontStyle(Font.BOLD).html(), "spanx");
          final HierarchicalPanel hp = new HierarchicalPanel(panel, BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.DARK_GRAY_40));
          // The info cell is read from the view column that shows model column 1, so clicks in the
          // expanded panel go to the same cell handler as the row.
          final ClientRequestInfoCell cell = (ClientRequestInfoCell) ClientRequestsTab.this.table.getValueAt(visualRowIndex,
              ClientRequestsTab.this.table.convertColumnIndexToView(1));
          BlueSwingUtilities.recursivelyAddMouseListener(hp, new RequestsTabMouseAdapter(cell));
          return hp;
        }
        return null;
      }

      @Override
      public void destroyChildComponent(final HierarchicalTable table, final Component component, final int rowIndex) {
      }
    });
    // The table itself gets an adapter with no bound cell.
    table.addMouseListener(new RequestsTabMouseAdapter());

    mainPanel.setLayout(new MigLayout("fill, gapx 20"));

    // Both the bar chart and the line chart are built only when charts are enabled for this tab.
    if (showChartsForThisTab) {
      barChart = FullDetailsUtils.buildBarChartWithChooser(protocol, barChartOptions, filterTableModel, 0, false, null);
      barChart.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
      mainPanel.add(barChart, "h 250, sgx charts");

      // Any change to the filtered model, such as filtering, checking rows or sorting, resets the
      // bar data and rebuilds the line chart, so both charts follow the visible rows.
      filterTableModel.addTableModelListener(new TableModelListener() {
        @Override
        public void tableChanged(final TableModelEvent e) {
          barChart.resetDataset();
          FullDetailsUtils.rebuildLineChart(filterTableModel, lineChartPanel, barChart);
        }
      });
      // The first reset and rebuild run here because the listener fires only on later changes.
      barChart.resetDataset();
      // Switching the chooser's metric rebuilds only the line chart.
      barChart.getComboBox().addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          FullDetailsUtils.rebuildLineChart(filterTableModel, lineChartPanel, barChart);
        }
      });
      FullDetailsUtils.rebuildLineChart(filterTableModel, lineChartPanel, barChart);
      mainPanel.add(lineChartPanel, "h 250, sgx charts, wrap");
    }
    // The row count text is set after the final model is in place.
    table.setRowCountText();

    // Only column 1, the info cell, takes mouse interaction.
    table.setInteractiveColumns(new int[] {1});

    final JPanel searchPanel = createSearchPanel("Transactions", table, qtff, false, false);
    // The trace hyperlink is added to the search panel only when the machine can be traced with
    // the given feature flag.
    if (fullDetailsMachine.canBeTraced(showTracingFeatures)) {
      final Component traceLink = TraceActionBuilder.buildHyperlink(fullDetailsMachine, fullDetails.getFactFinderFrame(), this, showTracingFeatures);
      searchPanel.add(traceLink, "align right, gapleft 10");
    }
    mainPanel.add(searchPanel, "spanx 2, growx, wrap");

    // The horizontal scrollbar is turned off, so columns must fit the visible width.
    final JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mainPanel.add(scrollPane, "span, push, grow");
  }

  @Override
  public String getTitle() {
    // The title is the protocol string followed by " Sent".
    return protocol + " Sent";
  }

  /**
   * The whole request set is scanned each call and a new set is returned holding only the requests
   * whose process name equals the argument exactly; if none match, the set is empty.
   */
  public Set<ClientRequestInfo> getRequestsForProcess(final String process) {
    final Set<ClientRequestInfo> requestInfos = new HashSet<ClientRequestInfo>();
    for (final ClientRequestInfo request : requests) {
      if (request.getProcessName().equals(process)) {
        requestInfos.add(request);
      }
    }
    return requestInfos;
  }

  /**
   * The column classes must match the constructor's column order: 0 as Boolean so it renders as a
   * checkbox, 1 as the info cell, and every later index as a chart.
   */
  private static class ClientRequestsTableModel extends RequestsTableModel {
    @Override
    public Class<?> getColumnClass(final int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Boolean.class;
        case 1:
          return ClientRequestInfoCell.class;
        default:
          return LazyLoadChart.class;
      }
    }
  }

  /**
   * The cell shows client and server details for one request's link; the link is kept for
   * rebuilding, for the tooltip and for search.
   */
  private class ClientRequestInfoCell extends ARequestInfoCell {
    private final ClientCreatedLink ccl;

    public ClientRequestInfoCell(final RequestMetricSource requestMetricSource,
                                 final ClientCreatedLink ccl,
                                 final int uniqueIdentifier,
                                 final Action action) {
      super(requestMetricSource, uniqueIdentifier, action);
      this.ccl = ccl;
      // The layout has four columns, label and value, twice over; flowy places added components
      // down the column, and "newline" starts the next column.
      setLayout(new MigLayout("flowy, gapy 1, ins 1, fillx", "[80!][150]10[80!][150]"));
    }

    @Override
    public void refreshUI() {
      // Everything is removed first, so each refresh rebuilds the cell instead of adding duplicate
      // labels.
      removeAll();
      final String processZone = ccl.getClient().getProcessZoneNamePossiblyGlobal();
      add(new BlueLabel("Client Process:").fontSize(9), "right");
      add(new BlueLabel("Executable Name:").fontSize(9), "right");
      // The zone label and the zone value are both added only when a zone name exists, which keeps
      // labels and values in step.
      if (processZone != null) {
        add(new BlueLabel("Client " + ccl.getClientMachine().getZoneType().getShortName() + ":").fontSize(9), "right");
      }
      add(new BlueLabel(ccl.getClient().getName()).fontStyle(Font.BOLD).fontSize(9), "newline");
      add(new BlueLabel(ccl.getClient().getExecutableName()).fontStyle(Font.BOLD).fontSize(9), null);
      if (processZone != null) {
        add(new BlueLabel(processZone).fontStyle(Font.BOLD).fontSize(9), null);
      }
      add(new BlueLabel("Server Machine:").fontSize(9), "newline, right");
      add(new BlueLabel("Server Process:").fontSize(9), "right");
      add(new BlueLabel("Server Port:").fontSize(9), "right");
      add(new BlueLabel("Status:").fontSize(9), "right");
      add(new BlueLabel(ccl.getServerMachine().getName()).fontSize(9).fontStyle(Font.BOLD), "newline");
      add(new BlueLabel(ccl.getBoundPort().getServerProcessesText()).fontSize(9).fontStyle(Font.BOLD), null);
      add(new BlueLabel(ccl.getServerIpPort().toStringWithPortAndLabelUnlessWildcard()).fontSize(9).fontStyle(Font.BOLD), null);
      add(new BlueLabel(ccl.getStatusText()).fontStyle(Font.BOLD).fontSize(9), null);
      // The trace link appears only when the cell was given an action; activating the link runs
      // that action.
      if (viewTracesAction != null) {
        final Hyperlink h = new Hyperlink("text/html", "<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>"
            + "View Trace Data" + "</a></font>");
        h.addHyperlinkListener(new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(final HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              viewTracesAction.actionPerformed(new ActionEvent(this, 0, "View Trace Data"));
            }
          }
        });
        // The link sits in cell column 0, row 5, spanning four columns.
        add(h, "cell 0 5 4, left, gapleft 5");
      }
      // The mouse listener is attached again because removeAll dropped the children that carried
      // it.
      BlueSwingUtilities.recursivelyAddMouseListener(this, mouseListener);
    }

    @Override
    public JToolTip createToolTip(final JComponent jComponent) {
      return new ClientRequestTextToolTip(jComponent, this);
    }

    @Override
    public ModelElement getMachineOrProcess() {
      return ccl.getClient();
    }

    @Override
    public Collection<String> getSearchStrings() {
      // The list can contain null when the client has no zone name.
      final List<String> list = new ArrayList<String>(6);
      list.add(requestMetricSource.getRequestPattern());
      list.add(ccl.getClient().getName());
      list.add(ccl.getClient().getExecutableName());
      list.add(ccl.getClient().getProcessZoneNamePossiblyGlobal());
      list.add(ccl.getServerMachine().getName());
      list.add(ccl.getBoundPort().getServerProcessesText());
      list.add(ccl.getServerIpPort().toStringWithPortAndLabelUnlessWildcard());
      return list;
    }
  }

  /**
   * The tooltip has a fixed size of 525 by 100, whatever its content.
   */
  private static class ClientRequestTextToolTip extends AFancyTip {
    private static final int TIP_WIDTH = 525;
    private static final int VALUE_WIDTH = 200;
    private static final int TIP_HEIGHT = 100;

    public ClientRequestTextToolTip(final JComponent component, final ClientRequestInfoCell cell) {
      super(component);

      // The zone name decides whether the zone label and value appear, the same rule the info cell
      // uses.
      final String clientProcessZone = cell.ccl.getClient().getProcessZoneNamePossiblyGlobal();

      // There are four columns; "wrap" moves to the next column pair, so the client details fill
      // the first pair and the server details the second.
      tipPanel.setLayout(new MigLayout("flowy, gapy 1", "[80][150]10[80][200]", "[top]"));
      tipPanel.add(new BlueLabel("Client Process:").fontSize(9), "right");
      tipPanel.add(new BlueLabel("Executable Name:").fontSize(9), "right");
      if (clientProcessZone != null) {
        tipPanel.add(new BlueLabel("Client " + cell.ccl.getClientMachine().getZoneType().getShortName() + ":").fontSize(9), "right");
      }
      tipPanel.add(new BlueLabel("Status:").fontSize(9), "right, wrap");

      // Values are set in bold HTML and wrap to VALUE_WIDTH, 200 pixels, which gives them variable
      // height.
      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getClient().getName()).variableHeight(VALUE_WIDTH).fontSize(9), null);
      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getClient().getExecutableName()).variableHeight(VALUE_WIDTH).fontSize(9), null);

      if (clientProcessZone != null) {
        tipPanel.add(new BlueLabel("<html><b>" + clientProcessZone).variableHeight(VALUE_WIDTH).fontSize(9), null);
      }

      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getStatusText()).variableHeight(VALUE_WIDTH).fontSize(9), "wrap");

      tipPanel.add(new BlueLabel("Server Machine:").fontSize(9), "right");
      tipPanel.add(new BlueLabel("Server Process:").fontSize(9), "right");
      tipPanel.add(new BlueLabel("Server Port:").fontSize(9), "right, wrap");
      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getServerMachine().getName()).variableHeight(VALUE_WIDTH).fontSize(9), null);
      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getBoundPort().getServerProcessesText()).variableHeight(VALUE_WIDTH).fontSize(9), null);
      tipPanel.add(new BlueLabel("<html><b>" + cell.ccl.getServerIpPort().toStringWithPortAndLabelUnlessWildcard()).variableHeight(VALUE_WIDTH).fontSize(9),
          "wrap");
    }

    @Override
    public Dimension getPreferredSize() {
      return new Dimension(TIP_WIDTH, TIP_HEIGHT);
    }
  }

  /**
   * data for a single row of the client request tab
   */
  public static class ClientRequestInfo extends RequestInfo {
    /**
     * The link is kept so that getLink can give callers the client-server connection behind this
     * row.
     */
    private final ClientCreatedLink ccl;

    public ClientRequestInfo(final ClientCreatedLink ccl,
                             final String pattern,
                             final IRawMetric<ClientRequestDataPointField> metric,
                             final AverageResponseTimeMetric art,
                             final long requestId) {
      // The client process name is passed to the superclass, and getRequestsForProcess matches
      // against it.
      super(ccl.getClient().getName(), pattern, metric, art, requestId);
      this.ccl = ccl;

      // The total response time value also serves as the dataset's sorting number, so sorting the
      // chart column orders rows by this value.
      this.trtValue = metric.getReportValue(MetricType.ResponseTime);
      this.trtData = DatasetBuilder.start().data(metric, MetricType.ResponseTime, MetricType.ResponseTimeBackEnd.getLongName(), pattern)
          .sortingNumber(trtValue).frozen().create();

      this.errorsValue = metric.getReportValue(MetricType.Errors);
      // A null errors value is left as null; otherwise it is truncated to a whole number, for
      // example 2.7 becomes 2, before being used as the sorting number.
      if (this.errorsValue != null) {
        //in this tab, these gotta be integers
        this.errorsValue = this.errorsValue.intValue();
      }
      this.errorsData = DatasetBuilder.start().data(metric, MetricType.Errors, MetricType.ErrorsBackEnd.getLongName(), pattern)
          .sortingNumber(errorsValue).frozen().create();
    }

    public ClientCreatedLink getLink() {
      return ccl;
    }
  }

  /**
   * The search text is set first; Glob turns on wildcard matching, Regex turns on regex matching,
   * and any other matching type turns both off.
   */
  public void setFilterText(final RequestPatternMatchingPolicy ftp) {
    qtff.setSearchingText(ftp.getRequestPatternOrRegex());
    qtff.setWildcardEnabled(ftp.getMatchingType() == RequestPatternMatchingPolicy.RequestPatternMatchingType.Glob);
    qtff.setRegexEnabled(ftp.getMatchingType() == RequestPatternMatchingPolicy.RequestPatternMatchingType.Regex);
  }
}
