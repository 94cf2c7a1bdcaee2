/*
 * Builds a Swing window that ranks metrics of an application's machines, process pools, links and
 * transactions by their correlation coefficient with one chosen target metric.
 * launchWithRootMetric opens the frame and fetches a fresh live or historical submodel inside a
 * cancellable call. It then finds the target's source again in that submodel and calls setContext,
 * addRootMetric and addMetrics, in that order. addRootMetric caches the target series' sums in
 * frame fields, which calculateR reads for every later row, and sets rootMetric, which addMetric
 * checks against. Rows are built into a working vector and published by finalizeRows; two vectors
 * alternate, so a new pass never clears the one on screen. The scope buttons and type checkboxes
 * rerun only the metric pass, keeping the root row.
 */
package com.zenlavio.factfinder.ui.correlatron;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.TraceApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.AMetricData;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.io.UserCancelledException;
import com.jidesoft.grid.DefaultMultiTableModel;
import com.jidesoft.grid.MultiTableModel;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.swing.PartialLineBorder;

import gnu.trove.procedure.TLongObjectProcedure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Correlates a target metric against the metrics of the application's machines, processes, links and transactions.
 */
public class Correlatron
{
  /**
   * upper bound on the number of correlated rows shown
   */
  public static final int MAX_METRICS = Globals.getConfigInt("zenlavio.factfinder.correlatron.limit", 50000);
  
  /**
   * Shows the frame at once so the cancellable call has a window to report progress in, then does
   * all model fetching and row building inside that call. The context's source belongs to the
   * caller's model graph, so it is serialized and looked up again in the newly fetched graph, and
   * every row then refers to objects of the fresh model.
   */
  public static void launchWithRootMetric(final MetricActionContext originalContext)
  {
    final ModelGraph originalModelGraph = originalContext.getModelGraph();
    final FactFinderFrame owningFrame = originalContext.owningFrame;

    final CorrelatronFrame frame = new CorrelatronFrame();
    // The frame is shown empty first; success() packs and shows it again once setContext has added
    // the panels and rows exist.
    frame.packAndShow(owningFrame);

    // Carries the fetched graph out of the anonymous call() body, where a captured local could not
    // be reassigned.
    final ObjectHolder<ModelGraph> modelGraphHolder = new ObjectHolder<>();
    new CancellableRmiCall("Correlating", frame)
    {
      @Override
      public void call() throws Exception
      {
        // A determinate bar from 0 to 1000; addRootMetric and addMetrics later move it to 60 and
        // 200.
        getProgress().setIndeterminate(false);
        getProgress().setMinimum(0);
        getProgress().setMaximum(1000);
        getProgress().setValue(0);

        modelGraphHolder.set(getModelGraphForCorrelatron(originalModelGraph, originalContext.appPolicy, owningFrame, getProgress()));

        // round-trip the source's identifying information to find the same source in the freshly fetched model
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The identifying information is written to a byte buffer so that
        // findByIdentifyingInformation can read the same bytes back against the new graph.
        originalContext.source.encodeIdentifyingInformation(new DataOutputStream(baos));

        final MetricFieldsFinder mff = originalContext.source.getMetricsFinder();
        // Application sources are resolved from their policy instead, by finding or creating the
        // application in the new graph; every other finder decodes the saved bytes.
        MetricSource rootSource = mff instanceof ApplicationMetricFieldsFinder
            ? Application.findOrCreateApplication(((ApplicationMetricFieldsFinder)mff).getAppPolicy(), modelGraphHolder.get())
            : mff.findByIdentifyingInformation(modelGraphHolder.get(), new DataInputStream(new ByteArrayInputStream(baos.toByteArray())));
        // A null match means the source was not found in the fetched model; the frame is disposed
        // and the exception fails the call, so success() never runs.
        if (rootSource == null)
        {
          // don't leave an empty frame hanging around
          frame.dispose();
          throw new Exception("Couldn't match metric source for Correlatron: " + originalContext.source);
        }

        // Rebuilt around the matched source with the original builder, policy and frame; the
        // constructor copies the builder again and keeps it non-optional.
        final MetricActionContext newContext = new MetricActionContext(
            rootSource, 
            originalContext.datasetBuilder, 
            originalContext.appPolicy,
            originalContext.owningFrame);
        ((CorrelatronFrame) frame).setContext(newContext);

        // extract the root metric row
        ((CorrelatronFrame) frame).addRootMetric(getProgress());

        // fetch and add metrics
        ((CorrelatronFrame) frame).addMetrics(getProgress());
      }

      @Override
      public void success()
      {
        // Packing again lets the layout size the panels that setContext added after the first
        // show.
        frame.packAndShow(owningFrame);
      }
    }.start();
  }

