/*
 * Paints a line border with rounded corners by filling the ring between two rounded rectangles:
 * the outer one spans the given bounds and the inner one is inset by the thickness on every side.
 * The even-odd winding rule leaves the inner shape empty, so only the ring takes the line color.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.LineBorder;

public class RoundedLineBorder extends LineBorder
{
    /**
     * Used as both the width and the height of the corner arcs on both rectangles.
     */
    private int arc = 0;

    public RoundedLineBorder(Color color, int thickness, int arc)
    {
        super(color, thickness);
        this.arc = arc;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // Nothing is painted for a zero thickness or when the graphics context is not a
        // Graphics2D.
        if(thickness > 0 && g instanceof Graphics2D)
        {
            Graphics2D g2d = (Graphics2D) g;
            Color oldColor = g2d.getColor();
            g2d.setColor(lineColor);
            int offs = thickness;
            // For example, thickness 2 on a 100x40 area gives an inner rectangle at offset 2 sized
            // 96x36.
            int size = offs + offs;
            Shape outer = new RoundRectangle2D.Float(x, y, width, height, arc, arc);
            Shape inner = new RoundRectangle2D.Float(x+offs, y+offs, width-size, height-size, arc, arc);
            Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
            path.append(outer, false);
            path.append(inner, false);
            g2d.fill(path);
            // The previous color is restored so that later painting with the same Graphics is not
            // tinted.
            g2d.setColor(oldColor);
        }
    }
}
