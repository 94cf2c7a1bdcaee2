package A.I;

import A.A.H;
import A.A.Y;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Stand-in for the obfuscated commercial graph library's graph renderer (A.I.X): paints all edges,
 * then all nodes (those meeting the clip), through their realizers.
 */
public class X {
	public X() {
	}

	public void paint(Graphics2D g, QA graph) {
		for (H e : graph.Ú()) {
			o r = graph.X(e);
			if (r != null) {
				r.paint(g);
			}
		}
		Rectangle clip = g.getClipBounds();
		for (Y n : graph.ê()) {
			$A r = graph.f(n);
			if (r == null) {
				continue;
			}
			if (clip == null || clip.intersects(r.getX() - 20, r.getY() - 20, r.getWidth() + 40, r.getHeight() + 40)) {
				r.paint(g);
			}
		}
	}
}
