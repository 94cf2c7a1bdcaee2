/*
 * Renders a shared-IP node in the app-center view as a fixed 25 by 35 lozenge, with zero sparkline
 * size, no painted edge anchors and no single-click response. Both anchor-distance methods report
 * 12.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import net.miginfocom.swing.MigLayout;

public class AppCenterSharedIpNodeRenderer extends ASharedIpLozengeRenderer {

    private static final int LOZENGE_WIDTH = 25;
    private static final int LOZENGE_HEIGHT = 35;
    private static final int NODE_WIDTH = 25;
    private static final int NODE_HEIGHT = 35;

    public AppCenterSharedIpNodeRenderer() {
        // MigLayout fills the cell with a 2-pixel inset and no gaps. The lozenge arc equals its
        // width, and getHighlightBoxArc returns the same value.
        this.setLayout(new MigLayout("fill, ins 2, gap 0"));
        lozenge.setArc(LOZENGE_WIDTH);
        lozenge.setAllSizes(new Dimension(LOZENGE_WIDTH, LOZENGE_HEIGHT ));
    }

    @Override
    protected JComponent doGetSharedIpComponent(ABlueNodeRealizer nodeRealizer, boolean b) {
        // removeAll before re-adding keeps exactly one child, since this renderer is reused for
        // each node.
        this.removeAll();
        this.add(lozenge, "grow");
        return this;
    }

    @Override
    protected double getAnchorFromBottom() {
        return 12;
    }

    @Override
    public double getAnchorFromBottom(ABlueNodeRealizer realizer) {
        // Delegating to the no-argument form keeps both overloads at the same value.
        return getAnchorFromBottom();
    }

    @Override
    protected int getSharedIpSparklineHeight() {
        return 0;
    }

    @Override protected int getSharedIpSparklineWidth() {
        return 0;
    }

    @Override
    public double getNodeHeight(ABlueNodeRealizer realizer) {
        return NODE_HEIGHT;
    }

    @Override
    public double getNodeWidth() {
        return NODE_WIDTH;
    }

    @Override
    protected void paintEdgeAnchors(final Graphics g2d) {
        //Do nothing
    }

    @Override
    protected int getHighlightBoxArc() {
        return LOZENGE_WIDTH;
    }

    @Override
    public void singleClickAction(ModelElement modelElement, ABlueAppMap aBlueAppMap) {
     //Do nothing
    }

    @Override
    public JToolTip getToolTipComponent(JComponent javaComponent) {
        return super.createToolTip();
    }
}
