/*
 * Subclasses q with every override inert: the copy and bend methods return null, calculatePath
 * returns zero and reInsertBend does nothing, so only behavior inherited from q remains.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.GB;
import A.I.o;
import A.I.q;

import java.awt.geom.Point2D;

public class MyEdgeRealizer extends q {

	@Override
	public o createCopy(o source) {
		return null;
	}

	@Override
	protected byte calculatePath(Point2D point1, Point2D point2) {
		return 0;
	}

	@Override
	public GB createBend(double x, double y, GB refBend, int direction) {
		return null;
	}

	@Override
	public GB insertBend(double x, double y) {
		return null;
	}

	@Override
	public GB removeBend(GB bend) {
		return null;
	}

	@Override
	public void reInsertBend(GB bend, GB refBend, int direction) {
	}
}
