/*
 * Computes the outline of a rounded rectangle with a triangular arrow on one side, and where that
 * arrow's tip falls, for a given size, corner radius, side and arrow position. Both methods keep
 * an arrowPeak-wide margin on every side, so the bubble body runs from arrowPeak to size minus
 * arrowPeak and the arrow tip reaches the panel edge. The arrow position is a 0 to 1 fraction of
 * the usable length: the side length minus the corner radius and the arrow's full base and height
 * at each end. A position inside that range keeps the arrow base between the two corners.
 */
package com.zenlavio.factfinder.ui.help;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Path2D;

import javax.swing.SwingConstants;

public class CalloutShape
{
    /**
     * Arrow height from its base on the bubble edge to its tip; it is also the margin kept on
     * every side.
     */
    private int arrowPeak;
    /**
     * Half the width of the arrow's base, measured each way from the tip.
     */
    private int arrowSide;

    public CalloutShape()
    {
        arrowPeak = 16;
        arrowSide = 16;
    }

    /**
     * Builds the closed outline in the coordinate space of a panel of the given size. orientation
     * chooses the one side that gets the arrow; any other value yields a plain rounded rectangle.
     */
    protected Path2D createPath(Dimension size, int cornerRadius, int orientation, float requestedArrowPos)
    {
        Path2D path = new Path2D.Float();

        // Shorthand
        int arrowSide = this.arrowSide;
        int arrowPeak = this.arrowPeak;

        int width = (int) Math.round(size.getWidth());
        // Example: width 200 and radius 10 give 200 - 2*(10+16+16) = 116 pixels over which the
        // arrow tip can slide.
        int usableWidth = width - (2 * (cornerRadius + arrowPeak + arrowSide));
        int height = (int) Math.round(size.getHeight());
        int usableHeight = height - (2 * (cornerRadius + arrowPeak + arrowSide));

        int top    =    arrowPeak + 0;
        int left   = 0 + arrowPeak;
        int bottom = height - arrowPeak;
        int right  = width - arrowPeak;

        // Great, now the geometry
        // Top
        path.moveTo(left + cornerRadius, top);
        if (orientation == SwingConstants.TOP) {
            int x = left + cornerRadius;
            int y = top;
            // The tip sits arrowSide past the corner plus the fraction of usableWidth. With left
            // 16, radius 10, width 200 and position 0.5, that is 26 + round(58 + 16) = 100, the
            // centre, with the base from 84 to 116 and the tip at y 0. Position 1 gives a base
            // ending at 174, exactly where the top-right corner starts.
            int point = x + Math.round(requestedArrowPos * usableWidth + arrowSide);
            path.lineTo(point - arrowSide, y);
            path.lineTo(point, y - arrowPeak);
            path.lineTo(point + arrowSide, y);
            path.lineTo(right - cornerRadius, y);
        } else {
            path.lineTo(right - cornerRadius, top);
        }

        // Top right corner
        path.curveTo(right - cornerRadius, top,
                     right, top,
                     right, top + cornerRadius);
        // Right
        if (orientation == SwingConstants.RIGHT) {
            int x = right;
            int y = top + cornerRadius;
            int point = y + Math.round(requestedArrowPos * usableHeight + arrowSide);
            path.lineTo(x, point - arrowSide);
            path.lineTo(x + arrowPeak, point);
            path.lineTo(x, point + arrowSide);
            path.lineTo(x, bottom - cornerRadius);
        } else {
            path.lineTo(right, bottom - cornerRadius);
        }

        // Bottom right corner
        path.curveTo(right, bottom - cornerRadius,
                     right, bottom,
                     right - cornerRadius, bottom);
        // Bottom
        if (orientation == SwingConstants.BOTTOM) {
            int x = right - cornerRadius;
            int y = bottom;
            // The bottom is traced right to left, so the position is measured from the right-hand
            // corner: position 0 puts the arrow next to the bottom-right corner.
            int point = x - Math.round(requestedArrowPos * usableWidth + arrowSide);
            path.lineTo(point + arrowSide, y);
            path.lineTo(point, y + arrowPeak);
            path.lineTo(point - arrowSide, y);
            path.lineTo(left + cornerRadius, y);
        } else {
            path.lineTo(left + cornerRadius, bottom);
        }

        // Bottom left corner
        path.curveTo(left + cornerRadius, bottom,
                     left, bottom,
                     left, bottom - cornerRadius);
        // Left
        if (orientation == SwingConstants.LEFT) {
            int x = left;
            int y = bottom - cornerRadius;
            // The left side is traced upward, so position 0 puts the arrow next to the bottom-left
            // corner.
            int point = y - Math.round(requestedArrowPos * usableHeight + arrowSide);
            path.lineTo(x, point + arrowSide);
            path.lineTo(x - arrowPeak, point);
            path.lineTo(x, point - arrowSide);
            path.lineTo(x, top + cornerRadius);
        } else {
            path.lineTo(left, top + cornerRadius);
        }

        // Top left corner
        path.curveTo(left, top + cornerRadius,
                     left, top,
                     left + cornerRadius, top);

        // No arrow at the starting point
        path.closePath();

        return path;
    }

    /**
     * Returns the arrow point (where the callout points to) relative to the containing panel's coordinate system
     * @param requestedArrowPos - position of arrow peak along a side, as a ratio of the side's length
     */
    public Point getArrowPointOffset(Dimension size, int cornerRadius, int orientation, float requestedArrowPos)
    {
        // Shorthand
        int arrowSide = this.arrowSide;
        // Returns the tip in the panel's own coordinates, matching createPath for the same
        // arguments. A top arrow gives y 0, a bottom arrow y equal to height, a left arrow x 0 and
        // a right arrow x equal to width.
        int arrowPeak = this.arrowPeak;

        // Compute the point-relevant dimensions
        int width = (int) Math.round(size.getWidth());
        int usableWidth = width - (2 * (cornerRadius + arrowPeak + arrowSide));
        int height = (int) Math.round(size.getHeight());
        int usableHeight = height - (2 * (cornerRadius + arrowPeak + arrowSide));

        int top    =    arrowPeak + 0;
        int left   = 0 + arrowPeak;
        int bottom = height - arrowPeak;
        int right  = width - arrowPeak;

        // Compute the actual point position - Top left bottom right
        switch(orientation) {
            case SwingConstants.TOP: {
                int shift = Math.round(requestedArrowPos * usableWidth + arrowSide);
                return new Point(left + cornerRadius + shift, 0);
            }
            case SwingConstants.LEFT: {
                // Measured up from the bottom-left corner, like createPath's left side. For
                // example, height 100, radius 10 and position 0 give 84 - 10 - 16 - 0 = 58.
                int shift = Math.round(requestedArrowPos * usableHeight);
                return new Point(0, bottom - cornerRadius - arrowSide - shift);
            }
            case SwingConstants.BOTTOM: {
                int shift = Math.round(requestedArrowPos * usableWidth + arrowSide);
                return new Point(right - cornerRadius - shift, height);
            }
            case SwingConstants.RIGHT: {
                int shift = Math.round(requestedArrowPos * usableHeight + arrowSide);
                return new Point(width, top + cornerRadius + shift);
            }
        }

        // Reached only for an orientation that is not one of the four sides.
        return null;
    }

    public int getArrowHeight()
    {
        // Only arrowPeak is exposed; CalloutPanel uses it as the inset on every side.
        return arrowPeak;
    }
}
