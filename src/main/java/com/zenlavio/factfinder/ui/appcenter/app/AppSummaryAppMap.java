/*
 * Shows the application-summary map for one application inside the App Center. The title and
 * header color switch between the Tx Group and plain application variants. The model mapper is
 * built for app summaries from the holder. setApplication retargets the mapper, marks it for
 * rebuild and schedules a relayout. Edit and popup behavior come from the app-summary mode
 * classes.
 */
package com.zenlavio.factfinder.ui.appcenter.app;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.map.render.AnnotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Color;

/**
 * App Summary App Map
 * 
 */
public class AppSummaryAppMap extends AppCenterAppMap {
    
    /**
     * Replaced by setApplication, and read by getApplication and the header color choice.
     */
    private Application app;
    
    public AppSummaryAppMap(AppCenter holder, Application app) {
        super(holder);
        this.app = app;
        
        // Edges are drawn by an annotated realizer built from the mapper and a value taken from
        // the mapper's graph.
        getYFilesModelMapper().setEdgeRealizer(new AnnotatedEdgeRealizer(getYFilesModelMapper(), 
                getYFilesModelMapper().getYFilesGraph().Ĝ()));
        setMapStatusTitle(app.getAppPolicy() instanceof TxGroupApplicationPolicy ? "Tx Group Summary Map" : "App Summary Map");
    }

    @Override
    protected YFilesModelMapper buildYFilesModelMapper(Object modelGraph) {
        // The modelGraph argument is ignored: the mapper is built for app summaries from the
        // holder, and the application reaches it through setApplication.
        return YFilesModelMapper.buildForAppSummary(getHolder());
    }

    public void setApplication(Application app) {
        this.app = app;
        getYFilesModelMapper().setApplication(app);
        // The mapper receives the new application before it is marked for rebuild, and the
        // relayout is deferred rather than run inline.
        getYFilesModelMapper().markFilthy();
        relayoutGraphLater();
        setMapStatusTitle(app.getAppPolicy() instanceof TxGroupApplicationPolicy ? "Tx Group Summary Map" : "App Summary Map");
        BlueSwingUtilities.reallyReallyRevalidate(this);
    }
    
    public Application getApplication() {
        return this.app;
    }

    @Override
    protected Color getMapBackground() {
        return ZenlaVioColors.APPCENTER_APP_SUMMARY_MAP_COLOR;
    }

    @Override
    protected Color getStatusPanelBackground() {
        // The app field is still null while the super constructor runs, before it is assigned, so
        // a null app falls back to the App Summary header color.
        return ((app != null) && (app.getAppPolicy() instanceof TxGroupApplicationPolicy))
                ? ZenlaVioColors.APPCENTER_TX_GROUP_SUMMARY_HEADER_COLOR
                : ZenlaVioColors.APPCENTER_APP_SUMMARY_HEADER_COLOR;
    }
    
    @Override
    public ABlueEditMode buildEditMode() {
        return new AppSummaryEditMode(this);
    }
    
    @Override
    public ABluePopupMode buildPopupMode() {
        return new AppSummaryPopupMode(this);
    }
}
