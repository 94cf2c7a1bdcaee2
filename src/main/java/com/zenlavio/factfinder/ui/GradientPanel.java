package com.zenlavio.factfinder.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

    /**
     * Field initializers run before the constructor body, so both colours start as the current
     * background. A null argument keeps that value, giving a plain solid fill.
     */
    private Color startColor = getBackground();
    private Color endColor = getBackground();

    /**
     * Create a new GradientPanel with no starting/ending colors, which
     * makes this JPanel behave just like a normal JPanel. Must be opaque.
     */
    public GradientPanel() {
        this(null, null);
    }

    /**
     * Create a new GradientPanel with a gradient.
     */
    public GradientPanel(Color ssc, Color sec) {
        // must be opaque
        setOpaque(true);

        // replace start/end colors if non-null
        if (ssc != null) {
            startColor = ssc;
        }
        if (sec != null) {
            endColor = sec;
        }
    }

    // paint the gradient background of this JPanel
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        int width = getWidth();
        int height = getHeight();

        Paint oldPaint;
        GradientPaint gp;
        // Both gradient points share this x, so the colour varies only from top to bottom.
        int horizonalCentre = width / 2;

        // create a new gradient from the top to the bottom of the panel; do *not* cycle
        gp = new GradientPaint(horizonalCentre, 0, startColor, horizonalCentre, height, endColor, false);

        // set the new gradient paint and fill the panel; then reset the
        // paint to what it originally was before filling with the
        // gradient
        Graphics2D g2d = (Graphics2D)g;
        oldPaint = g2d.getPaint();
        g2d.setPaint(gp);
        g2d.fillRect(0, 0, width, height);
        // The previous paint is restored so that painting after this, such as borders and
        // children, is not drawn with the gradient.
        g2d.setPaint(oldPaint);
    }
}
