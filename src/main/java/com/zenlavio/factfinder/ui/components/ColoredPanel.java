/*
 * Panel that keeps its background color in its own field instead of the component's, and reports
 * opacity from its own flag.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.Color;

import javax.swing.JPanel;

public class ColoredPanel extends JPanel
{
    private Color bgColor;
    private boolean opaque = true;

    public ColoredPanel()
    {
        this(Color.WHITE);
    }

    public ColoredPanel(int rgb)
    {
        this(new Color(rgb));
    }

    public ColoredPanel(Color bgColor)
    {
        setBackground(bgColor);
    }

    @Override
    public boolean isOpaque()
    {
        return opaque;
    }

    /**
     * A null color keeps the previous color and makes the panel non-opaque; a later non-null color
     * does not make it opaque again.
     */
    @Override
    public void setBackground(Color c)
    {
        if(c != null)
        {
            bgColor = c;
        }
        else
        {
            opaque = false;
        }
        // The superclass setter is not called; the color is kept in bgColor
    }

    @Override
    public Color getBackground()
    {
        return bgColor;
    }
}
