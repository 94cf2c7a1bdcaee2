/*
 * Draws a horizontal line in the given color across a transparent panel, at half its height
 * rounded down.
 */
package com.zenlavio.factfinder.ui.trace;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class LinePanel extends JPanel {
    private Color color;

    public LinePanel(Color color) {
        this.color = color;
        setOpaque(false);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        g.setColor(color);
        int n = getHeight() / 2;
        g.drawLine(0, n, getWidth(), n);
    }
}
