/*
 * Builds the app center's navigation panel: a vertical split pane with an application list on top
 * and a machine list below, each headed by a title bar with a count, a filter box and clickable
 * sort headers, plus an optional All Systems bar underneath. Selections made here are handed to
 * AppCenter to show a summary, and they are recorded in its UI configuration. The divider
 * position, sort column and sort direction are recorded there too, so that initializeState and the
 * sort header builders can restore them later. App model updates and, on live connections, dirty
 * model graph events trigger list reloads; the graph event only sets mustRefresh, which refresh()
 * consumes. Each list panel must exist before its title button, because building a button's sort
 * header already resorts its list.
 */
package com.zenlavio.factfinder.ui.appcenter;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Cpu;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Load;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Memory;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueEventListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AppCenterNavigationPane extends JPanel {

    public static final Color                 COLOR_BAR_BORDER              = ZenlaVioColors.LIGHT_GRAY_90;

    /**
     * Values stored as the navigation selection index in the UI configuration and read back by
     * initializeState; 0 is also the fallback when nothing was stored.
     */
    public static final int SYSTEM_SUMMARY_BAR_INDEX = 0;
    public static final int APP_LIST_BAR_INDEX = 1;
    public static final int MACHINE_LIST_BAR_INDEX = 2;

    /**
     * The app center UI controller instance
     */
    private final AppCenter                   appCenter;

    /**
     * Split pane holding the application list and the machine list.
     */
    private final JSplitPane                  navigationPane;

    /**
     * Each list panel is paired with the title button below it; the buttons filter, count and
     * resort these panels through the outer instance.
     */
    private final AppListPlusSorter           appListPanel;
    private final AppListButton               appListButton;
    private final MachineListPlusSorter       machineListPanel;
    private final MachineListButton           machineListButton;

    /**
     * Created in its field initializer so it already exists when the constructor's first
     * updateAppCount call refreshes its title.
     */
    private final AllSystemsButton            allSystemsButton = new AllSystemsButton();

    /**
     * Listener that informs us when our application list changes, prompting us to refresh our app list.
     */
    private final BlueEventListener           appChangeListener;

    /**
     * Listener that informs us of changes to our ModelGraph, prompting us to refresh.
     */
    private final BlueEventListener           dirtyModelGraphListener;

    /**
     * Set by the dirty model graph listener and cleared by refresh(), so an update that arrives
     * while the pane is hidden is still applied on a later refresh() call.
     */
    private boolean mustRefresh = false;

    public AppCenterNavigationPane(final AppCenter appCenter) {
        this.appCenter = appCenter;

        // flowy stacks children vertically: the split pane first, then the All Systems bar if it
        // is added.
        setLayout(new MigLayout("fill, ins 0 5 5 5, gap 0 0, flowy"));

        // Build navbar panel
        navigationPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
            // Remember the divider location in the UI configuration.
            @Override
            public void setDividerLocation(final int location) {
                // Every divider move, including the initial placement just below, is written back
                // to the UI configuration, so the default of 400 is stored on first use.
                super.setDividerLocation(location);
                appCenter.getUIConfiguration().setAppListDividerLocation(location);
            }
        };
        // Null means no location was saved yet.
        final Integer appListDividerLocation = appCenter.getUIConfiguration().getAppListDividerLocation();
        if (appListDividerLocation != null) {
            navigationPane.setDividerLocation(appListDividerLocation);
        } else {
            navigationPane.setDividerLocation(400); // Default
        }
        // App list panel: panel w/sort row
        appListPanel = new AppListPlusSorter(appCenter);
        // appListPanel must already exist here: the button's constructor builds its sort header,
        // which calls handleSortStateFromClick and so resorts appListPanel.
        appListButton = new AppListButton();

        // Does its work only while the pane is showing; unlike the model graph listener it sets no
        // flag, so an update that arrives while hidden is not replayed later by this listener.
        appChangeListener = new BlueEventListener() {
            @Override
            public void eventHappened(final Object data) {
                if(isShowing()) {
                    appListPanel.refresh();
                    updateAppCount();
                }
            }
        };
        appCenter.getAppModel().addAppsUpdatedListener(appChangeListener);
        // Sets the initial count text; appListButton and allSystemsButton both exist by this
        // point.
        updateAppCount();
        // Machine list panel: panel w/sort row
        machineListPanel = new MachineListPlusSorter(appCenter);
        // Same ordering rule as for the application list: machineListPanel must exist before its
        // button resorts it during construction.
        machineListButton = new MachineListButton();

        // Set up top and bottom panes. That'll collect title button and list into one component.

        final JPanel appListParent = new JPanel(new MigLayout("ins 0, gap 0 0, fill, flowy"));
        // growx keeps the title button at its preferred height, while push, grow hands all
        // remaining space in this half of the split to the list.
        appListParent.add(appListButton, "growx");
        appListParent.add(appListPanel, "push, grow");
        final JPanel machineListParent = new JPanel(new MigLayout("ins 0, gap 0 0, fill, flowy"));
        machineListParent.add(machineListButton, "growx");
        machineListParent.add(machineListPanel, "push, grow");
        navigationPane.setTopComponent(appListParent);
        navigationPane.setBottomComponent(machineListParent);

        // Put nav panel in base. Put system summary, if needed, in as well.
        add(navigationPane, "push, grow");
        // When the summary is hidden the bar is never added, and initializeState selects a machine
        // instead of All Systems.
        if (!appCenter.shouldHideSystemSummary()) {
            add(allSystemsButton, "pushx, growx");
        }

        // If we're a live connection, we can expect the modelgraph to update - refresh when it is marked dirty.
        final ConsoleUiClientModelSubscription liveSubscription = ConsoleMain.getLiveSubscription();
        // Registered only when a live subscription exists and the model graph is live; in every
        // other case nothing sets mustRefresh, so refresh() does no work.
        if (liveSubscription != null && appCenter.getModelGraph().isLive()) {
            dirtyModelGraphListener = new BlueEventListener() {
                @Override
                public void eventHappened(final Object data) {
                    // The flag is set even while hidden so that the next refresh() call, once the
                    // pane is visible, still reloads.
                    mustRefresh = true;
                    if (isShowing()) {
                        refresh();
                    }
                }
            };
            liveSubscription.addDirtyModelGraphListener(dirtyModelGraphListener);
        } else {
            dirtyModelGraphListener = null;
        }
    }

    /**
     * Reloads the lists, time controls and counts if the model graph has changed.
     */
    public void refresh() {
        // The flag is cleared first, so a second call without a new model graph event does
        // nothing.
        if (mustRefresh) {
            mustRefresh = false;
            appListPanel.refresh();
            machineListPanel.refresh();

            // Let the time controls pick up the update.
            final AppCenterContentPane appCenterContentPane = appCenter.getAppCenterContentPane();
            // The content pane and its time controls may not exist yet, so each is checked for
            // null before the time controls are refreshed.
            if (appCenterContentPane != null) {
                final TimeControlsPanel timeController = appCenterContentPane.getTimeControlsPanel();
                if (timeController != null) {
                    timeController.refreshUI(appCenter);
                }
            }

            // Runs after machineListPanel has reloaded so the count reflects the new list
            // contents.
            updateMachineCount();
        }
    }

    private boolean hasZeroMachinesAndApps() {
        // True when at least one of the two lists is empty, e.g. 3 machines and 0 applications
        // gives true.
        return machineListPanel.getMachineCount() == 0 || appListPanel.getApplicationCount() == 0;
    }

    /**
     * Restores the navigation selection saved in the UI configuration, or shows the default
     * content pane when either list is empty.
     */
    public void initializeState() {
        if (hasZeroMachinesAndApps()) {
            appCenter.showDefaultContentPane();
        } else {

            final Integer selectionIndex = appCenter.getUIConfiguration().getNavigationSelectionIndex();

            // A missing index is treated as the system summary; any value other than 1 or 2
            // reaches the default branch too.
            switch (selectionIndex == null ? SYSTEM_SUMMARY_BAR_INDEX : selectionIndex) {

                case APP_LIST_BAR_INDEX:
                    selectLastApplication();
                    break;

                case MACHINE_LIST_BAR_INDEX:
                    selectLastMachine();
                    break;

                case SYSTEM_SUMMARY_BAR_INDEX:
                default:
                    // If the system summary is hidden, select the last machine; otherwise select All Systems.
                    if (appCenter.shouldHideSystemSummary()) {
                        selectLastMachine();
                    } else {
                        allSystemsButton.selectAllSystems();
                    }
            }
        }
    }

    /**
     * Selects the row and records the machine list as the active bar; showing the machine summary
     * is left to the caller.
     */
    public void selectMachine(final Machine machine) {
        machineListPanel.selectMachine(machine);
        appCenter.getUIConfiguration().setNavigationSelectionIndex(MACHINE_LIST_BAR_INDEX);
    }

    /**
     * Selects and scrolls to the row and records the application list as the active bar; no
     * summary is shown here.
     */
    public void selectApp(final Application app) {
        appListPanel.selectAndScrollToApp(app);
        appCenter.getUIConfiguration().setNavigationSelectionIndex(APP_LIST_BAR_INDEX);
    }

    public AppListPlusSorter getAppList() {
        return appListPanel;
    }

    public MachineListPlusSorter getMachineList() {
        return machineListPanel;
    }

    public AllSystemsButton getSystemSummaryButton() {
        return allSystemsButton;
    }

    public Application getSelectedApplication() {
        return appListPanel.getSelectedApplication();
    }

    private void updateMachineCount() {
        // Passes whether a filter is active, the number of rows the list holds and the total of
        // visible machines from the full-system mapper, then refreshes the All Systems title,
        // which shows the same total.
        machineListButton.setItemCount(machineListPanel.isFiltered(), machineListPanel.getMachineCount(), appCenter.getFullSystemYFilesModelMapper().getVisibleMachines().size());
        allSystemsButton.updateTitleLabel();
    }

    private void updateAppCount() {
        // Total comes from the app model's list size, independent of the filter, so the label can
        // show how many of all applications match.
        appListButton.setItemCount(appListPanel.isFiltered(), appListPanel.getApplicationCount(), appCenter.getAppModel().getAppListSize());
        allSystemsButton.updateTitleLabel();
    }

    /**
     * Selects the last selected machine.  Should be called after the ModelMapper has completed.
     */
    private void selectLastMachine() {
        // When no identity was saved, the first machine is selected without showing any summary.
        final MachineIdentityPolicy id = appCenter.getUIConfiguration().getMachineListSelection();

        if (id != null) {
            // When the saved identity matches no machine in the model graph, nothing is selected
            // or shown.
            final Machine machine = appCenter.getModelGraph().findMachineByPolicy(id);
            if (machine != null) {
                selectMachine(machine);
                // The list may end up with a different selection than requested, so the result is
                // compared by identity before the machine's summary is shown.
                if (machine == getSelectedMachine()) {
                    appCenter.showMachineSummary(machine);
                } else {
                    // The machine we selected was not the machine we wanted - perhaps it was a removed agent.
                    // If System Summary is to be hidden, then we should select the first machine in the machine view.
                    // If System Summary is not to be hidden, then we should select System Summary itself.
                    if (appCenter.shouldHideSystemSummary()) {
                        machineListPanel.selectFirstMachine();
                        // selectFirstMachine leaves nothing selected on an empty list, in which
                        // case the empty app's summary is shown instead.
                        if (getSelectedMachine() != null) {
                             appCenter.showMachineSummary(getSelectedMachine());
                        } else {
                            appCenter.showAppSummary(appCenter.getEmptyApp());
                        }
                    } else {
                        appCenter.showSystemSummary();
                    }
                }
            }

        } else {
            machineListPanel.selectFirstMachine();
        }

    }

    /**
     * We clear both lists' selections.
     */
    public void clearSelections() {
        machineListPanel.clearSelection();
        appListPanel.clearSelection();
    }

    /**
     * Selects the last selected application.  Should be called after the AppModel has completed its loading/refresh.
     * @return True on a match.
     */
    private boolean selectLastApplication() {
        final ApplicationPolicy id = appCenter.getUIConfiguration().getAppListSelection();

        if (id != null) {
            // A match only shows that application's summary; the list row itself is not selected
            // here.
            final Application application = appCenter.getAppModel().findAppListApplication(id);
            if (application != null) {
                appCenter.showAppSummary(application);
                return true;
            }
        }
        // Reached when nothing was saved or the saved policy matched no application;
        // initializeState ignores the returned value.
        return appListPanel.selectFirstApplication();
    }

    protected String getDurationString() {
        // Yields a leading space and the abbreviation of the model graph's current time selection
        // duration in parentheses, for appending to a title.
        return " (" + Duration.calculateDuration(appCenter.getModelGraph().getTimeSelection()).getAbbreviation() + ")";
    }


    /**
     * The large button at the very bottom of the Nav panel, which is the summary button.
     */
    private class AllSystemsButton extends JPanel {

        /**
         * Shadow of the background colour: getBackground returns this field, so the hover colour
         * set by the mouse listener is what gets painted.
         */
        private Color         myBackground = ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR;
        private JLabel12Bold   titleLabel = new JLabel12Bold("");

        public AllSystemsButton() {
            setLayout(new MigLayout());
            add(titleLabel, "gap left 5");
            setBackground(ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR);
            setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.APPCENTER_GREY_BORDER_COLOR));
            setOpaque(true);

            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(final MouseEvent e) {
                    // Hovering switches to the app summary colour and a hand cursor; mouseExited
                    // restores both.
                    myBackground = ZenlaVioColors.APPCENTER_APP_SUMMARY_COLOR;
                    setBackground(myBackground);
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    super.mouseEntered(e);
                    BlueSwingUtilities.reallyReallyRevalidate(AllSystemsButton.this);
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    myBackground = ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR;
                    setBackground(myBackground);
                    setCursor(Cursor.getDefaultCursor());
                    super.mouseExited(e);
                    BlueSwingUtilities.reallyReallyRevalidate(AllSystemsButton.this);
                }

                @Override
                public void mouseClicked(final MouseEvent e) {
                    // A click takes the same path initializeState uses: show the system summary
                    // and record index 0.
                    selectAllSystems();
                }
            });
        }

        public void updateTitleLabel() {
            // The three counts come from the app model, the full-system mapper's visible machines
            // and the model graph's full-volume agents.
            final int numApps = appCenter.getAppModel().getAppListSize();
            final int numMachines = appCenter.getFullSystemYFilesModelMapper().getVisibleMachines().size();
            final int numCollectors = appCenter.getModelGraph().getNumFullVolumeAgents();
            // Each noun gets an s unless its count is exactly 1: 1 application, 2 machines and 0
            // collectors give (1 Application - 2 Machines - 0 Collectors).
            final String labelText =
                        "<html>" +
                        "<span style='font-size:12pt; font-weight:bold;'>All Systems</span>" +
                        " <span style='font-size:9pt; font-weight:normal'>" +
                        "(" +
                        numApps + " Application" + (numApps == 1 ? "" : "s") +
                        " - " + numMachines + " Machine" + (numMachines == 1 ? "" : "s") +
                        " - " + numCollectors + " Collector" + (numCollectors == 1 ? "" : "s") + ")</span>";
            titleLabel.setText(labelText);
        }

        /**
         * Always reports opaque so the overridden background is painted regardless of any
         * setOpaque call.
         */
        @Override
        public boolean isOpaque() {
            return true;
        }

        @Override
        public Color getBackground() {
            return myBackground;
        }

        public void selectAllSystems() {
            appCenter.showSystemSummary();
            appCenter.getUIConfiguration().setNavigationSelectionIndex(SYSTEM_SUMMARY_BAR_INDEX);
        }

    }

    /**
     * The area above the list with the button on it and the sort arrow.
     */
    private abstract class ListButton extends JPanel {

        /**
         * searchBox, sortHeader and fakeColumns are filled in by the abstract build methods called
         * from this constructor.
         */
        protected JLabel                 countLabel       = new JLabel9("");
        protected HintedTextField        searchBox;
        protected JPanel                 sortHeader;
        protected FakeColumn[]           fakeColumns;

        public ListButton() {
            // The true argument asks JPanel for double buffering.
            super(true);
            setLayout(new MigLayout("ins 0, flowx, fill"));
            setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, ZenlaVioColors.APPCENTER_GREY_BORDER_COLOR));
            // The column spec sets title, count and search box 10 pixels apart and pushes any
            // extra width to the right of the search box.
            final JPanel titleBar = new JPanel(new MigLayout("fill", "[]10[]10[]push")) {
                @Override
                public Color getBackground() {
                    return ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR;
                }

                @Override
                public boolean isOpaque() {
                    return true;
                }
            };

            final JLabel12Bold titleLabel = new JLabel12Bold(getTitle());

            // Both builders must run before the adds below because they create searchBox and
            // sortHeader; they run inside this super constructor, so they can rely only on
            // outer-class fields such as the list panels.
            buildSearchBox();
            buildSortHeader();

            titleBar.add(titleLabel);
            titleBar.add(countLabel);
            titleBar.add(searchBox, "gapafter 2");

            // span with wrap puts the title bar on its own row and the sort header on the next.
            add(titleBar, "span, growx, wrap");
            add(sortHeader, "span, growx, bottom");
        }

        protected abstract int getBarIndex();

        protected abstract void buildSearchBox();

        protected abstract void buildSortHeader();

        protected abstract String getTitle();

        public abstract void setItemCount(boolean filtered, int count, int total);

        /**
         * Receives a comparator that is already reversed when needed; implementations only pass it
         * on to their list.
         */
        public abstract void resort(Comparator comparator);

        /**
         * Called on every sort change with the column's position in fakeColumns and its reverse
         * flag, which buildSortHeader reads back next time.
         */
        public abstract void saveSortingState(int index, boolean reverse);

        public FakeColumn[] getFakeColumns() {
            return fakeColumns;
        }
    }

    /**
     * A clickable column header label that sorts the list and shows the sort arrow.
     */
    private abstract class FakeColumn extends JLabel {

        /**
         * sorted marks the active column and reverse flips its comparator; after any click on an
         * inactive column only that column is sorted, because all columns are cleared first.
         */
        private boolean             reverse;
        private boolean             sorted;
        private final ListButton    owner;

        public FakeColumn(final String label, final ListButton buttonOwner) {
            super(label);

            owner = buttonOwner;

            setHorizontalTextPosition(SwingConstants.LEADING);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent e) {
                    handleSortStateFromClick();
                }
            });
        }

        /**
         * Builds the ascending comparator; handleSortStateFromClick wraps it when the column is
         * reversed.
         */
        protected abstract Comparator createComparator();
        /**
         * Direction a column takes when it first becomes the sort column; metric columns return
         * true so their highest values come first.
         */
        protected abstract boolean initialReverseState();

        protected void clearSortState() {
            this.sorted = false;
            this.reverse = false;
            resetIconFromState();
        }

        /**
         * Null maps to negative infinity, so missing values sort first ascending and last in the
         * descending metric default, e.g. null, 2.5 and 7.0 descending give 7.0, 2.5, null.
         */
        protected Double nonNull(Number number) {
            return number == null ? Double.NEGATIVE_INFINITY : number.doubleValue();
        }

        private void handleSortStateFromClick() {
            final FakeColumn[] fakeColumns = owner.getFakeColumns();

            // Clicking the active column only toggles its direction; clicking another column
            // clears every column, this one included, then activates this one with its initial
            // direction.
            if (this.sorted) {
                this.reverse = !this.reverse;
                resetIconFromState();

            } else {
                for (final FakeColumn column : fakeColumns) {
                    column.clearSortState();
                }

                this.sorted = true;
                this.reverse = initialReverseState();
                resetIconFromState();

            }

            // Store the index of this fake column together with the sort direction.
            for (int colIndex = 0; colIndex < fakeColumns.length; colIndex++) {
                // The position is found by identity because a column holds no index of its own,
                // and that position is what gets saved.
                if (fakeColumns[colIndex] == this) {
                    owner.saveSortingState(colIndex, this.reverse);
                    break;
                }
            }

            // A fresh comparator is built on each click, so it reads the metric values current at
            // sort time.
            final Comparator comparator = this.createComparator();

            // Reversal just swaps the arguments: if the ascending comparator puts b before c, the
            // wrapper puts c before b.
            owner.resort(this.reverse ? new Comparator() {
                @Override
                public int compare(final Object o1, final Object o2) {
                    return comparator.compare(o2, o1);
                }
            } : comparator);
        }

        /**
         * An unsorted column shows no arrow; a sorted one shows the down arrow when reversed and
         * the up arrow otherwise.
         */
        private void resetIconFromState() {
            if (!this.sorted) {
                setIcon(null);
            } else {
                setIcon(this.reverse ? ABlueNodeRenderer.sortArrowDownIcon : ABlueNodeRenderer.sortArrowUpIcon);
            }
        }
    }

    /**
     * Blank header placed in the first slot of the app sort header when the model graph is not
     * live; its comparator orders by traffic light state like AppStatusColumn.
     */
    private class EmptyColumn extends FakeColumn {

        public EmptyColumn(final ListButton owner) {
            super("", owner);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent e) {
                    //Do nothing.
                }
            });
        }

        @Override
        protected boolean initialReverseState() {
            return false;
        }

        @Override
        protected Comparator<Application> createComparator() {
            return new Comparator<Application>() {
                @Override
                public int compare(final Application o1, final Application o2) {
                    return o1.getTrafficLightState().compareTo(o2.getTrafficLightState());
                }
            };
        }

    }

    private class AppStatusColumn extends FakeColumn {

        public AppStatusColumn(final ListButton owner) {
            super("Status", owner);
        }

        @Override
        protected boolean initialReverseState() {
            return false;
        }

        @Override
        protected Comparator<Application> createComparator() {
            return new Comparator<Application>() {
                @Override
                public int compare(final Application o1, final Application o2) {
                    // Uses the natural order of the traffic light state, ascending on the first
                    // click since initialReverseState is false.
                    return o1.getTrafficLightState().compareTo(o2.getTrafficLightState());
                }
            };
        }

    }

    private class AppNameColumn extends FakeColumn {

        public AppNameColumn(final ListButton owner) {
            super("Name", owner);
        }

        @Override
        protected boolean initialReverseState() {
            return false;
        }

        @Override
        protected Comparator<Application> createComparator() {
            return new Comparator<Application>() {
                @Override
                public int compare(final Application o1, final Application o2) {
                    // Surrounding whitespace is stripped and case is ignored, so " beta" sorts
                    // after "Alpha".
                    return StringUtils.strip(o1.getPrimaryLabel()).compareToIgnoreCase(StringUtils.strip(o2.getPrimaryLabel()));
                }
            };
        }

    }

    private class AppArtColumn extends FakeColumn {

        public AppArtColumn(final ListButton owner) {
            // The header text is the metric type's short name, as for the other metric columns.
            super(AverageResponseTime.getShortName(), owner);
        }

        @Override
        protected boolean initialReverseState() {
            return true;
        }

        @Override
        protected Comparator<Application> createComparator() {
            return new Comparator<Application>() {
                @Override
                public int compare(final Application o1, final Application o2) {
                    // Reads the average response time report value from each application's art
                    // metric and compares through nonNull.
                    return nonNull(o1.getArtMetric().getReportValue(AverageResponseTime)).compareTo(
                        nonNull(o2.getArtMetric().getReportValue(AverageResponseTime)));
                }
            };
        }

    }

    private class AppLoadColumn extends FakeColumn {

        public AppLoadColumn(final ListButton owner) {
            super(Load.getShortName(), owner);
        }

        @Override
        protected boolean initialReverseState() {
            return true;
        }

        @Override
        protected Comparator<Application> createComparator() {
            return new Comparator<Application>() {
                @Override
                public int compare(final Application o1, final Application o2) {
                    // Load is read from the same art metric object as the average response time
                    // column, just with the Load type.
                    return nonNull(o1.getArtMetric().getReportValue(Load)).compareTo(
                        nonNull(o2.getArtMetric().getReportValue(Load)));
                }
            };
        }

    }

    private class AppListButton extends ListButton {

        private AppListButton() {
            super();
        }

        @Override
        protected int getBarIndex() {
            return APP_LIST_BAR_INDEX;
        }

        @Override
        protected void buildSearchBox() {
            searchBox = new HintedTextField("Filter Application List", 35);

            // Two listeners run on every edit: the shared filter document listener, then one that
            // pushes the text into the list, reloads it and updates the count for every insert,
            // removal or attribute change.
            searchBox.getDocument().addDocumentListener(new BlueQuickTableFilterField.FilterDocumentListener(searchBox));
            searchBox.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(final DocumentEvent e) {
                    update();
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    update();
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    update();
                }

                private void update() {
                    appListPanel.setFilterText(searchBox.getText());
                    appListPanel.refresh();
                    updateAppCount();
                }

            });
        }

        @Override
        protected String getTitle() {
            return "Applications";
        }

        @Override
        public void setItemCount(final boolean filtered, final int current, final int max) {
            // Filtered shows both numbers, e.g. (3 of 12); unfiltered shows only the total, e.g.
            // (12).
            countLabel.setText(filtered ? "(" + current + " of " + max + ")" : "(" + max + ")");
            revalidate();
        }

        @Override
        protected void buildSortHeader() {
            // The stored direction is read only when a stored column index exists; otherwise both
            // keep these defaults.
            Integer sortCol = null;
            boolean sortDirection = false;
            if (appCenter.getUIConfiguration().getAppListSortingColumnIndex() != null) {
                sortCol = appCenter.getUIConfiguration().getAppListSortingColumnIndex();
                sortDirection = appCenter.getUIConfiguration().getAppListSortingColumnDirection();
            }

            final boolean isLive = appCenter.getModelGraph().isLive();

            // Index 0 is the status column only when live and a blank column otherwise, so a saved
            // 0 while offline, or nothing saved, falls back to Name ascending.
            if (sortCol == null || (!isLive && sortCol == 0)) {
                sortCol = 1;
                sortDirection = false;
            }

            // The array order defines the indexes passed to saveSortingState, so the saved column
            // numbers depend on it.
            fakeColumns = new FakeColumn[] {
                isLive ? new AppStatusColumn(this) : new EmptyColumn(this),
                new AppNameColumn(this),
                new AppArtColumn(this),
                new AppLoadColumn(this) };

            for (final FakeColumn column : fakeColumns) {
                column.clearSortState();
            }

            // Pre-marks the saved column as sorted with the opposite direction; the simulated
            // click toggles it back to sortDirection, saves it and resorts appListPanel. E.g.
            // saved 2 with true: reverse becomes false, the click flips it to true, and response
            // time sorts descending.
            fakeColumns[sortCol].sorted = true;
            fakeColumns[sortCol].reverse = !sortDirection;
            fakeColumns[sortCol].handleSortStateFromClick();

            sortHeader = new JPanel() {
                @Override
                public Color getBackground() {
                    return ZenlaVioColors.APPCENTER_MAP_CONTROLS_COLOR;
                }

                @Override
                public boolean isOpaque() {
                    return true;
                }
            };
            // The ! marks fixed gaps and widths so the four headers keep set positions, while push
            // takes up extra width between the name and metric columns.
            sortHeader.setLayout(new MigLayout("ins 5 5 5 5, fillx",   "[]10![65!]push[90!]5![90!]32!"));

            sortHeader.add(fakeColumns[0]);
            sortHeader.add(fakeColumns[1]);
            sortHeader.add(fakeColumns[2]);
            sortHeader.add(fakeColumns[3]);

            add(sortHeader);
        }

        public void resort(final Comparator comparator) {
            appListPanel.resort(comparator);
        }

        @Override
        public void saveSortingState(final int index, final boolean reverse) {
            // These keys are separate from the machine list's, so each list restores its own sort.
            appCenter.getUIConfiguration().setAppListSortingColumnIndex(index);
            appCenter.getUIConfiguration().setAppListSortingDirection(reverse);
        }
    }

    private class MachineNameColumn extends FakeColumn {

        public MachineNameColumn(final ListButton owner) {
            super("Name", owner);
        }

        @Override
        protected boolean initialReverseState() {
            return false;
        }

        @Override
        protected Comparator<Machine> createComparator() {
            return new Comparator<Machine>() {
                @Override
                public int compare(final Machine o1, final Machine o2) {
                    final String numericPattern = "\\d.*";
                    final boolean m1_matches = Pattern.matches(numericPattern, o1.getName());
                    final boolean m2_matches = Pattern.matches(numericPattern, o2.getName());

                    if (m1_matches && !m2_matches) {
                        return 1;
                    } else if (!m1_matches && m2_matches) {
                        return -1;
                    } else {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                }
            };
        }

    }

    private class MachineCpuColumn extends FakeColumn {

        public MachineCpuColumn(final ListButton owner) {
            super(Cpu.getShortName(), owner);
        }

        @Override
        protected boolean initialReverseState() {
            return true;
        }

        @Override
        protected Comparator<Machine> createComparator() {
            return new Comparator<Machine>() {
                @Override
                public int compare(final Machine o1, final Machine o2) {
                    // Each machine's metric field pairs a metric with the display information used
                    // to read its report value; nulls go through nonNull.
                    final MetricField value1 = o1.getMetricField(Cpu);
                    final MetricField value2 = o2.getMetricField(Cpu);
                    return nonNull(value1.metric.getReportValue(value1.mdi)).compareTo(nonNull(value2.metric.getReportValue(value2.mdi)));
                }
            };
        }

    }

    private class MachineMemoryColumn extends FakeColumn {

        public MachineMemoryColumn(final ListButton owner) {
            super(Memory.getShortName(), owner);
        }

        @Override
        protected boolean initialReverseState() {
            return true;
        }

        @Override
        protected Comparator<Machine> createComparator() {
            return new Comparator<Machine>() {
                @Override
                public int compare(final Machine o1, final Machine o2) {
                    // Same lookup as the CPU column, with the Memory type.
                    final MetricField value1 = o1.getMetricField(Memory);
                    final MetricField value2 = o2.getMetricField(Memory);
                    return nonNull(value1.metric.getReportValue(value1.mdi)).compareTo(nonNull(value2.metric.getReportValue(value2.mdi)));
                }
            };
        }

    }

    private class MachineListButton extends ListButton {

        private MachineListButton() {
            super();
        }

        @Override
        protected int getBarIndex() {
            return MACHINE_LIST_BAR_INDEX;
        }

        @Override
        protected void buildSearchBox() {
            searchBox = new HintedTextField("Filter Machine List", 35);
            searchBox.getDocument().addDocumentListener(new BlueQuickTableFilterField.FilterDocumentListener(searchBox));
            searchBox.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(final DocumentEvent e) {
                    update();
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    update();
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    update();
                }

                private void update() {
                    machineListPanel.setFilterText(searchBox.getText());
                    machineListPanel.refresh();
                    updateMachineCount();
                }

            });
        }

        @Override
        protected String getTitle() {
            return "Machines";
        }

        @Override
        public void setItemCount(final boolean filtered, final int current, final int max) {
            countLabel.setText(filtered ? "(" + current + " of " + max + ")" : "(" + max + ")");
            revalidate();
        }

        @Override
        protected void buildSortHeader() {
            Integer sortCol;
            boolean sortDirection;

            // With nothing saved, column 1 (CPU) is chosen with direction true, which sorts
            // highest CPU first.
            if (appCenter.getUIConfiguration().getMachineListSortingColumnIndex() != null) {
                sortCol = appCenter.getUIConfiguration().getMachineListSortingColumnIndex();
                sortDirection = appCenter.getUIConfiguration().getMachineListSortingDirection();
            } else {
                sortCol = 1;
                sortDirection = true;
            }

            fakeColumns = new FakeColumn[] {
                new MachineNameColumn(this),
                new MachineCpuColumn(this),
                new MachineMemoryColumn(this), };

            if (sortCol != null) {
                // Apply sort column.
                for (final FakeColumn column : fakeColumns) {
                    column.clearSortState();
                }
                // Same restore trick as the app list: the simulated click flips reverse back to
                // sortDirection, saves it and resorts machineListPanel.
                fakeColumns[sortCol].sorted = true;
                fakeColumns[sortCol].reverse = !sortDirection; // Inverted because the simulated click below toggles it back.
                fakeColumns[sortCol].handleSortStateFromClick();
            } else {
                fakeColumns[0].handleSortStateFromClick();
            }

            sortHeader = new JPanel() {
                @Override
                public Color getBackground() {
                    return ZenlaVioColors.APPCENTER_MAP_CONTROLS_COLOR;
                }

                @Override
                public boolean isOpaque() {
                    return true;
                }
            };
            // Fixed leading gap and fixed metric widths keep the headers in set positions; push
            // gives extra width to the name column.
            sortHeader.setLayout(new MigLayout("ins 5 5 5 5",   "34![]push[55!][60!]25!"));

            // Added in fakeColumns order, the same order the saved column index refers to.
            for (final FakeColumn column : fakeColumns) {
                sortHeader.add(column);
            }
        }

        public void resort(final Comparator comparator) {
            machineListPanel.resort(comparator);
        }

        @Override
        public void saveSortingState(final int index, final boolean reverse) {
            appCenter.getUIConfiguration().setMachineListSortingColumnIndex(index);
            appCenter.getUIConfiguration().setMachineListSortingColumnDirection(reverse);
        }
    }

    /**
     * Reads the list's current selection; selectLastMachine uses it to check whether a requested
     * machine was really selected.
     */
    public Machine getSelectedMachine() {
        return machineListPanel.getSelectedMachine();
    }

    public void clearMachineSelection() {
        machineListPanel.clearSelection();
    }

    public void clearAppSelection() {
        appListPanel.clearSelection();
    }

    public Machine getFirstMachine() {
        // Returns null for an empty list instead of asking the list for index 0.
        return machineListPanel.getMachineCount() > 0 ? machineListPanel.getMachineAtIndex(0) : null;
    }

}
