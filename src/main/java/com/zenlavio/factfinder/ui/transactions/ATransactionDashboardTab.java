/*
 * An abstract Swing tab that shows a table of transactions. The table is sized by a time-window
 * picker in live mode, or by the model graph's time selection otherwise, and is redrawn at a pace
 * set by a refresh-rate picker. The constructor sets defaults, calls the subclass's
 * initializeTransactionsTable, then calls rebuildUIComponentsAroundModelGraph. That method
 * subscribes to dirty-model events when live and ends in refreshUI, which hands off to the
 * subclass's rebuildTransactionsPanel and revalidates. Subclasses are expected to call
 * initializeSharedPickers once the table exists and initializePropertyChangeListeners once
 * transactionsFilter is set. Picker choices and table layout are saved to the UI configuration,
 * keyed by getTabIndex.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.SearchPopup;
import com.zenlavio.factfinder.ui.components.BlueHeaderLabel;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.trafficlights.TrafficLightAnalyzerFacade;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueStringUtils;
import com.jidesoft.grid.RowStripeTableStyleProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Shared code for the transaction dashboard tabs.
 */
public abstract class ATransactionDashboardTab extends FactFinderTab implements TransactionTableConstants {
    /**
     * Fills the whole tab through the "grow" constraint; subclasses refill it in
     * rebuildTransactionsPanel on every refresh.
     */
    protected final JPanel transactionsPanel = new JPanel();
    protected TimeControlsPanel timeControlsPanel;
    protected final JLabel timeWidthLabel = new JLabel();
    /**
     * In live mode the selected Duration is the analysis window used by getDuration and
     * getTickWidth; the constructor defaults it to ten minutes.
     */
    protected final JComboBox timeWidthPicker = new JComboBox(
            new Duration[]{Duration.TEN_MINUTES, Duration.FIVE_MINUTES, Duration.ONE_MINUTE, Duration.FIFTEEN_SECONDS});
    protected final BlueLabel refreshFrequencyLabel =
            new BlueLabel("Refresh every").fontSize(12.0F).bold().noToolTip();
    /**
     * The selected Duration's tick count is how many dirty-model events pass between refreshes;
     * the constructor defaults it to fifteen seconds.
     */
    protected final JComboBox refreshFrequencyPicker =
            new JComboBox(new Duration[]{Duration.ONE_MINUTE, Duration.THIRTY_SECONDS, Duration.FIFTEEN_SECONDS});
    protected JScrollPane transactionsScrollPane;
    /**
     * Counts dirty-model events for the refresh throttle and is never reset, so changing the
     * refresh frequency does not restart the count.
     */
    protected int eventCount = 0;
    protected BlueQuickTableFilterField transactionsFilter;
    /**
     * Registered in the constructor; it refreshes only while the tab is showing, so hidden tabs
     * wait for tabShown instead.
     */
    private final BlueEventListener alertConfigListener;

    protected abstract void initializeTransactionsTable();

    protected abstract void rebuildTransactionsPanel();

    public abstract BlueTable getTransactionsTable();

    public abstract AbstractTableModel getTransactionsTableModel();

    protected RowStripeTableStyleProvider rowStyleProvider;

    protected abstract ARequestMetricFieldsFinder.AggregationType getAggregationTypeForAlerting();

    /**
     * The set passed to the traffic-light analysis in calculateTrafficLights.
     */
    protected abstract Set<? extends ATxMetricFieldsFinder> getTransactions();

