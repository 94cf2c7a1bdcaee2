/*
 * Renders an app-center machine node as a transparent component holding one machine icon, and
 * draws its highlight as a feathered disc. Each doGetNodeCellRendererComponent call reuses this
 * one component. It swaps in the realizer's icon-with-overlay, stores the node text in nodeName
 * for the MachineIcon tooltip, and rebuilds the anchor list with a single entry. The node size and
 * anchor distance are fixed constants and are not read from the realizer.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;

public class AppCenterNodeRenderer extends ABlueNodeRenderer {

    private static final int HIGHLIGHT_FEATHERING_WIDTH = 4;
    private static final int NODE_WIDTH = 43;
    private static final int NODE_HEIGHT = 43;
    private static final int ANCHOR_DISTANCE_FROM_BOTTOM = 16;
    private static final String DefaultMachineIconPath = "/com/zenlavio/factfinder/ui/resource/machineIcon_iso_31x41.png";
    public static final ImageIcon defaultMachineIconImage = new ImageIcon(ABlueNodeRenderer.class.getResource(DefaultMachineIconPath));

    public AppCenterNodeRenderer() {
        this.setLayout(new BorderLayout());
        MachineIcon machineIcon = new MachineIcon(defaultMachineIconImage);
        this.add(machineIcon, BorderLayout.CENTER);
        this.setBackground(ZenlaVioColors.TRANSPARENT);
        this.setOpaque(false);
    }

    @Override
    public JComponent doGetNodeCellRendererComponent(final ABlueNodeRealizer nodeRealizer, boolean b) {
        // Only a MachineNodeRealizer is accepted here; any other realizer type makes this cast
        // throw ClassCastException.
        final MachineNodeRealizer machineNodeRealizer = (MachineNodeRealizer) nodeRealizer;
        // The previous node's icon is cleared first because one renderer instance draws every
        // node.
        this.removeAll();
        this.add(machineNodeRealizer.getMachineIconWithOverlay(), BorderLayout.CENTER);
        this.nodeName = machineNodeRealizer.getText();
        this.yValuesForAnchors.clear();
        // The node gets one anchor. Its y is the height minus 10 minus the anchor distance, so 43
        // - 10 - 16 = 17. The left and right sides come from the realizer, and entry points get
        // the AppEntry type.
        yValuesForAnchors.add(new EdgeAnchorLocation((int) (getNodeHeight(nodeRealizer) - 10 - getAnchorFromBottom()), machineNodeRealizer.hasLeftAnchor(), machineNodeRealizer
            .hasRightAnchor(), machineNodeRealizer.isAppEntryPoint() ? AnchorType.AppEntry : AnchorType.Regular));
        return this;
    }

    @Override
    public Insets getInsets() {
        return new Insets(0, 0, 0, 0);
    }

    @Override
    public double getNodeWidth() {
        return NODE_WIDTH + 10;
    }

    @Override
    public double getNodeHeight(ABlueNodeRealizer realizer) {
        return NODE_HEIGHT;
    }

    @Override
    protected double getAnchorFromBottom() {
        return ANCHOR_DISTANCE_FROM_BOTTOM;
    }

    @Override
    public double getAnchorFromBottom(ABlueNodeRealizer machineNodeRealizer) {
        return ANCHOR_DISTANCE_FROM_BOTTOM;
    }

    @Override
    public void drawHighlight(Graphics g, Color color) {
        Graphics2D g2d = (Graphics2D) g.create();
        // Five concentric ovals are drawn, from faint outside to opaque inside. For shadowWidth 4
        // down to 0, the alpha 255 - 230(s/4)^2 truncates to 25, 125, 197, 240 and 255. The
        // diameter 61 - 2(4 - s) falls from 61 to 53. Each step moves the corner in by 1 from
        // (getX() - 5, getY() - 8) and shrinks the oval by 2, which keeps one centre.
        for (float shadowWidth = HIGHLIGHT_FEATHERING_WIDTH; shadowWidth >= 0; shadowWidth--) {
            int alpha = (int) (255d - (230 * Math.pow((shadowWidth / HIGHLIGHT_FEATHERING_WIDTH), 2)));
            g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            int size = (int) (61 - 2 * (HIGHLIGHT_FEATHERING_WIDTH - shadowWidth));
            g2d.fillOval((int) (getX() - HIGHLIGHT_FEATHERING_WIDTH - 1 + (HIGHLIGHT_FEATHERING_WIDTH - shadowWidth)),
                (int) (getY() - HIGHLIGHT_FEATHERING_WIDTH - HIGHLIGHT_FEATHERING_WIDTH + (HIGHLIGHT_FEATHERING_WIDTH - shadowWidth)), size, size);
        }
        g2d.dispose();
    }

    /**
     * This is a non-static inner class, so its tooltip reads the enclosing renderer's nodeName,
     * which holds whatever the latest doGetNodeCellRendererComponent call stored.
     */
    public class MachineIcon extends JLabel implements IBlueToolTip {

        public MachineIcon(ImageIcon image) {
            super(image);
        }

        @Override
        public Insets getInsets() {
            return new Insets(0, 0, 0, 1);
        }

        @Override
        public String getToolTipString(Point2D p) {
            return nodeName;
        }

        @Override
        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }
    }
}
