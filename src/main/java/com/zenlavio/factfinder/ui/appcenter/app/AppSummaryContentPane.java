/*
 * Content pane for the App Summary view that ties the alerts panel, app map and summary pane to
 * one application. setApplication pushes a new application to both the map and the summary pane.
 * Reports are available only while an application is set.
 */
package com.zenlavio.factfinder.ui.appcenter.app;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.appcenter.AppCenterContentPane;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.report.ReportType;

/**
 * App Summary Content Pane
 * 
 */
public class AppSummaryContentPane extends AppCenterContentPane {
    private Application app;

    public AppSummaryContentPane(AppCenter appCenter, Application app) {
        super(appCenter);
        this.app = app;
    }

    @Override
    protected AttractionsPanel buildAttractionsPanel(AppCenter appCenter) {
        return new AppSummaryAttractionsPanel(appCenter);
    }

    @Override
    protected AppCenterAppMap buildAppMap(AppCenter appCenter) {
        // The map and the summary pane below receive whatever the app field holds at the moment
        // they are built.
        return new AppSummaryAppMap(appCenter, app);
    }

    @Override
    protected AppCenterSummaryPane buildSummaryPane(AppCenter appCenter) {
        return new AppSummarySummaryPane(appCenter, app);
    }

    @Override
    public boolean hasAppForReports(ReportType reportType) {
        // The report type is ignored, so every type is available once an application is set.
        return app != null;
    }
    
    /**
     * Change the application shown, updating both the App Map and the Summary Pane.
     */
    public void setApplication(Application app) {
        // This is an identity check: passing the same Application object does nothing, so neither
        // view is reset. The casts rely on buildAppMap and buildSummaryPane having produced these
        // types.
        if (this.app != app) {
            this.app = app;
            ((AppSummaryAppMap) getAppMap()).setApplication(app);
            ((AppSummarySummaryPane) getSummaryPane()).setApplication(app);
        }
    }

    @Override
    public boolean isStillValid() {
        // Validity follows the App Center's current selection, not the stored app.
        return appCenter.getSelectedApplication() != null;
    }
}