    /**
     * Each constant supplies display text through toString, a metric type and a column header;
     * MyTransactions returns a null metric type, while each of the four others maps to a metric
     * whose long name is its display text.
     */
    protected enum ListTypes {
        MyTransactions {
            public String toString() {
                return "Tx Dashboard";
            }

            @Override
            public MetricDisplayInformation.MetricType getMetricType() {
                return null;
            }

            @Override
            public String getColumnName() {
                return "Transaction";
            }
        },
        TopTransactionsByART {
            public String toString() {
                return MetricDisplayInformation.MetricType.AverageResponseTime.getLongName();
            }

            @Override
            public MetricDisplayInformation.MetricType getMetricType() {
                return MetricDisplayInformation.MetricType.AverageResponseTime;
            }

            @Override
            public String getColumnName() {
                return "ART";
            }
        },
        TopTransactionsByMaxRT {
            public String toString() {
                return MetricDisplayInformation.MetricType.MaxResponseTime.getLongName();
            }

            @Override
            public MetricDisplayInformation.MetricType getMetricType() {
                return MetricDisplayInformation.MetricType.MaxResponseTime;
            }

            @Override
            public String getColumnName() {
                return "Max RT";
            }
        },
        TopTransactionsByLoad {
            public String toString() {
                return MetricDisplayInformation.MetricType.Load.getLongName();
            }

            @Override
            public MetricDisplayInformation.MetricType getMetricType() {
                return MetricDisplayInformation.MetricType.Load;
            }

            @Override
            public String getColumnName() {
                return "Load";
            }
        },
        TopTransactionsByErrors {
            public String toString() {
                return MetricDisplayInformation.MetricType.Errors.getLongName();
            }

            @Override
            public MetricDisplayInformation.MetricType getMetricType() {
                return MetricDisplayInformation.MetricType.Errors;
            }

            @Override
            public String getColumnName() {
                return "Errors";
            }
        };

        public abstract MetricDisplayInformation.MetricType getMetricType();

        public abstract String getColumnName();
    }

