/*
 * Line border that paints its rectangle in a light top-left color and then redraws the right and
 * bottom edges in a darker color, which gives a raised look.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

public class CylinderButtonBorder extends LineBorder
{
    protected static final Color TOP_LEFT_COLOR = ZenlaVioColors.LIGHT_BLUE_GRAY;
    protected static final Color BOTTOM_RIGHT_COLOR = ZenlaVioColors.GRAY_BLUE;

    public CylinderButtonBorder(int thickness)
    {
        super(TOP_LEFT_COLOR, thickness);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        super.paintBorder(c, g, x, y, width, height);

        // Only the outer one or two pixels of the right and bottom edges are redrawn. Thickness 1
        // recolors one line on each edge and thickness 2 or more recolors two, so anything thicker
        // keeps the top-left color further in.
        if(thickness > 0)
        {
            if(g instanceof Graphics2D)
            {
                Graphics2D g2d = (Graphics2D) g;
                Color oldColor = g2d.getColor();
                g.setColor(BOTTOM_RIGHT_COLOR);
                g.drawLine(width - 1, y, width - 1, height - 1);
                g.drawLine(x, height - 1, width - 1, height - 1);
                if(thickness > 1)
                {
                    g.drawLine(width - 2, y + 1, width - 2, height - 2);
                    g.drawLine(x + 1, height - 2, width - 2, height - 2);
                }
                g2d.setColor(oldColor);
            }
        }
    }
}
