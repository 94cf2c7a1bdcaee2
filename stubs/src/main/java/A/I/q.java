package A.I;

import java.awt.geom.Point2D;

/**
 * Stand-in for the obfuscated commercial graph library's general polyline edge realizer (A.I.q):
 * straight segments through the bends, optionally rounded at the bends.
 */
public class q extends o {
	public q() {
	}

	/** A realizer with the look of another one. */
	public q(o other) {
		super(other);
	}

	public void setSmoothedBends(boolean smoothed) {
		this.smoothedBends = smoothed;
	}

	public boolean isSmoothedBends() {
		return smoothedBends;
	}

	@Override
	public o createCopy(o source) {
		return new q(source);
	}

	/** Stores the end points of the path (the ports) in the given points; 0 = path found. */
	@Override
	protected byte calculatePath(Point2D sourceOut, Point2D targetOut) {
		java.util.List<Point2D.Double> pts = points();
		if (pts.size() < 2) {
			return 1;
		}
		sourceOut.setLocation(pts.get(0));
		targetOut.setLocation(pts.get(pts.size() - 1));
		return 0;
	}

	/** Creates a bend before (direction 1) or after (0) refBend, or at the end without one. */
	@Override
	public GB createBend(double x, double y, GB refBend, int direction) {
		GB b = new GB(x, y);
		int k = refBend == null ? -1 : bends.indexOf(refBend);
		if (k < 0) {
			bends.add(b);
		} else {
			bends.add(direction == 1 ? k : k + 1, b);
		}
		return b;
	}

	/** Inserts a bend into the segment nearest to (x, y). */
	@Override
	public GB insertBend(double x, double y) {
		java.util.List<Point2D.Double> pts = points();
		int best = 0;
		double bestDist = Double.MAX_VALUE;
		for (int k = 1; k < pts.size(); k++) {
			double d = java.awt.geom.Line2D.ptSegDist(pts.get(k - 1).x, pts.get(k - 1).y, pts.get(k).x, pts.get(k).y, x, y);
			if (d < bestDist) {
				bestDist = d;
				best = k - 1;
			}
		}
		GB b = new GB(x, y);
		bends.add(Math.min(best, bends.size()), b);
		return b;
	}

	@Override
	public GB removeBend(GB bend) {
		return bends.remove(bend) ? bend : null;
	}

	@Override
	public void reInsertBend(GB bend, GB refBend, int direction) {
		int k = refBend == null ? -1 : bends.indexOf(refBend);
		if (k < 0) {
			bends.add(bend);
		} else {
			bends.add(direction == 1 ? k : k + 1, bend);
		}
	}
}
