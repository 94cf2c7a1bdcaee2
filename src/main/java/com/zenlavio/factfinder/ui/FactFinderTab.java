/*
 * Base class for tabs that display one ModelGraph, with each subclass building its own UI around
 * the graph in rebuildUIComponentsAroundModelGraph. A graph arrives in one of two ways. setLive
 * installs the console live model at once, while setTime starts a LoadModelGraphTask that later
 * calls setModelGraph and then the rebuild. setModelGraph stores the graph in the shared
 * modelGraph field and queues a warning dialog when the graph's creation parameters mark it as
 * blackbox data. Most getters read modelGraph directly, so a graph must be set before they are
 * used.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppModel;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.help.ITutorialView;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;
import com.zenlavio.util.DateUtils;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class FactFinderTab extends ABlueTab implements ITutorialView {
    /**
     * Null until setLive, a finished LoadModelGraphTask or a subclass calls setModelGraph.
     * getAppModel, getTimeSelection, getTimeLabelText and getTimeDetailsText dereference it
     * without a null check.
     */
    protected ModelGraph modelGraph;

    public FactFinderTab(FactFinderFrame frame) {
        super(frame);
    }

    public abstract SearchPopup createSearchPopup();
    public abstract FactFinderTab createDuplicateTab();

    public abstract String getTabToolTip();
    public abstract AFactFinderTabViewState createViewState();
    public abstract Application getSelectedApplication();
    public abstract SubmodelQuery getSubmodelQuery();
    public abstract YFilesModelMapper getYFilesModelMapper();
    public abstract void rebuildUIComponentsAroundModelGraph();
    public abstract boolean isDuplicatable();
    public abstract boolean isReportable(final ReportType reportType);
    public abstract boolean isSnapshotable();
    public abstract boolean hasAppMap();
    public abstract boolean allowsSearch();
    /**
     * LiveFactFinderFrame.getHistoricalModel ANDs this into the rewind flag for the frame's
     * current tab, so a subclass returning false gets no rewind whatever the caller asked.
     */
    public boolean allowsRewindData() {
        return true;
    }

    public ApplicationPolicy getSelectedAppPolicy() {
        final Application application = getSelectedApplication();
        // Returns null when no application is selected, rather than failing.
        return (application == null) ? null : application.getAppPolicy();
    }

    public FactFinderFrame getOwningFrame() {
        // Assumes the tab holder is a FactFinderFrame; any other holder gives a
        // ClassCastException.
        return (FactFinderFrame)getTabHolder();
    }

    protected void setModelGraph(final ModelGraph mg) {
        modelGraph = mg;
        // mg must be non-null or this line throws. The warning is raised on every blackbox graph
        // that is set, including reloads.
        if (modelGraph.getModelCreationParameters().blackbox) {
            showBlackBoxWarning();
        }
    }

    protected void showBlackBoxWarning() {
        final boolean isAppCenter = (this instanceof AppCenter);
        final boolean isSnapshot = getOwningFrame().isSnapshot();
        // Shows the warning whenever the frame is not a snapshot; in a snapshot frame only the
        // AppCenter tab shows it.
        if (!isSnapshot || isSnapshot && isAppCenter) {
            // invokeLater defers the dialog until the current event finishes. When the caller is
            // on the event thread, as in setLive and LoadModelGraphTask.success, this is after the
            // tab's UI has been rebuilt.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    BlackBoxDataWarningDialog.show(FactFinderTab.this, isSnapshot);
                }
            });
        }
    }

    @Override
    public void closeTab() {
        if (this instanceof ITutorialView) {
            // Tells the tutorial system this view is gone when the tab closes.
            Tutorial.viewClosed(this);
        }
    }

    //-- ModelGraph Handling

    public void setLive() {
        // Swaps the graph and rebuilds synchronously, with no background task or progress, unlike
        // setTime.
        setModelGraph(ConsoleMain.getConsoleLiveModel());
        rebuildUIComponentsAroundModelGraph();
    }

    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    /**
     * Loads a model graph for the specified time range.
     *
     * @param allowRewind Indicates if rewind is permissible for this request.
     */
    public void setTime(final HistoricalTime time, final boolean allowRewind) {
        setTime(time, allowRewind, null);
    }

    /**
     * Loads a model graph for the specified time range.
     *
     * @param allowRewind @see setTime(HistoricalTime,boolean)
     */
    public void setTime(final HistoricalTime time, final boolean allowRewind, final Runnable onComplete) {
        // Returns immediately and the graph is replaced later in LoadModelGraphTask.success, so a
        // caller that needs the new graph must pass onComplete.
        new LoadModelGraphTask(this, time, allowRewind, onComplete).start();
    }

    //-- ModelGraph Properties

    public String getTimeLabelText() {
        // Live is checked first, so a live graph reads "Live View" even in a snapshot frame.
        if (modelGraph.isLive()) {
            return "Live View";
        }
        if (getOwningFrame().isSnapshot()) {
            return "Snapshot View";
        }
        return "Historical View";
    }

    public String getTimeDetailsText() {
        final TimeSelection ts = modelGraph.getTimeSelection();
        final Date referenceDate = new Date(ts.getTargetTime());

        final StringBuilder sb = new StringBuilder();
        sb.append("(");

        // Produces "(<duration abbreviation> <relation in lower case> <short time>" and, after the
        // check below, the closing parenthesis.
        sb.append(Duration.calculateDuration(ts).getAbbreviation());
        sb.append(" ");
        sb.append(ts.getDurationRelation().toString().toLowerCase());
        sb.append(" ");
        sb.append(DateUtils.TIME_SHORT.format(referenceDate));

        final String dateStr = DateUtils.DATE_MEDIUM.format(referenceDate);
        // The date is appended only when its DATE_MEDIUM text differs from today's, so a selection
        // on the current day shows only the time.
        if (!dateStr.equals(DateUtils.DATE_MEDIUM.format(new Date()))) {
            sb.append(",  ");
            sb.append(dateStr);
        }

        sb.append(")");
        return sb.toString();
    }

    public UIConfiguration getUIConfiguration() {
        return getOwningFrame().getUIConfiguration();
    }

    public AppModel getAppModel() {
        return modelGraph.getAppModel();
    }

    public TimeSelection getTimeSelection() {
        return modelGraph.getTimeSelection();
    }

    public boolean allowShowLiveButton() {
        // Hidden when the frame forbids live view or the tab is already live.
        return getOwningFrame().allowLiveView() && !getTimeSelection().isLive();
    }
    public boolean allowShowHistoryButton() {
        return true;
    }

    //-- Text Size

    public void setLargeText(final boolean en) {}
    public boolean isLargeText() {
        return false;
    }
    public boolean allowLargeText() {
        return false;
    }

    //-- Tutorial Support

    @Override
    public JComponent getComponentByName(final String componentName) {
        // These are the two special names the tutorial looks up; any other name resolves to the
        // whole tab.
        if ("tabHeader".equals(componentName)) {
            return getTabHeaderComponent();
        }
        if ("tabs".equals(componentName)) {
            return getOwningFrame().getTabbedPane();
        }
        return this;
    }

    @Override
    public ITutorial createTutorial() {
        // Null means the tab offers no tutorial unless a subclass overrides this.
        return null;
    }
}
