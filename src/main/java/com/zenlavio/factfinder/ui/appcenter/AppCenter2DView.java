/*
 * Draws the AppCenter map with AppCenter node renderers and an unannotated edge realizer on a
 * transparent background, using the mapper and edit mode of the AppCenterAppMap. Each redraw
 * notifies the owning AppCenter, and postRedraw either fits the map to the window or resets to
 * zoom 1, then updates the map status.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.render.AppCenterNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.AppCenterSharedIpNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.UnannotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

public class AppCenter2DView extends ABlue2DView
{
    private final AppCenter appCenter;

    public AppCenter2DView(AppCenterAppMap appCenterAppMap)
    {
        super(appCenterAppMap.getYFilesModelMapper(), appCenterAppMap.buildEditMode());
        appCenter = appCenterAppMap.getHolder();
        setBackground(ZenlaVioColors.TRANSPARENT);
        machineNodeRenderer = new AppCenterNodeRenderer();
        sharedIpRenderer = new AppCenterSharedIpNodeRenderer();
        getYFilesModelMapper().setEdgeRealizer(new UnannotatedEdgeRealizer(getYFilesModelMapper(), getYFilesModelMapper().getYFilesGraph().Ĝ()));
    }

    @Override
    protected void calculateOverlays()
    {
        // This intentionally left blank
    }

    @Override
    protected void doRedrawGraph()
    {
        super.doRedrawGraph();
        // AppCenter passes this to its content pane and, for a live model graph, revalidates the
        // navigation app list.
        appCenter.appMapWasRedrawn();
    }

    @Override
    protected void postRedraw()
    {
        // Fit the map to the window, or reset to the unzoomed layout.
        if (fitMapToWindow)
        {
            fitContentWithBuffer();
        }
        else
        {
            setZoom(1);
            arrangeUnzoomedMap();
        }

        AppCenterAppMap map = appCenter.getAppMap();
        // The content pane may give no map, in which case the status update is skipped.
        if (map != null)
        {
            map.updateMapStatus();
        }
        super.postRedraw();
    }
}
