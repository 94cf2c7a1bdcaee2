/*
 * Draws a speech-bubble panel whose arrow sticks out of one side and points at a target. The plain
 * add overloads throw, so the panel holds a single content panel that must be set through
 * setContentPane; an empty border as thick as the arrow keeps that content inside the bubble body.
 * CalloutShape supplies the geometry. paintComponent asks it for the outline at the current size.
 * setArrowPoint asks it where the arrow tip sits at the preferred size, then moves the panel so
 * the tip lands on the given point. Both use the requested arrow position, so the painted tip and
 * the placed tip agree when the panel gets its preferred size.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CalloutPanel extends JPanel
{
    /**
     * The shadow is drawn this many pixels to the right of and below the bubble.
     */
    private static final int SHADOW_OFFSET = 5; // px

    private JPanel contentPane;
    /**
     * Expected to be SwingConstants TOP, BOTTOM, LEFT or RIGHT; it picks the side the arrow comes
     * out of.
     */
    private int orientation;
    private int cornerRadius;
    // Position on target perimeter for callout - orientation (top/bottom/left/right) and position (0.0-1.0)
    private final float requestedTargetPos;
    private float actualTargetPos;
    // Requested position of arrow within callout bubble (0.0-1.0)
    private final float requestedArrowPos;
    private float actualArrowPos;
    private CalloutShape calloutShape;

    // Input: orientation (top/bottom/left/right), cornerRadius, arrow position (0.0-1.0)
    public CalloutPanel(int orientation,
                        int cornerRadius,
                        float requestedTargetPosition,
                        float requestedArrowPosition)
    {
        this.orientation = orientation;
        this.cornerRadius = cornerRadius;
        requestedTargetPos = requestedTargetPosition;
        actualTargetPos = requestedTargetPosition;
        requestedArrowPos = requestedArrowPosition;
        actualArrowPos = requestedArrowPosition;

        // Non-opaque, so the parent shows through outside the rounded outline and around the
        // arrow.
        setOpaque(false); //make the panel's default opaque property = false

        setLayout(new BorderLayout());
        calloutShape = new CalloutShape();
        int borderThickness = calloutShape.getArrowHeight();
        // The inset equals the arrow height on all four sides because the shape keeps that margin
        // on every side, not only on the arrow's side, so content never overlaps the outline.
        setBorder(new EmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness));
    }

    /**
     * Set the location of this panel such that its arrow points to the given point.
     */
    public void setArrowPoint(int x, int y)
    {
        // Uses the preferred size rather than the current size, so the panel can be placed before
        // it has been laid out. For example, with a TOP arrow the tip is at y 0, so the panel's
        // top edge lands exactly on y.
        Dimension preferredSize = getPreferredSize();
        Point arrowPoint = calloutShape.getArrowPointOffset(preferredSize, cornerRadius, orientation, requestedArrowPos);
        setLocation(x - arrowPoint.x, y - arrowPoint.y);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;

        RenderingHints originalHints = g2d.getRenderingHints();
        g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        // The outline is built once and filled twice. It is first shifted by the shadow offset and
        // filled in translucent black, then shifted back to its real place, filled and stroked in
        // gold, so the shadow shows only below and to the right.
        Path2D path = calloutShape.createPath(getSize(), cornerRadius, orientation, requestedArrowPos);
        g2d.setColor(new Color(0, 0, 0, 80));
        AffineTransform translate = new AffineTransform();
        translate.translate(SHADOW_OFFSET, SHADOW_OFFSET);
        Area area = new Area(path);
        area.transform(translate);
        g2d.fill(area);

        g2d.setColor(ZenlaVioColors.GOLD_BG);

        translate = new AffineTransform();
        translate.translate(-SHADOW_OFFSET, -SHADOW_OFFSET);
        area.transform(translate);
        g2d.fill(area);

        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g2d.setColor(ZenlaVioColors.DARK_GOLD);
        g2d.draw(area);

        // Restoring the hints keeps antialiasing from carrying over into later painting that
        // shares this Graphics.
        g2d.setRenderingHints(originalHints);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    @Override
    public Component add(Component comp)
    {
        // The single-argument, named and indexed add overloads are blocked so that content goes
        // through setContentPane. setContentPane itself uses the constraint overload, which is not
        // overridden.
        throw new RuntimeException("Use setContentPane()");
    }

    @Override
    public Component add(String name, Component comp)
    {
        throw new RuntimeException("Use setContentPane()");
    }

    @Override
    public Component add(Component comp, int index)
    {
        throw new RuntimeException("Use setContentPane()");
    }

    public void setContentPane(JPanel contentPanel)
    {
        contentPane = contentPanel;
        // removeAll drops the previous content first, so at most one content panel is shown.
        removeAll();
        add(contentPanel, BorderLayout.CENTER);
    }

    public JPanel getContentPane()
    {
        return contentPane;
    }

    public int getCornerRadius()
    {
        return cornerRadius;
    }

    public int getOrientation()
    {
        return orientation;
    }

    /**
     * Horizontal means the arrow leaves a horizontal edge, the top or the bottom.
     */
    public boolean isHorizontalOrientation()
    {
        return orientation == SwingConstants.TOP ||
               orientation == SwingConstants.BOTTOM;
    }

    public boolean isVerticalOrientation()
    {
        return orientation == SwingConstants.LEFT ||
               orientation == SwingConstants.RIGHT;
    }

    public float getRequestedTargetPos()
    {
        return requestedTargetPos;
    }

    public float getRequestedArrowPos()
    {
        return requestedArrowPos;
    }

    public void setActualArrowPos(float actualPos)
    {
        actualArrowPos = actualPos;
    }

    public int getArrowHeight()
    {
        return calloutShape.getArrowHeight();
    }
}
