/*
 * Wraps a machine icon label in a JIDE overlayable component, stacks up to three small overlay
 * icons down its right edge, and returns the node name as its tooltip text.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.jidesoft.swing.DefaultOverlayable;

import java.awt.MediaTracker;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class OverlayableMachineIcon extends DefaultOverlayable implements IBlueToolTip {
    /**
     * This value must not exceed the length of OVERLAY_POSITION, because the current overlay count
     * indexes that array.
     */
    private static final int MAX_OVERLAYS = 3;
    private static final int[] OVERLAY_POSITION = new int[] {
        SwingConstants.SOUTH_EAST,
        SwingConstants.EAST,
        SwingConstants.NORTH_EAST
    };
    
    private String nodeName;
    
    public OverlayableMachineIcon(String nodeName, ImageIcon icon) {
        super(new JLabel(icon));
        // Both the wrapped label and the wrapper are non-opaque, so whatever lies behind the icon
        // shows through.
        super.getActualComponent().setOpaque(false);
        setOpaque(false);
        this.nodeName = nodeName;
    }
    
    public boolean addOverlayIcon(ImageIcon icon) {
        int overlayCount = getOverlayComponents().length;
        // The overlay count picks the position: the first overlay goes south-east, the second east
        // and the third north-east. A fourth icon, or one whose image failed to load, returns
        // false and adds nothing.
        if (overlayCount >= MAX_OVERLAYS || icon.getImageLoadStatus() == MediaTracker.ERRORED) {
            return false;
        }

        addOverlayComponent(new JLabel(icon), OVERLAY_POSITION[overlayCount]);
        
        return true;
    }

    @Override
    public JToolTip getToolTipComponent(JComponent component) {
        return super.createToolTip();
    }
    
    @Override
    public String getToolTipString(Point2D point) {
        return nodeName;
    }
}