  /**
   * Returns a graph limited to what the correlation needs for the given policy. A live selection
   * always triggers a new fetch. Otherwise the historical form of the same time selection is
   * requested, with rewind allowed only when the original model was created as blackbox and the
   * current client profile allows rewind.
   */
  private static ModelGraph getModelGraphForCorrelatron(ModelGraph mg, 
                                                        final ApplicationPolicy appPolicy,
                                                        final FactFinderFrame frame,
                                                        ClientProgress progress) throws Exception
  {
    if (mg.getTimeSelection().isLive())
    {
      // a live model may have been fetched some seconds ago; fetch a fresh correlatron submodel

      final ObjectHolder<RmiModel> modelHolder = new ObjectHolder<>();
      // invokeNowOrWait runs the fetch through the Swing utility and waits for it to finish, and
      // the holder passes the resulting model back to this method.
      BlueSwingUtilities.invokeNowOrWait(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // The submodel is requested for a one-element set holding just the context's policy.
            Set<ApplicationPolicy> policies = new HashSet<>();
            policies.add(appPolicy);

            modelHolder.set(RmiModel.createCorrelatronSubmodel(
                Application.findOrCreateApplication(appPolicy, mg),
                policies));
          }
          catch (Exception e)
          {
            // Runnable.run cannot declare checked exceptions, so sneakyThrow rethrows the original
            // exception unchanged and the call fails with it.
            SneakyThrow.sneakyThrow(e);
          }
        }
      });
      return modelHolder.get().getModelGraphOnly();
    }

    // otherwise fetch the matching historical submodel
    return frame.getHistoricalModel(mg.getTimeSelection().makeHistorical(), 
        mg.getModelCreationParameters().blackbox && ClientProfileConfiguration.getCurrentCopy().allowsRewind(),
        new SubmodelQuery.CorrelatronSubmodel(appPolicy),
        progress).getModelGraphOnly();
  }

  /**
   * Bundle of what a correlation needs: the target's metric source, a private non-optional copy of
   * its dataset builder, the application policy that bounds the search, and the frame that owns
   * context menus and historical fetches.
   */
  public static class MetricActionContext
  {
    private final MetricSource source;
    private final FactFinderFrame owningFrame;
    private final ApplicationPolicy appPolicy;
    private final DatasetBuilder datasetBuilder;

    public MetricActionContext(MetricSource source, DatasetBuilder seedMetric, ApplicationPolicy appPolicy, FactFinderFrame owningFrame)
    {
      this.source = source;
      // the metric being looked at can't be unchecked
      datasetBuilder = seedMetric.copy().optional(false);
      this.owningFrame = owningFrame;
      this.appPolicy = appPolicy;
    }

    public Machine getMachine()
    {
      return source.getMachine();
    }

    public ModelGraph getModelGraph()
    {
      return source.getModelGraph();
    }

    /**
     * Shown in the window title; it is the builder's context name, not the source's own name.
     */
    public String getSourceName()
    {
      return datasetBuilder.getContextName();
    }
  }

  /**
   * Pairs a metric source with an optional type label for the table's Machine and Type columns and
   * for search strings. Every getter returns an empty string when the source is null instead of
   * failing.
   */
  private static class MetricEntity
  {
    private String type;
    private MetricSource metricSource;

    /**
     * A null type makes getTypeName fall back to the rule type of the source's finder.
     */
    public static MetricEntity from(MetricSource metricSource, String type)
    {
      MetricEntity ret = new MetricEntity(metricSource);
      ret.type = type;
      return ret;
    }

    protected MetricEntity(MetricSource metricSource)
    {
      this.metricSource = metricSource;
    }

    public String getMachineName()
    {
      // Empty when the source or its machine is absent, so the Machine column shows a blank cell.
      return metricSource == null ? "" : (metricSource.getMachine() == null ? "" : metricSource.getMachine().getName());
    }

    public String getTypeName()
    {
      return type != null ? type : (metricSource == null ? "" : metricSource.getMetricsFinder().getRuleType());
    }

    public String getDescription()
    {
      return metricSource == null 
          ? "" 
          : (metricSource instanceof Application 
              ? ((Application)metricSource).getName() 
              : metricSource.getName());
    }

    @Override
    public String toString()
    {
      return "[" + getTypeName() + "] " + getMachineName() + ": " + getDescription();
    }
  }

  /**
   * Returns true as soon as any point differs from the first point, after NaN is read as 0. For
   * [NaN, 0, 0] it returns false, and for [5, 5, 6] it returns true at the third point; an empty
   * or one-point series returns false.
   */
  public static boolean hasVariance(AMetricData series)
  {
    Double previousValue = null;
    for (int i = 0; i < series.getItemCount(); i++)
    {
      // Reads NaN as 0, the same mapping calculateR uses, so a series made only of NaN and 0
      // counts as flat for both.
      double yValue = Double.isNaN(series.getYValue(i)) ? 0 : series.getYValue(i);
      if (previousValue == null)
      {
        previousValue = yValue;
      }
      // we really do mean to compare "like primitives"
      else if (previousValue.doubleValue() != yValue)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Holds two table models: the root model, whose single row becomes the pinned header table, and
   * the main model of correlated rows. It also holds the root series' cached sums, which both
   * inner models reach through this enclosing instance.
   */
  public static class CorrelatronFrame extends BlueFrame
  {
    /**
     * Column indices; they must match the order in which addRow fills each row vector and the
     * order of the names added in the model constructor.
     */
    static final int COLUMN_SPARK = 0;
    static final int COLUMN_R = 1;
    static final int COLUMN_MACHINE = 2;
    static final int COLUMN_METRIC_TYPE = 3;
    static final int COLUMN_SOURCE = 4;

    private static final String COLUMN_SPARK_TARGET_NAME = "Target Metric";
    private static final String COLUMN_SPARK_DATA_NAME = "Correlated Data";
    private static final String COLUMN_R_NAME = "R";
    private static final String COLUMN_MACHINE_NAME = "Machine";
    private static final String COLUMN_TYPE_NAME = "Type";
    private static final String COLUMN_SOURCE_ROOT_NAME = "Metric Source";
    static final int LAST_COLUMN = COLUMN_SOURCE;
    static final int NUM_COLUMNS = LAST_COLUMN + 1;

    /**
     * R cells whose absolute value is at least this are drawn in red.
     */
    static final double MIN_SIGNIFICANT_R = 0.5;
    /**
     * An R cell holding exactly this value is rendered as 1.000 instead of its number.
     */
    static final double ROOT_ROW_R = 2.0;


    /**
     * Values of selectedScope. Under dependencies only, process pools and links outside the
     * application's contents are skipped; the list of machines is the application's under both
     * scopes.
     */
    static final int SCOPE_DEPENDENCIES = 0;
    static final int SCOPE_ALL = 1;

    /**
     * Indices into includeMetric; they must follow the order of the checkbox labels built in
     * setContext.
     */
    static final int INCLUDE_TRANSACTION = 0;
    static final int INCLUDE_LINK= 1;
    static final int INCLUDE_PROCESS = 2;
    static final int INCLUDE_SERVER_STACK = 3;

    static final Color COLOR_ROOT_METRIC_ROW = ZenlaVioColors.LIGHT_CREAM;

    /**
     * One flag per checkbox, created all true in setContext and read by every metric pass; a pass
     * run before setContext would find it null.
     */
    boolean[] includeMetric;
    private CorrelatronTable mainTable;
    private CorrelatronTableModel rootTableModel = new CorrelatronTableModel();
    private CorrelatronTableModel mainTableModel;
    /**
     * Starts at 0, which is SCOPE_DEPENDENCIES, matching the radio button selected by default.
     */
    protected int selectedScope;

    /**
     * Top panel height; the big chart takes half of it, 100 pixels, and is 1.4 times as wide, 140
     * pixels, which is also the width given to the sparkline column.
     */
    private static int HEADER_HEIGHT = 200;
    private static int BIG_CHART_HEIGHT = HEADER_HEIGHT / 2;
    private static int BIG_CHART_WIDTH = (int)(BIG_CHART_HEIGHT * 1.4);

    private MetricActionContext ctx;

    /**
     * Cached by addRootMetric: the root series, its sum and sum of squares with NaN as 0, and
     * n·ΣA² − (ΣA)², the root-only part of the denominator. For the series [1, 2, 3] these are 6,
     * 14 and 3·14 − 36 = 6.
     */
    private AMetricData aValues;
    private double sumA;
    private double sumA2;
    private double bottomPart;
    /**
     * Set by addRootMetric; addMetric compares every candidate with it so the target is not listed
     * a second time.
     */
    public MetricRow rootMetric;
    /**
     * Shared by both models: addRow sets the limit message and clearMetrics empties it at the
     * start of each refetch.
     */
    private JLabel truncationMessage = new JLabel();

    public CorrelatronFrame()
    {
      super("Correlatron");
      setLayout(new MigLayout("fill", "", "[][grow]"));
      setPreferredSize(new Dimension(1024, 700));
    }

    /**
     * Builds the whole window around the context and must run before addRootMetric and addMetrics,
     * since it creates the main model, the table they publish to and includeMetric.
     */
    protected void setContext(MetricActionContext ctx)
    {
      this.ctx = ctx;
      // The main model titles the spark column Correlated Data, while the root model keeps Target
      // Metric, so the header table and the main table carry different labels.
      mainTableModel = new CorrelatronTableModel()
      {
        @Override
        public String getColumnName(int column)
        {
          switch(column)
          {
            case COLUMN_SPARK:
              return COLUMN_SPARK_DATA_NAME;
            default:
              return super.getColumnName(column);
          }

        }
      };
      
      JPanel topPanel = new JPanel(new MigLayout("fillx, gapy 1, ins 5 0 0 5", "", "5[][]5[top][]push"));
      topPanel.setBackground(Color.WHITE);

      JPanel titlePanel = new JPanel();
      titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
      titlePanel.setOpaque(false);
      titlePanel.add(new BlueLabel("Correlating " + ctx.datasetBuilder.getDataName() + " for " + ctx.getSourceName()).elide(180).html().fontSize(14).bold());
      titlePanel.add(Box.createHorizontalStrut(5));
      titlePanel.add(new ContextualHelpButton("Correlatron", false));
      titlePanel.add(Box.createHorizontalGlue());
      topPanel.add(titlePanel, "gap left 5, growx, wrap");

      setTitle("Correlating " + ctx.datasetBuilder.getDataName() + " for " + ctx.getSourceName());

      topPanel.add(
          new BlueLabel(
              "Context: " + ctx.appPolicy.getLabelForView() + ": " + ctx.appPolicy.getPrimaryLabel())
              .elide(1800)
              .html()
              .fontSize(12),
          "gap left 5, growx, wrap");

      // scope buttons
      final ButtonGroup scopeButtons = new ButtonGroup();
      // Each scope button records the scope and starts a fresh metric pass; the root row and the
      // cached sums stay as they are.
      final JRadioButton scopeDependentsButton = new JRadioButton(new AbstractAction("Direct dependencies only")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          selectedScope = SCOPE_DEPENDENCIES;
          fetchMetrics();
        }
      });
      final JRadioButton scopeAllButton = new JRadioButton(new AbstractAction("All metrics on all dependent machines")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          selectedScope = SCOPE_ALL;
          fetchMetrics();
        }
      });
      scopeButtons.add(scopeDependentsButton);
      scopeButtons.add(scopeAllButton);
      scopeDependentsButton.setSelected(true);
      JPanel scopePanel = new JPanel(new MigLayout("flowy, gapy 1, ins 3"));
      scopePanel.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_C0));
      scopePanel.setBackground(topPanel.getBackground());
      scopePanel.add(new BlueLabel("Select Scope:").bold());
      scopePanel.add(scopeDependentsButton);
      scopePanel.add(scopeAllButton, "gap top 0, gap bottom push");
      topPanel.add(scopePanel, "gap left 5, split 3");

      // metric selection checkboxes
      final String[] metricsLabels = {"Transaction", "Link", "Process", "Server Stack"};
      final JCheckBox[] metricsCheckboxes = new JCheckBox[metricsLabels.length];
      includeMetric = new boolean[metricsLabels.length];
      // Copies every checkbox state into includeMetric, logs each flag and reruns the metric pass.
      // It is created before the checkboxes exist, but it can only fire after the loop below has
      // filled the array.
      ActionListener metricPromptListener = new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          for (int i = 0; i < metricsLabels.length; i++)
          {
            includeMetric[i] = metricsCheckboxes[i].isSelected();
          }

          for (int i = 0; i < metricsLabels.length; i++)
          {
            Globals.Log.info("Include-" + metricsLabels[i] + "=" + includeMetric[i]);
          }

          fetchMetrics();
        }
      };

      // The root model is passed as the header model, so the target row stays pinned above the
      // scrolling correlated rows.
      final CorrelatronScrollPane mainScrollPane = new CorrelatronScrollPane(mainTableModel, rootTableModel);
      // The cast holds because CorrelatronScrollPane.createTable always builds a CorrelatronTable.
      mainTable = (CorrelatronTable) mainScrollPane.getMainTable();

      int[] filterBoxColumns = { COLUMN_SOURCE };
      // The quick filter searches the Metric Source column only. The table is then switched to the
      // filter's display model, built on mainTableModel, so rows published to mainTableModel
      // appear through the filter.
      BlueQuickTableFilterField filterField = mainTable.createFilterField(mainTableModel, filterBoxColumns);
      mainTable.setModel(filterField.getDisplayTableModel());

      PartialLineBorder tableBorder = new PartialLineBorder(ZenlaVioColors.DARK_GRAY_40, 1, 2);
      mainScrollPane.getColumnHeaderTable().setBorder(tableBorder);
      mainScrollPane.getColumnHeaderTable().setBackground(COLOR_ROOT_METRIC_ROW);

      JPanel metricsPanel = new JPanel(new MigLayout("flowy, gapy 1, ins 3"));
      metricsPanel.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_C0));
      metricsPanel.setBackground(topPanel.getBackground());
      metricsPanel.add(new BlueLabel("Filter Metrics:").bold());

      // All four types start included, matching includeMetric before any click.
      for (int i = 0; i < metricsLabels.length; i++)
      {
        metricsCheckboxes[i] = new JCheckBox(metricsLabels[i]);
        includeMetric[i] = true;
        metricsCheckboxes[i].setSelected(includeMetric[i]);
        metricsCheckboxes[i].addActionListener(metricPromptListener);
        metricsPanel.add(metricsCheckboxes[i]);
      }

      metricsPanel.add(new BlueLabel("Filter Results:").bold(), "w 200!, newline");
      metricsPanel.add(filterField);
      metricsPanel.add(mainTable.getRowCountLabel(), "skip, newline");

      topPanel.add(metricsPanel, "gap left 15");

      // correlated metric data
      JPanel bigChartPanel = new JPanel(new MigLayout("flowy"));
      bigChartPanel.add(new BlueLabel("Correlated Metric:").bold());
      MetricDisplayInformation mdi = ctx.datasetBuilder.getMetricDisplayInformation();
      BlueLabel lazyLoadLabel = new BlueLabel("<html><b>" + mdi.getShortName() + "</b>" +
              (mdi.getLongUnitsName() == null ? "" : " (" + mdi.getLongUnitsName() + ")"));
      bigChartPanel.add(lazyLoadLabel);
      bigChartPanel.setBackground(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_HEADER_COLOR);

      // Large frozen chart of the target series, with its optional data shown as well.
      JPanel bigChart = LineChartBuilder.start()
                                               .addData(ctx.datasetBuilder)
                                               .showOptionalData(true)
                                               .frozen()
                                               .magnify()
                                               .chart();
      bigChartPanel.add(bigChart, "gap left 5, h " + BIG_CHART_HEIGHT + "!, w " + BIG_CHART_WIDTH + "!, aligny top");
      bigChartPanel.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_C0));
      topPanel.add(bigChartPanel, "gap left 15, gap right push, spany 2, wrap");

      truncationMessage.setForeground(ZenlaVioColors.DARK_STATUS_RED);
      topPanel.add(truncationMessage, "gap left 5, wrap");

      add(topPanel, "h " + HEADER_HEIGHT + ", grow, wrap");
      add(mainScrollPane, "span, grow");
    }

    /**
     * Runs one correlation pass. It fills the main model's working vector, publishes it, then
     * flips to the other vector and clears it for the next pass. The root model never flips, so
     * finalizing it republishes its single root row. addRootMetric must run first, because every
     * row's R is computed from the root sums.
     */
    public void addMetrics(ClientProgress progress) throws UserCancelledException, RemoteException
    {
      mainTableModel.addMetrics(includeMetric, ctx);
      mainTableModel.finalizeRows();
      mainTableModel.switchWorkingRowsVector();
      rootTableModel.finalizeRows();
      mainTable.configureColumns();
      progress.setValue(200);
    }

    /**
     * Adds the target as the root model's only row and caches its sums; a target series with no
     * data points gets no row, but its sums are still cached.
     */
    public void addRootMetric(ClientProgress progress) throws UserCancelledException, RemoteException
    {
      rootTableModel.addRootMetric(MetricEntity.from(ctx.source, null), ctx.datasetBuilder);
      progress.setValue(60);
    }

    /**
     * Reruns the metric pass after a scope or checkbox change. clearMetrics only resets the count
     * and the message, so the previous rows stay on screen until finalizeRows replaces them.
     */
    protected void fetchMetrics()
    {
      new CancellableRmiCall("Correlating", this)
      {
        @Override
        public void call() throws Exception
        {
          getProgress().setIndeterminate(false);
          getProgress().setMinimum(0);
          getProgress().setMaximum(1000);
          getProgress().setValue(0);

          mainTableModel.clearMetrics();
          addMetrics(getProgress());
        }
      }.start();
    }

    /**
     * Used for both the header table and the main table. Renderers are registered per cell class,
     * and getColumnClass in the model maps each column to one of them.
     */
    private class CorrelatronTable extends BlueJideTable
    {
      public CorrelatronTable()
      {
        setCellEditorManagerEnabled(false);
        setDefaultRenderer(RValueCell.class, new RValueCell(0.0));
        setDefaultRenderer(TextCell.class, new TextCell(""));
        setDefaultRenderer(DataSourceCell.class, new DataSourceCell());
        // Editing would need 500 clicks in a row, so ordinary clicks only select rows.
        setClickCountToStart(500);
        setColumnAutoResizable(true);
        addMouseListener(new MouseAdapter()
        {
          @Override
          public void mouseClicked(MouseEvent e)
          {
            // A right-click opens a context menu for the row under the pointer, read through its
            // DataSourceCell; the model column index is converted to a view index because columns
            // may be moved.
            int modelRow = rowAtPoint(e.getPoint());
            if (SwingUtilities.isRightMouseButton(e))
            {
              DataSourceCell dataSourceCell = (DataSourceCell) getValueAt(modelRow, convertColumnIndexToView(COLUMN_SOURCE));
              MetricRow metricRow = dataSourceCell.row;
              MetricSource metricSource = metricRow.entity.metricSource;
              Machine machine;
              // A link is attributed to its server machine and any other source to its own
              // machine; the menu's policy then matches that machine.
              if (metricSource instanceof CompositeLink)
              {
                machine = ((CompositeLink) metricSource).getServerMachine();
              }
              else
              {
                machine = metricSource.getMachine();
              }
              ApplicationPolicy coreAppPolicy = ApplicationPolicyBuilder.makeSearchItemPolicy(
                  machine.createMachineMatchingPolicy(), "Machine");
              new CorrelatronContextMenu(ctx.owningFrame, metricSource, metricRow.datasetBuilder, coreAppPolicy).show(e);
            }
          }
        });
      }

      /**
       * Sorts by R and sets preferred widths; the spark column gets the big chart's width so
       * sparklines and the big chart line up in size.
       */
      public void configureColumns()
      {
        sortColumn(CorrelatronFrame.COLUMN_R, true, false);
        getColumnModel().getColumn(CorrelatronFrame.COLUMN_SPARK).setPreferredWidth(BIG_CHART_WIDTH);
        getColumnModel().getColumn(CorrelatronFrame.COLUMN_R).setPreferredWidth(45);
        getColumnModel().getColumn(CorrelatronFrame.COLUMN_MACHINE).setPreferredWidth(150);
        getColumnModel().getColumn(CorrelatronFrame.COLUMN_METRIC_TYPE).setPreferredWidth(170);
        getColumnModel().getColumn(CorrelatronFrame.COLUMN_SOURCE).setPreferredWidth(600);
      }

      @Override
      public int getRowHeight()
      {
        return 20;
      }
    }

    private class CorrelatronScrollPane extends TableScrollPane
    {
      /**
       * Overrides createTable so the header and main tables are both CorrelatronTables, with this
       * file's renderers and right-click menu.
       */
      public CorrelatronScrollPane(MultiTableModel mainTableModel, MultiTableModel headerTableModel)
      {
        super(mainTableModel, headerTableModel, null, true);
      }

      @Override
      protected JTable createTable(TableModel tableModel, boolean fullTable)
      {
        CorrelatronTable table = new CorrelatronTable();
        table.setModel(tableModel);
        return table;
      }
    }

    /**
     * A correlated metric with its sparkline chart, which loads its data lazily
     */
    static class MetricRow
    {
      public MetricEntity entity;
      private LazyLoadChart lazyLoadChart;
      private final DatasetBuilder datasetBuilder;

      public MetricRow(MetricEntity metricEntity, DatasetBuilder datasetBuilder)
      {
        this.datasetBuilder = datasetBuilder;
        entity = metricEntity;
        // Each row owns a transparent sparkline chart that loads its data lazily from the same
        // builder used to compute R.
        lazyLoadChart = new LazyLoadChart(datasetBuilder).setIsSparkline(true).showOptionalData(true).setBackground(
            ZenlaVioColors.TRANSPARENT);
      }
    }

    private class CorrelatronContextMenu extends ABlueContextMenu
    {
      /**
       * Adds the correlate action built for the clicked metric and its builder, with the machine
       * policy as its context, then runs the menu's extenders for that source.
       */
      public CorrelatronContextMenu(FactFinderFrame frame, MetricSource metricSource, DatasetBuilder builder, ApplicationPolicy fromPolicy)
      {
        super(frame);
        List<DatasetBuilder> builders = new ArrayList<>();
        builders.add(builder);
        add(correlate(metricSource, builders, fromPolicy));

        runExtenders(metricSource);
      }
    }

    /**
     * There are two instances: the root model holding the target row, and the main model holding
     * correlated rows. Each keeps its own count and its own pair of row vectors. addRootMetric
     * writes the frame's rootMetric and cached sums, and calculateR in either instance reads them.
     */
    private class CorrelatronTableModel extends DefaultMultiTableModel
    {
      /**
       * every row added to this model
       */
      private Vector<MetricRow> metrics = new Vector<>();
      /**
       * Rows accepted since the last clearMetrics; addRow compares it with MAX_METRICS.
       */
      private int metricsCount;


      /**
       * Alternating row stores: one is published through setDataVector while the other collects
       * the next pass.
       */
      private Vector<Vector> rowsVectorA = new Vector<>();
      private Vector<Vector> rowsVectorB = new Vector<>();
      private Vector<String> columns = new Vector<>();

      private boolean workingVectorIsA = true;

      public CorrelatronTableModel()
      {
        columns.add(COLUMN_SPARK_TARGET_NAME);
        columns.add(COLUMN_R_NAME);
        columns.add(COLUMN_MACHINE_NAME);
        columns.add(COLUMN_TYPE_NAME);
        columns.add(COLUMN_SOURCE_ROOT_NAME);
      }

      /**
       * Use this method to finalize a correlation pass-- it publishes the working rows to the table
       */
      public void finalizeRows()
      {
        // Hands the working vector itself to the table model, so that vector must not be cleared
        // until another vector has been published.
        setDataVector(getWorkingRowsVector(), columns );
        fireTableDataChanged();
      }

      public Vector<Vector> getWorkingRowsVector()
      {
        return workingVectorIsA ? rowsVectorA : rowsVectorB;
      }

      private void switchWorkingRowsVector()
      {
        // After the flip, the new working vector is the one published in the previous pass;
        // clearing it is safe because the table now holds the other vector.
        workingVectorIsA = !workingVectorIsA;
        getWorkingRowsVector().clear();
      }

      public void addRootMetric(MetricEntity metricEntity, DatasetBuilder builder)
      {
        // Adds the root row and caches the sums before calling addRow, which computes the root's R
        // against itself. For [1, 2, 3] the numerator is 6 and the denominator √(6·6) = 6, so R is
        // 1.
        rootMetric = new MetricRow(metricEntity, builder);
        metrics.add(rootMetric);
        rootMetric.lazyLoadChart.setBackground(COLOR_ROOT_METRIC_ROW);

        // precache the values of this metric to avoid continually
        // recalculating them
        aValues = rootMetric.datasetBuilder.getMetricData();
        // NaN points count as 0 here and in calculateR, so both sides see the same series.
        sumA = 0;
        sumA2 = 0;
        for (int i = 0; i < aValues.getItemCount(); i++)
        {
          double aYi = Double.isNaN(aValues.getYValue(i)) ? 0.0 : aValues.getYValue(i);
          sumA += aYi;
          sumA2 += aYi * aYi;
        }
        // Zero when the target is flat, which makes calculateR return 0 for every row.
        bottomPart = aValues.getItemCount() * sumA2 - sumA * sumA;

        addRow(rootMetric);
      }

      /**
       * Resets only the count and the message; the rows and the metrics list are left alone, and
       * the next finalizeRows replaces what is shown.
       */
      public void clearMetrics()
      {
        metricsCount = 0;
        truncationMessage.setText("");
      }

      /**
       * Application-level rows come first, whatever the checkboxes say. Then each machine of the
       * application adds its own rows, process rows and transaction rows, followed by its links.
       * The loops stop once the count reaches MAX_METRICS, and addRow also drops any row past the
       * limit.
       */
      public void addMetrics(boolean[] includeMetric, MetricActionContext ctx)
      {
        Application app = Application.findOrCreateApplication(ctx.appPolicy, ctx.getModelGraph());

        addMetricsForApp(app, ctx);

        // A link can be reached from the machines at both of its ends; this set keeps it from
        // being added twice.
        Set<CompositeLink> processed = new HashSet<>();

        for (Machine m : app.getAppContents().getAllMachinesInApp())
        {
          addMetricsForOneMachine(includeMetric, m, ctx);
          if (metricsCount >= MAX_METRICS)
          {
            break;
          }

          if (includeMetric[INCLUDE_LINK])
          {
            for (CompositeLink link : m.getAllCompositeLinks())
            {
              // Under dependency scope a link outside the application's contents is skipped; under
              // all scope every link of the machine is added.
              if (selectedScope == SCOPE_DEPENDENCIES && !app.getAppContents().contains(link))
              {
                continue;
              }
              if (!processed.contains(link))
              {
                addMetricsForOneLink(link, ctx);
                processed.add(link);
              }
              // Ends only this machine's link loop; the machine loop checks again after the next
              // machine, whose rows addRow rejects.
              if (metricsCount >= MAX_METRICS)
              {
                break;
              }
            }
          }
        }
      }

      /**
       * Adds the application's own response-time rows. Trace policies and machine-view policies
       * add nothing. Transaction policies add request-level average, max, load and errors under
       * type Tx. Other policies add average, max and load under type App. The max lines are
       * dashed.
       */
      private void addMetricsForApp(Application app, final MetricActionContext ctx)
      {
        String typeName = null;
        String entityName = null;
        List<DatasetBuilder> list = new ArrayList<>();
        ApplicationPolicy appPolicy = app.getAppPolicy();

        if (appPolicy instanceof TraceApplicationPolicy)
        {
          return;
        }
        else if (appPolicy instanceof TransactionApplicationPolicy)
        {
          AverageResponseTimeMetric artMetric = app.getArtMetric();
          typeName = "Tx";
          entityName = ((TransactionApplicationPolicy) appPolicy).getFinder().getName_TypeAndPattern();
          
          list.add(DatasetBuilder.start().data(artMetric, MetricType.AverageResponseTimeRequest, entityName).frozen().create());
          list.add(DatasetBuilder.start().data(artMetric, MetricType.MaxResponseTimeRequest, entityName).dashed().frozen().create());
          list.add(DatasetBuilder.start().data(artMetric, MetricType.LoadRequest, entityName).frozen().create());
          list.add(DatasetBuilder.start().data(artMetric, MetricType.ErrorsRequest, entityName).frozen().create());
        }
        else
        {
          if (appPolicy.isMachineViewPolicy())
          {
            // don't add machine-level policies
            return;
          }
          AverageResponseTimeMetric artMetric = app.getArtMetric();
          typeName = "App";
          entityName = app.getName();

          list.add(DatasetBuilder.start().data(artMetric, MetricType.AverageResponseTime, entityName).frozen().create());
          list.add(DatasetBuilder.start().data(artMetric, MetricType.MaxResponseTime, entityName).dashed().frozen().create());
          list.add(DatasetBuilder.start().data(artMetric, MetricType.Load, entityName).frozen().create());
        }

        for (DatasetBuilder b : list)
        {
          addMetric(app, typeName, b);
        }
      }

      /**
       * Adds link-state counts, the read-wait fields and the link's average response time from
       * servers, all typed by the source's rule type since no type label is passed.
       */
      private void addMetricsForOneLink(CompositeLink link, final MetricActionContext ctx)
      {
        IRawMetric lsMetric = link.getLinkStateMetric();
        addMetric(link, lsMetric, MetricType.LinksLive);
        addMetric(link, lsMetric, MetricType.LinksEstablished);
        addMetric(link, lsMetric, MetricType.LinksTerminated);

        IMetric erwmMetric = link.getReadWaitMetric();
        addMetric(link, erwmMetric, MetricType.PendingReads);
        addMetric(link, erwmMetric, MetricType.Stalls);
        addMetric(link, erwmMetric, MetricType.NetworkIoToBackEnd);
        addMetric(link, erwmMetric, MetricType.NetworkIoFromBackEnd);
        addMetric(link, erwmMetric, MetricType.ResponseTime);

        addMetric(link, erwmMetric, MetricType.Load);
        addMetric(link, erwmMetric, MetricType.FailedConnections);
        addMetric(link, erwmMetric, MetricType.MaxResponseTime);

        addMetric(link, link.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);
      }

      /**
       * Each checkbox gates one block. Server stack adds machine resources, front-end and back-end
       * response times, storage, VM and host-system rows. Process adds per-pool resource,
       * response-time, IP-port and generic rows. Transaction adds server-side and client-side
       * request rows. Process and transaction blocks apply the scope filter to each pool.
       */
      private void addMetricsForOneMachine(boolean[] includeMetric, Machine m, final MetricActionContext ctx)
      {
        if (includeMetric[INCLUDE_SERVER_STACK])
        {
          IRawMetric mrMetric = m.getMachineResourceMetric();
          addMetric(m, mrMetric, MetricType.Cpu);
          addMetric(m, mrMetric, MetricType.Memory);
          addMetric(m, mrMetric, MetricType.PagesIn);
          addMetric(m, mrMetric, MetricType.PagesOut);
          addMetric(m, mrMetric, MetricType.ReceivedNetworkKBps);
          addMetric(m, mrMetric, MetricType.SentNetworkKBps);

          IMetric aratcMetric = m.getAverageResponseTimeToClientsMetric();
          addMetric(m, aratcMetric, MetricType.AverageResponseTimeFrontEnd);
          addMetric(m, aratcMetric, MetricType.MaxResponseTimeFrontEnd);
          addMetric(m, aratcMetric, MetricType.LoadFrontEnd);
          addMetric(m, aratcMetric, MetricType.ResponseTimeFrontEnd);

          IMetric aratsMetric = m.getAverageResponseTimeFromServersMetric();
          addMetric(m, aratsMetric, MetricType.AverageResponseTimeBackEnd);
          addMetric(m, aratsMetric, MetricType.MaxResponseTimeBackEnd);
          addMetric(m, aratsMetric, MetricType.LoadBackEnd);
          addMetric(m, aratsMetric, MetricType.ResponseTimeBackEnd);

          // One set of queue, read and write rows per storage resource of the machine.
          for (StorageResource sr : m.getStorageResources())
          {
            IRawMetric srMetric = sr.getStorageMetric();
            addMetric(sr, srMetric, MetricType.QueueLength);
            addMetric(sr, srMetric, MetricType.ReadRate);
            addMetric(sr, srMetric, MetricType.ReadCount);
            addMetric(sr, srMetric, MetricType.ReadWaitTime);
            addMetric(sr, srMetric, MetricType.WriteRate);
            addMetric(sr, srMetric, MetricType.WriteCount);
            addMetric(sr, srMetric, MetricType.WriteWaitTime);
          }

          // add VM & Host System metrics
          IRawMetric vmMetric = m.getVmMetric();
          // VM rows reuse the machine as their source but carry a VM type label.
          addMetric(m, vmMetric, "VM", MetricType.Cpu);
          addMetric(m, vmMetric, "VM", MetricType.CpuReady);
          addMetric(m, vmMetric, "VM", MetricType.Memory);
          addMetric(m, vmMetric, "VM", MetricType.BalloonMemory);
          addMetric(m, vmMetric, "VM", MetricType.SentNetworkKBps);
          addMetric(m, vmMetric, "VM", MetricType.ReceivedNetworkKBps);
          IMetric hostSystemMetric = m.getHostSystemMetric();
          // Host-system rows are named after the host system rather than the machine.
          addMetric(m, "Host system", DatasetBuilder.start().data(hostSystemMetric, MetricType.Cpu, m.getHostSystemName()).frozen().create());
          addMetric(m, "Host system", DatasetBuilder.start().data(hostSystemMetric, MetricType.Memory, m.getHostSystemName()).frozen().create());
          addMetric(m, "Host system", DatasetBuilder.start().data(hostSystemMetric, MetricType.SentNetworkKBps, m.getHostSystemName()).frozen().create());
          addMetric(m, "Host system", DatasetBuilder.start().data(hostSystemMetric, MetricType.ReceivedNetworkKBps, m.getHostSystemName()).frozen().create());
        }

        // Resolved again from the context so the scope checks below use the same application as
        // addMetrics.
        final Application app = Application.findOrCreateApplication(ctx.appPolicy, ctx.getModelGraph());
        if (includeMetric[INCLUDE_PROCESS])
        {
          for (ProcessPool pp : m.getAllProcessPools())
          {
            if (selectedScope == SCOPE_DEPENDENCIES && !app.getAppContents().contains(pp))
            {
              continue;
            }
            IRawMetric rMetric = pp.getProcessResourceMetric();
            addMetric(pp, rMetric, MetricType.Cpu);
            addMetric(pp, rMetric, MetricType.Memory);
            addMetric(pp, rMetric, MetricType.PagesIn);
            addMetric(pp, rMetric, MetricType.ProcessPoolCount);
            addMetric(pp, rMetric, MetricType.ProcessExitedCount);

            IMetric aratc = pp.getAverageResponseTimeToClientsMetric();
            addMetric(pp, aratc, MetricType.AverageResponseTimeFrontEnd);
            addMetric(pp, aratc, MetricType.MaxResponseTimeFrontEnd);
            addMetric(pp, aratc, MetricType.LoadFrontEnd);
            addMetric(pp, aratc, MetricType.ResponseTimeFrontEnd);

            IMetric arts = pp.getAverageResponseTimeFromServersMetric();
            addMetric(pp, arts, MetricType.AverageResponseTimeBackEnd);
            addMetric(pp, arts, MetricType.MaxResponseTimeBackEnd);
            addMetric(pp, arts, MetricType.LoadBackEnd);
            addMetric(pp, arts, MetricType.ResponseTimeBackEnd);

            for (ProcessPoolIpPort pppip : pp.getProcessPoolIpPorts())
            {
              IMetric arttc = pppip.getAverageResponseTimeToClientsMetric();
              addMetric(pppip, arttc, MetricType.AverageResponseTime);
              addMetric(pppip, arttc, MetricType.MaxResponseTime);
              addMetric(pppip, arttc, MetricType.Load);
              addMetric(pppip, arttc, MetricType.ResponseTime);
              addMetric(pppip, arttc, MetricType.NetworkIoFromFrontEnd);
              addMetric(pppip, arttc, MetricType.NetworkIoToFrontEnd);
            }

            // Adds one row per display field of each generic metric in the pool's store, labelled
            // with the metric's display type and its name with owner.
            GenericMetricStore gms = pp.findGenericMetricStore();
            if (gms != null)
            {
              for (GenericMetric metric : gms.getAllMetrics())
              {
                for (MetricDisplayField mdf : metric.getDescriptor().getMetricDisplayFields())
                {
                  String metricDisplayType = metric.getMetricDisplayType();
                  String metricNameWithOwner = metric.getMetricNameWithOwner();
                  addMetric(metric, metricDisplayType, DatasetBuilder.start().data(metric.getMetric(), mdf, metricNameWithOwner).frozen().create());
                }
              }
            }
          }
        }
        if (includeMetric[INCLUDE_TRANSACTION])
        {
          for (ProcessPool pp : m.getAllProcessPools())
          {
            if (selectedScope == SCOPE_DEPENDENCIES && !app.getAppContents().contains(pp))
            {
              continue;
            }

            // server-side request metrics live on the process pool
            for (RequestMetricManager srmm : pp.getAllServerRequestMetricManagers())
            {
              // Trove calls execute for each request metric, and returning true continues the
              // iteration. Each request metric yields six Transaction rows, the last two through
              // an ArtMetric built around it.
              srmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>()
              {
                @Override
                public boolean execute(long spanId, IRequestMetric metric)
                {
                  RequestMetricSource source = metric.getSource();
                  addMetric(source, metric, "Transaction", MetricType.ResponseTimeRequest);
                  addMetric(source, metric, "Transaction", MetricType.LoadRequest);
                  addMetric(source, metric, "Transaction", MetricType.TotalBytesRequest);
                  addMetric(source, metric, "Transaction", MetricType.ErrorsRequest);
                  ArtMetric artMetric = new ArtMetric(metric);
                  addMetric(source, artMetric, "Transaction", MetricType.AverageResponseTimeRequest);
                  addMetric(source, artMetric, "Transaction", MetricType.MaxResponseTimeRequest);

                  return true;
                }
              });
            }

            // client-side request metrics live on the link
            for (CompositeLink link : pp.getOutCompositeLinks())
            {
              if (selectedScope == SCOPE_DEPENDENCIES && !app.getAppContents().contains(link))
              {
                continue;
              }
              // Only client-created links carry client request metrics; other outgoing links add
              // nothing here.
              if (link instanceof ClientCreatedLink)
              {
                ClientCreatedLink ccl = (ClientCreatedLink) link;
                for (RequestMetricManager crmm : ccl.getAllClientRequestMetricManagers())
                {
                  crmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>()
                  {
                    @Override
                    public boolean execute(long spanId, IRequestMetric metric)
                    {
                      RequestMetricSource source = metric.getSource();
                      addMetric(source, metric, "Transaction", MetricType.ResponseTimeRequest);
                      addMetric(source, metric, "Transaction", MetricType.LoadRequest);
                      addMetric(source, metric, "Transaction", MetricType.TotalBytesRequest);
                      addMetric(source, metric, "Transaction", MetricType.ErrorsRequest);
                      ArtMetric artMetric = new ArtMetric(metric);
                      addMetric(source, artMetric, "Transaction", MetricType.AverageResponseTimeRequest);
                      addMetric(source, artMetric, "Transaction", MetricType.MaxResponseTimeRequest);

                      return true;
                    }
                  });
                }
              }
            }
          }
        }
      }

      private void addMetric(MetricSource source, IMetric metric, MetricDisplayInformation mdi)
      {
        // A null type label makes the row fall back to the source's rule type.
        addMetric(source, metric, null, mdi);
      }

      private void addMetric(MetricSource source, IMetric metric, String typeName, MetricDisplayInformation mdi)
      {
        // Builds a frozen builder named after the source for the given display field.
        addMetric(source, typeName, DatasetBuilder.start().data(metric, mdi, source.getName()).frozen().create());
      }

      /**
       * Add a single source of metrics if it has varying data and isn't the root metric
       * @param source the record structure for the metric which serves as a source of values
       * @param typeName the type label for the row, or null to use the source's rule type
       * @param builder the metric data to correlate
       */
      protected void addMetric(MetricSource source, String typeName, DatasetBuilder builder)
      {
        try
        {
          if (!builder.hasMetricData())
          {
            // there's no data for this metric
            return;
          }
          if (!hasVariance(builder.getMetricData()))
          {
            // discard metrics too-boring
            return;
          }

          // Compares both the source and the display information by identity, so the same field
          // from another source, or another field of the root source, is still added.
          if (source == rootMetric.entity.metricSource &&
              builder.getMetricDisplayInformation() == rootMetric.datasetBuilder.getMetricDisplayInformation())
          {
            // don't add the root row to the list twice
            return;
          }

          // Passes typeName through unchanged, so a null label later resolves to the rule type.
          MetricEntity metricEntity = MetricEntity.from(source, typeName);
          MetricRow row = new MetricRow(metricEntity, builder);
          addRow(row);
        }
        catch (UnsupportedOperationException e)
        {
          // A builder that cannot supply its data throws UnsupportedOperationException; that
          // metric is logged and skipped so the rest of the pass continues.
          Globals.Log.error("Unable to add " + typeName + " metric for correlatron: " + e, e);
        }
      }

      /**
       * Computes R against the cached root series and appends a five-cell row in column order.
       * Rows with no points are dropped silently. Rows past MAX_METRICS are dropped with the
       * truncation message. A row whose R is NaN is dropped without being counted.
       */
      protected void addRow(MetricRow row)
      {
        if (row.datasetBuilder.getMetricData().getItemCount() > 0)
        {
          if (metricsCount < MAX_METRICS)
          {
            double r = calculateR(row.datasetBuilder.getMetricData());
            // NaN can still come from the arithmetic even though NaN points are read as 0, for
            // example from infinite values or a slightly negative product under the square root.
            if (Double.isNaN(r))
            {
              return;
            }

            metricsCount++;
            metrics.add(row);
            Vector rowVector = new Vector();
            rowVector.add(row.lazyLoadChart);
            rowVector.add(new RValueCell(r));
            rowVector.add(new TextCell(row.entity.getMachineName()));
            // Transaction rows show only the data name; other rows are prefixed with their type,
            // such as VM followed by a colon and the data name.
            String metricName = row.entity.getTypeName().equals("Transaction") ? "" : row.entity.getTypeName() + ": ";
            metricName += row.datasetBuilder.getDataName();
            rowVector.add(new TextCell(metricName));
            rowVector.add(new DataSourceCell(row));

            getWorkingRowsVector().add(rowVector);
          }
          else
          {
            truncationMessage.setText("Only displaying first " + MAX_METRICS + " metrics.");
          }
        }
      }

      @Override
      public String getColumnName(int columnIndex)
      {
        // The names used by the root model; any index outside 0 to 4 throws.
        switch(columnIndex)
        {
          case COLUMN_SPARK:
            return COLUMN_SPARK_TARGET_NAME;
          case COLUMN_R:
            return COLUMN_R_NAME;
          case COLUMN_MACHINE:
            return COLUMN_MACHINE_NAME;
          case COLUMN_METRIC_TYPE:
            return COLUMN_TYPE_NAME;
          case COLUMN_SOURCE:
            return COLUMN_SOURCE_ROOT_NAME;
          default:
            throw new ArrayIndexOutOfBoundsException();
        }
      }

      @Override
      public int getColumnCount()
      {
        return NUM_COLUMNS;
      }

      @Override
      public Class<?> getColumnClass(int columnIndex)
      {
        // Each class keys a renderer registered by CorrelatronTable. Because RValueCell is
        // Comparable, the R column sorts by value.
        switch(columnIndex)
        {
          case COLUMN_SPARK:
            return LazyLoadChart.class;
          case COLUMN_R:
            return RValueCell.class;
          case COLUMN_MACHINE:
            return TextCell.class;
          case COLUMN_METRIC_TYPE:
            return TextCell.class;
          case COLUMN_SOURCE:
            return DataSourceCell.class;
          default:
            throw new ArrayIndexOutOfBoundsException();
        }
      }

      /**
       * Calculate the correlation coefficient between a target data (stored in aValues) and another dataset
       * @param bValues the series to compare, must have as many items as aValues
       * @return the correlation coefficient, or 0 when either series has no variance
       */
      private double calculateR(AMetricData bValues)
      {
        // Series of different lengths throw IllegalArgumentException, which addMetric does not
        // catch, so it ends the whole pass.
        if(aValues.getItemCount() != bValues.getItemCount() )
        {
          throw new IllegalArgumentException("R must run on arrays of equal length: " + aValues.getItemCount() + "!=" + bValues.getItemCount());
        }

        double sumAB = 0;
        double sumB = 0;
        double sumB2 = 0;

        for( int i = 0; i < aValues.getItemCount(); i++ )
        {
          double bYi = Double.isNaN(bValues.getYValue(i)) ? 0.0 : bValues.getYValue(i);
          double aYi = Double.isNaN(aValues.getYValue(i)) ? 0.0 : aValues.getYValue(i);
          sumAB += aYi * bYi;
          sumB += bYi;
          sumB2 += bYi * bYi;
        }

        // Pearson's formula: (nΣAB − ΣAΣB) / √((nΣA² − (ΣA)²)(nΣB² − (ΣB)²)). For A = [1, 2, 3]
        // and B = [3, 2, 1]: ΣAB = 10, ΣB = 6 and ΣB² = 14. The top is 30 − 36 = −6 and the bottom
        // √(6·6) = 6, so R = −1.
        double top =  (aValues.getItemCount() * sumAB) - (sumA * sumB);
        double bottom = Math.sqrt( (bottomPart) * (bValues.getItemCount() * sumB2 - (sumB * sumB)));

        // A zero denominator means either series is flat after NaN is read as 0; it yields 0
        // instead of a division by zero.
        return bottom != 0.0 ? top / bottom : 0.0;
      }
    }

    /**
     * Value of the Metric Source column and, in its no-argument form, its renderer. It exposes the
     * row's source, its machine or process, and search strings to the full-details table support,
     * and its text is the builder's context name.
     */
    private static class DataSourceCell implements FullDetailsTable.FullDetailsNameCell, TableCellRenderer
    {
      private final MetricRow row;
      private final String text;

      /**
       * Instance made only for renderer registration. It renders the cell passed in as the value,
       * not itself, so its null fields are not read when rendering.
       */
      public DataSourceCell()
      {
        row = null;
        text = null;
      }

      public DataSourceCell(MetricRow row)
      {
        this.row = row;
        text = row.datasetBuilder.getContextName();
      }

      @Override
      public JComponent renderCell()
      {
        BlueLabel label = new BlueLabel(text);
        label.setToolTipText(BlueStringUtils.escapeHtml(text));
        return label;
      }

      @Override
      public MetricSource getMetricSource()
      {
        return row.entity.metricSource;
      }

      @Override
      public ModelElement getMachineOrProcess()
      {
        // A process pool is returned itself; any other source yields its machine.
        if (row.entity.metricSource instanceof ProcessPool)
        {
          return (ModelElement) row.entity.metricSource;
        }
        return row.entity.metricSource.getMachine();
      }

      @Override
      public String toString()
      {
        // Lower-cased context name, the text this cell exposes as its string form.
        return text.toLowerCase();
      }

      @Override
      public JToolTip createToolTip(JComponent c)
      {
        return renderCell().createToolTip();
      }

      @Override
      public Collection<String> getSearchStrings()
      {
        // Holds the machine name, the context name, and the same type-prefixed data name the Type
        // column shows, so a search can match any of them.
        java.util.List<String> ret = new ArrayList<>(4);
        ret.add(row.entity.getMachineName());
        ret.add(this.text);
        ret.add((row.entity.getTypeName().equals("Transaction") ? "" : row.entity.getTypeName() + ": ") + row.datasetBuilder.getDataName());

        return ret;
      }

      @Override
      public boolean isZenlaVio()
      {
        return false;
      }

      @Override
      public int getIdentifier()
      {
        // Identity hash of the row, so two rows for similar metrics keep distinct identifiers.
        return System.identityHashCode(row);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, 
                                                     int row, int column)
      {
        // Renders the value passed in; this instance is the no-argument renderer.
        return ((DataSourceCell)value).renderCell();
      }
    }

    private static class TextCell implements TableCellRenderer
    {
      private final String text;

      public TextCell(String text)
      {
        this.text = text;
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, 
                                                     boolean isSelected, 
                                                     boolean hasFocus, int row, int column)
      {
        // The value is the TextCell stored in the row; the renderer instance's own text is not
        // used here.
        TextCell cell = (TextCell)value;
        return new BlueLabel(cell.text);
      }

      @Override
      public String toString()
      {
        return text.toLowerCase();
      }
    }

    private static class RValueCell implements Comparable<RValueCell>, TableCellRenderer
    {
      private final double r;

      public RValueCell(double r)
      {
        this.r = r;
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus,
                                                     int row, int column)
      {
        RValueCell cell = (RValueCell)value;
        double r = cell.r;
        // Prints 0 as 0, ROOT_ROW_R as 1.000, and anything else with three decimals. For example,
        // 0.4567 shows 0.457 in black, and −0.62 shows −0.620 in red because its absolute value
        // reaches MIN_SIGNIFICANT_R.
        BlueLabel label = new BlueLabel(r == 0 ? "0" : (r == ROOT_ROW_R ? "1.000" : String.format("%.3f", r)));
        if (Math.abs(r) >= MIN_SIGNIFICANT_R)
        {
          label.setForeground(ZenlaVioColors.DARK_STATUS_RED);
        }
        else
        {
          label.setForeground(Color.BLACK);
        }
        return label;
      }

      @Override
      public int compareTo(RValueCell o)
      {
        // Numeric order, so sorting the R column ranks rows by value and not by their printed
        // text.
        return Double.compare(r, o.r);
      }
    }
  }
}