    /**
     * setModelGraph comes first because isLive, called during the rebuild, reads the model graph.
     * initializeTransactionsTable runs before the rebuild's refreshUI, so the table exists when
     * the panel is built. Both abstract calls run from this constructor, before any subclass field
     * initializers have run.
     */
    public ATransactionDashboardTab(FactFinderFrame frame, ModelGraph modelGraph) {
        super(frame);

        setModelGraph(modelGraph);
        setLayout(new MigLayout("fill"));
        setBackground(ZenlaVioColors.APPCENTER_APP_SUMMARY_HEADER_COLOR);

        timeWidthLabel.setText("over the past");
        timeWidthLabel.setFont(BlueFonts.HEADING_FONT);
        timeWidthPicker.setSelectedItem(Duration.TEN_MINUTES);
        refreshFrequencyPicker.setSelectedItem(Duration.FIFTEEN_SECONDS);

        initializeTransactionsTable();

        add(transactionsPanel, "grow");

        // initializeUIComponents around model and call refreshUI
        this.rebuildUIComponentsAroundModelGraph();

        // The listener is kept in a field so the same instance that was added to
        // ClientAlertConfiguration can be referred to later.
        alertConfigListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object arg) {
                if (isShowing()) {
                    refreshUI();
                }
            }
        };
        ClientAlertConfiguration.addListener(alertConfigListener);
    }

    @Override
    public SearchPopup createSearchPopup() {
        return null; // does nothing -- we use the filter text field instead.
    }

    @Override
    public boolean allowsSearch() {
        return false;
    }

    @Override
    public boolean allowsRewindData() {
        return false;
    }

    @Override
    public String getTabToolTip() {
        return getTitle();
    }

    @Override
    public AFactFinderTabViewState createViewState() {
        return null;
    }

    @Override
    public Application getSelectedApplication() {
        return null;
    }

    @Override
    public SubmodelQuery getSubmodelQuery() {
        return new SubmodelQuery.WholeModel();
    }

    @Override
    public YFilesModelMapper getYFilesModelMapper() {
        return null; // does nothing
    }

    @Override
    public FactFinderTab createDuplicateTab() {
        return null; // does nothing
    }

    /**
     * Replaced on each rebuild; stays null unless a live subscription exists and the model graph
     * is live.
     */
    private BlueEventListener dirtyModelGraphListener;

    protected boolean isLive() {
        return getModelGraph().isLive();
    }

    /**
     * In historical mode, or when there is no live subscription, no listener is added and the tab
     * refreshes only once here and then on user actions.
     */
    @Override
    public void rebuildUIComponentsAroundModelGraph() {
        dirtyModelGraphListener = null;
        final ConsoleUiClientModelSubscription liveSubscription = ConsoleMain.getLiveSubscription();
        if (liveSubscription != null && isLive()) {
            dirtyModelGraphListener = new BlueEventListener() {
                @Override
                public void eventHappened(Object arg) {
                    if (isShowing()) {
                        // Post-increment means the first event (count 0) refreshes; with a
                        // frequency of 3 ticks, refreshes happen at counts 0, 3, 6 and so on.
                        int frequency = ((Duration) refreshFrequencyPicker.getSelectedItem()).getTicks();
                        if (eventCount++ % frequency == 0) {
                            refreshUI();
                        }
                    }
                }
            };
            liveSubscription.addDirtyModelGraphListener(dirtyModelGraphListener);
        }
        refreshUI();
    }

    /**
     * Saved table state is applied if present; otherwise the table falls back to sorting column 2.
     * Saved picker indices are applied before the action listeners are attached, so restoring them
     * neither triggers a refresh nor writes the same value back.
     */
    protected void initializeSharedPickers() {
        FullDetailsTableViewState fullDetailsTableViewState = getUIConfiguration().getTxDashboardTableViewState(getTabIndex());
        if (fullDetailsTableViewState != null)
            fullDetailsTableViewState.setTableState(getTransactionsTable());
        else
            getTransactionsTable().sortColumn(2, false, false);
        // Columns 7 to 9 are excluded from sorting whichever table state was restored.
        getTransactionsTable().setColumnSortable(7, false);
        getTransactionsTable().setColumnSortable(8, false);
        getTransactionsTable().setColumnSortable(9, false);
        transactionsScrollPane = new JScrollPane((JTable) getTransactionsTable(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The stored index is nullable and is only applied when one has been saved for this tab.
        if (getUIConfiguration().getTxDashboardTimeWidthIndex(getTabIndex()) != null)
            timeWidthPicker.setSelectedIndex(getUIConfiguration().getTxDashboardTimeWidthIndex(getTabIndex()));
        timeWidthPicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refreshes first, then persists the new index under this tab's index.
                refreshUI();
                getUIConfiguration().setTxDashboardTimeWidthIndex(timeWidthPicker.getSelectedIndex(), getTabIndex());
            }
        });
        if (getUIConfiguration().getTxDashboardRefreshFrequencyIndex(getTabIndex()) != null)
            refreshFrequencyPicker.setSelectedIndex(getUIConfiguration().getTxDashboardRefreshFrequencyIndex(getTabIndex()));
        refreshFrequencyPicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshUI();
                getUIConfiguration().setTxDashboardRefreshFrequencyIndex(refreshFrequencyPicker.getSelectedIndex(), getTabIndex());
            }
        });
        // A subclass hook that runs last, after any restored state and the default sort are in
        // place.
        setSortingColumn();
    }

    protected abstract void setSortingColumn();

    /**
     * Every property change on the filter field saves the table's view state, but only a
     * "searchText" change rebuilds the panel.
     */
    protected void initializePropertyChangeListeners() {
        transactionsFilter.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // save current state of table into view state
                getUIConfiguration().setTxDashboardTableViewState(getTransactionsTable().getViewState(), getTabIndex());
                if (evt.getPropertyName().equals("searchText"))
                    refreshUI();
            }
        });
        getTransactionsTable().getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {

            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {

            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // only process drag & drop once
                if (e.getFromIndex() != e.getToIndex())
                    getUIConfiguration().setTxDashboardTableViewState(getTransactionsTable().getViewState(), getTabIndex());
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // Width changes are saved on every margin event, including each step of a drag
                // resize.
                getUIConfiguration().setTxDashboardTableViewState(getTransactionsTable().getViewState(), getTabIndex());
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
    }

    /**
     * Revalidates the whole tab after the rebuild so that replaced child components are laid out
     * again.
     */
    protected void refreshUI() {
        rebuildTransactionsPanel();
        BlueSwingUtilities.reallyReallyRevalidate(this);
    }

    @Override
    public boolean isDuplicatable() {
        return false;
    }

    @Override
    public boolean isReportable(ReportType extension) {
        return false;
    }

    @Override
    public boolean isSnapshotable() {
        return false;
    }

    @Override
    public boolean hasAppMap() {
        return false;
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    /**
     * Refreshes on show because listeners skip refreshes while the tab is hidden, and records this
     * tab as the default. The tutorial is hidden at once and shown again through invokeLater,
     * after the current event has been handled.
     */
    @Override
    public void tabShown() {
        refreshUI();
        getUIConfiguration().setDefaultTab(getOwningFrame().getCurrentTabIndex());

        //  Show the tutorial for this tab.
        if (ConsoleMain.isExpressEdition()) {
            Tutorial.hide(this);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Tutorial.show(ATransactionDashboardTab.this);
                }
            });
        }
    }

    /**
     * Builds a grid of header/value rows: the name wrapped at 60 characters, then the protocol.
     * Request-metric finders also get a match-type row and a direction row.
     */
    public static class TransactionToolTip extends AFancyTip {
        public TransactionToolTip(JComponent parent, ATxMetricFieldsFinder finder) {
            super(parent);
            tipPanel.setLayout(new MigLayout());

            tipPanel.add(new BlueHeaderLabel("Name:"), "top");
            String name = finder.getName_RequestPatternOrRegex();
            BlueLabel nameText = new BlueLabel(BlueStringUtils.addLineBreaksToHtmlString(name, 60)).variableHeight(300);

            // using the variable height configures the label but doesn't pick up on the new preferred height until the next line executes.
            int nameVerticalSize = nameText.getPreferredSize().height + 15;
            tipPanel.add(nameText, "h " + nameVerticalSize + ", top, wrap");
            if (finder instanceof ARequestMetricFieldsFinder) {
                tipPanel.add(new BlueHeaderLabel("Match type:"), "top");
                tipPanel.add(new BlueLabel(((ARequestMetricFieldsFinder) finder).getRequestPatternPolicy().getMatchingTypeText()), "wrap");
            }
            tipPanel.add(new BlueHeaderLabel("Protocol:"));
            tipPanel.add(new BlueLabel(finder.getProtocol().getLabel()), "wrap");
            if (finder instanceof ARequestMetricFieldsFinder) {
                tipPanel.add(new BlueHeaderLabel("Direction:"));
                tipPanel.add(new BlueLabel(((ARequestMetricFieldsFinder) finder).getRequestMetricType().getDirectionText()));
            }

        }
    }

    /**
     * Goes through getDuration, so it throws IllegalStateException unless the model graph is live.
     */
    protected void calculateTrafficLights() {
        TrafficLightAnalyzerFacade.analyzeTransactions(getModelGraph(), ClientAlertConfiguration.getCurrentCopy(), getTransactions(), getDuration());
    }

    /**
     * Asks the owning frame for this tab's position; that index keys every saved table state and
     * picker index.
     */
    protected int getTabIndex() {
        return getOwningFrame().getTxDashboardIndex(this);
    }

    /**
     * In live mode the width is the picker's Duration in ticks; otherwise it is the width of the
     * model graph's time selection.
     */
    protected int getTickWidth() {
        if (isLive())
            return getDuration().getTicks();
        else
            return getModelGraph().getTimeSelection().getTickWidth();
    }

    /**
     * Historical graphs have no picker-driven window, so callers must check isLive first or handle
     * the exception.
     */
    private Duration getDuration() {
        if (isLive())
            return (Duration) timeWidthPicker.getSelectedItem();
        else
            throw new IllegalStateException("No Duration for historical");
    }
}
