package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.AppExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.appex.AppExplorerParams;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.ReflectionUtils;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JFrame;

/**
 * An AppExplorerAppMap which is for a report.
 * It knows the name of the original data source.
 * It also has a reference to an AppExplorer.
 *
 */
public class ReportAppMap extends AppExplorerAppMap {
    /**
     * Set to "Unit Tests" by the test constructor.
     */
    private final String originalDataSourceName;

    /**
     * An AppExplorer for reports.
     * It suppresses the black box warning dialog
     */
    private static class ReportAppExplorer extends AppExplorer {

        /**
         * Takes the first FactFinderFrame, so at least one frame must exist or next() throws
         * NoSuchElementException.
         */
        public ReportAppExplorer(ApplicationPolicy ap, ModelGraph mg) {
            super(FactFinderFrame.getFrameCollection().iterator().next(),
                    new AppExplorerParams(ap, mg, null));
        }

        @Override
        protected void showBlackBoxWarning() { }

    }

    private JFrame frame = null;

    /**
     * This constructor is intended for unit tests only.
     * It works on a copy of the graph.
     */
    public ReportAppMap(final ModelGraph graph, final ReportViewState reportViewState, final AppExplorer appExplorer) throws Exception {
        super(appExplorer, ReflectionUtils.copyModelGraph(graph), false, false, null);
        originalDataSourceName = "Unit Tests";
        // The view state is applied only after the superclass constructor has finished building
        // the map.
        reportViewState.applyViewState(this);
    }

    /**
     * Create a new ReportAppMap.
     * Use this in place of AppExplorerAppMap in Reporting.
     */
    public ReportAppMap(ModelGraph graph, ReportViewState reportViewState, String originalDataSourceName) {
        super(new ReportAppExplorer(reportViewState.getApplicationPolicy(), graph), graph, true, false, null);
        this.originalDataSourceName = originalDataSourceName;
        reportViewState.applyViewState(this);
    }

    /**
     * Create a Report2DView and return it.
     */
    @Override
    protected ABlue2DView createView() {
        return new Report2DView(this);
    }

    public String getOriginalDataSourceName() {
        return originalDataSourceName;
    }

    /**
     * Create a JFrame.
     *
     * Use this fully-maximized JFrame to prepare Report2DView components.
     */
    public void createFrame() {
        frame = new JFrame();

        // Make this window fully-maximized
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    /**
     * Destroy the JFrame inside this ReportAppMap
     */
    public void dispose() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }

    /**
     * Place the Report2DView into the frame, size it to the given dimensions,
     * fit it to its content and return it.
     */
    public com.zenlavio.factfinder.ui.report.Report2DView getPreparedView(float contentWidth, float contentHeight) {
        // The frame is created lazily. After dispose() the next call makes a new one.
        if (frame == null)
            createFrame();

        // Clearing first keeps this view as the frame's only component.
        frame.getContentPane().removeAll();
        // The cast holds because createView() always returns a Report2DView.
        final com.zenlavio.factfinder.ui.report.Report2DView preparedView = (com.zenlavio.factfinder.ui.report.Report2DView) getView();
        frame.getContentPane().add(preparedView);
        // Sizes are truncated to whole pixels, so 720.9 becomes 720.
        BlueSwingUtilities.setAllSizes(preparedView, new Dimension((int) contentWidth, (int) contentHeight));

        // Force ourself to be validated
        // before fitContent() so that we must already be the full desired size.
        preparedView.revalidate();
        // Packing lays the frame out before the paint threshold is reset and fitContent() runs.
        frame.pack();

        // Reset our paint detail threshold so that we actually render all the nested detail,
        // regardless of what this report viewer's current threshold is.
        preparedView.setPaintDetailThreshold(0);

        // Fit to contents to make our view match the report dimension.
        preparedView.fitContent();

        // Revalidate after fitting.
        preparedView.revalidate();

        // The same view is returned on every call, cleared from and re-added to the frame each
        // time.
        return preparedView;
    }



}
