package com.zenlavio.factfinder.ui.map.render;

import A.I.dA;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.border.LineBorder;

/**
 * This merely takes the line parameters and passes them to the Graphics2D
 * context in order to render the border lines.
 */
public class ProcessBoxBorder extends LineBorder {

    private dA lineType;

    public ProcessBoxBorder(Color color, dA lineType) {
        super(color);
        this.lineType = lineType;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Assumes Swing passes a Graphics2D. The stroke is set before the superclass draws, so the
        // inherited line uses lineType's width, caps, joins and dashes.
        Graphics2D g2 = (Graphics2D) g;

        g2.setStroke(new BasicStroke(
            lineType.getLineWidth(),
            lineType.getEndCap(),
            lineType.getLineJoin(),
            lineType.getMiterLimit(),
            lineType.getDashArray(),
            lineType.getDashPhase()));

        super.paintBorder(c, g, x, y, width, height);
    }
}
