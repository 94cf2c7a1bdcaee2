/*
 * Draws an application map and, when the map has a link overlay, colours and thickens each edge by
 * the overlay's value for that link. Overlay work is in two passes: the first collects each edge's
 * value and the maximum, and the second scales thickness linearly from 1 to 6 and blends the edge
 * colour from the overlay's weak colour toward its strong colour in proportion. After each redraw
 * the view either fits the content to the window or resets to zoom 1.0, then updates the map
 * status.
 */
package com.zenlavio.factfinder.ui.appex;

import A.A.H;
import A.A.Z;
import A.I.$A;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay;
import com.zenlavio.factfinder.ui.map.render.ABlueEdgeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.AnnotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.map.render.ClientCloudZoom3Renderer;
import com.zenlavio.factfinder.ui.map.render.ProcessViewRenderer;
import com.zenlavio.factfinder.ui.map.render.SharedIpLozengeZoom1Renderer;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class AppExplorer2DView extends ABlue2DView {

    protected final AppExplorerAppMap appMap;

    public AppExplorer2DView(AppExplorerAppMap map) {
        super(map.getYFilesModelMapper(), new AppExplorerEditMode(map));
        appMap = map;

        // These renderers fill fields inherited from the base view; createMachineRenderer can be
        // overridden to use a different machine renderer.
        clientCloudNodeRenderer = new ClientCloudZoom3Renderer();
        machineNodeRenderer = createMachineRenderer();
        sharedIpRenderer = new SharedIpLozengeZoom1Renderer();

        // edges of this view are drawn with an annotated edge realizer
        getYFilesModelMapper().setEdgeRealizer(new AnnotatedEdgeRealizer(getYFilesModelMapper(), getYFilesModelMapper().getYFilesGraph().Ĝ()));

        // add a small margin in the map background color
        setBorder(BorderFactory.createMatteBorder(5, 5, 5, 5, map.getMapBackground()));
    }

    /**
     * What renderer should be used for machine components in this view?
     *
     * Override this method if you would like to change the machine component
     * used in this map.
     *
     * @return a renderer
     */
    protected ABlueNodeRenderer createMachineRenderer() {
        // by default, use ProcessViewRenderer
        return new ProcessViewRenderer();
    }

    //============================================================================================
    @Override
    protected void calculateOverlays() {
        // Without a link overlay, edge thickness and colour are left untouched.
        if ( appMap.hasLinkOverlay() ) overlay(appMap.getLinkOverlay());
    }

    protected void overlay(ALinkOverlay overlay) {
        // Starting min at Long.MAX_VALUE means it stays there only if no edge was visited. Edges
        // with no matching link count as value 0.
        long min = Long.MAX_VALUE;
        long max = 0;

        Map<H, Long> values = new HashMap<H, Long>();

        Z edges = getYFilesGraph().Ï();
        while (edges.C()) {
            H edge = edges.K();
            BoxToBoxEdge linkEdge = getYFilesModelMapper().getBoxToBoxEdge(edge);
            long value = linkEdge == null ? 0 : overlay.getValue(linkEdge);

            min = Math.min(min, value);
            max = Math.max(max, value);
            values.put(edge, value);
            edges.B();
        }

        for (Map.Entry<H, Long> entry : values.entrySet()) {
            H edge = entry.getKey();
            BoxToBoxEdge linkEdge = getYFilesModelMapper().getBoxToBoxEdge(edge);
            long value = entry.getValue();
            float thickness;
            // With no edges or every value zero there is no scale, so every edge gets the thinnest
            // line and, at scale 0, the weak colour.
            if (min == Long.MAX_VALUE || max == 0) { // no edges, or all values are zero
                thickness = 1.0f;
                setEdgeThickness(edge, thickness);
                setOverlayColor(edge, thickness, overlay.getWeakColor(linkEdge), overlay.getStrongColor(linkEdge));
            } else {
                // The scale runs from 0 to the largest value, not from the smallest. Example: with
                // max 100 and value 40, the slope is 5/100 and the thickness is 0.05 * 40 + 1 =
                // 3.0.
                thickness = calculateOverlayThickness(value, 0, max);
                setEdgeThickness(edge, thickness);
                setOverlayColor(edge, thickness, overlay.getWeakColor(linkEdge), overlay.getStrongColor(linkEdge));
            }
        }
    }

    private float calculateOverlayThickness(long value, long min, long max) {
        float thickness;
        if (min == max) {
            thickness = 6.0f;
        } else {
            //y = m*x + b
            //y = thickness, x = value, m = "slope", b = y-intercept
            float slope = (6.0f - 1.0f) / (max - min); // m : we do these out in case they aren't floats already
            float intercept = (slope * min);
            thickness = (slope * value) + (1.0f - intercept);
            // Clamped so results stay between 1 and 6 even for a value outside the min to max
            // range.
            if (thickness < 1.0f) thickness = 1.0f;
            if (thickness > 6.0f) thickness = 6.0f;
        }
        return thickness;
    }

    private void setOverlayColor(H edge, float thickness, Color weakColor, Color strongColor) {
        BoxToBoxEdge linkEdge = getYFilesModelMapper().getBoxToBoxEdge(edge);
        // Links where every connection has failed keep whatever line colour they already have.
        if (linkEdge != null && linkEdge.areAllFailed()) {
            return;
        }
        // Maps thickness 1 to 6 onto a blend fraction 0 to 1. Example: a thickness of 3.0 gives
        // 0.4, so each channel is weak plus 0.4 times the gap to strong.
        float scale = (thickness - 1.0f) / 5.0f;
        ABlueEdgeRealizer realizer = (ABlueEdgeRealizer) getYFilesGraph().X(edge);
        int red = (int) (weakColor.getRed() + (scale * (strongColor.getRed() - weakColor.getRed())));
        int green = (int) (weakColor.getGreen() + (scale * (strongColor.getGreen() - weakColor.getGreen())));
        int blue = (int) (weakColor.getBlue() + (scale * (strongColor.getBlue() - weakColor.getBlue())));
        realizer.setLineColor(new Color(red, green, blue, 255));
    }

    //============================================================================================

    @Override
    public JComponent getClientCloudComponent($A node, boolean selected) {
        // The node must be an ABlueNodeRealizer, or this cast throws ClassCastException.
        return clientCloudNodeRenderer.getNodeCellRendererComponent((ABlueNodeRealizer) node, selected);
    }

    @Override
    public int getItemHeight() {
        return machineNodeRenderer.getItemHeight();
    }

    @Override
    protected void postRedraw() {
        if ( fitMapToWindow ) {
            // fit the map content to this JScrollPane
            fitContentWithBuffer();
        } else {
            // With fitting off, the map is shown at full scale and laid out unzoomed instead.
            setZoom(1.0);
            arrangeUnzoomedMap();
        }

        // POST-MAP UPDATE THINGS GO HERE
        appMap.updateMapStatus();

        super.postRedraw();
    }

}
