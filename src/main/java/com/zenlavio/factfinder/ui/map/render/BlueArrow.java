/*
 * Paints an arrowhead as a filled triangle with its tip 2 ahead of the origin and its base 6
 * behind. The base width is ARROWHEAD_WIDTH plus the stroke's line width, so a width of 2 puts the
 * base corners at y = -3 and 3.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.CA;
import A.I.dA;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

public class BlueArrow implements CA {
	public static final String NAME = "BlueArrow";
	public static final int ARROWHEAD_LENGTH = 8;
	public static final float ARROWHEAD_WIDTH = 4;

	@Override
	public void paint(Graphics2D g) {
		// The current stroke must be a dA, or this cast throws. The stroke is restored after the
		// fill.
		dA edgeStroke = (dA) g.getStroke();
		g.setStroke(dA.J);
		int e = 2;

		Polygon p = new Polygon();
		p.addPoint(e, 0);
		p.addPoint(-(ARROWHEAD_LENGTH - e), (int) (-(ARROWHEAD_WIDTH + edgeStroke.getLineWidth()) / 2));
		p.addPoint(-(ARROWHEAD_LENGTH - e), (int) ((ARROWHEAD_WIDTH + edgeStroke.getLineWidth()) / 2));
		g.fill(p);

		g.setStroke(edgeStroke);
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(-20, -20, 20, 20);
	}
}
