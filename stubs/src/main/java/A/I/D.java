package A.I;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated commercial graph library's arrow type (A.I.D): A(name, drawing)
 * registers a custom arrow, A(name) looks one up (null if none).
 */
public class D {
	private static final Map<String, D> ARROWS = new HashMap<String, D>();

	private final String name;
	private final CA drawing;

	private D(String name, CA drawing) {
		this.name = name;
		this.drawing = drawing;
	}

	public static synchronized D A(String name, CA drawing) {
		D arrow = new D(name, drawing);
		ARROWS.put(name, arrow);
		return arrow;
	}

	public static synchronized D A(String name) {
		return ARROWS.get(name);
	}

	public String getName() {
		return name;
	}

	/** Paints the arrow at (x, y) pointing in direction (dx, dy). */
	public void paint(Graphics2D g, double x, double y, double dx, double dy) {
		if (drawing == null || (dx == 0 && dy == 0)) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.rotate(Math.atan2(dy, dx));
		drawing.paint(g2);
		g2.dispose();
	}
}
