package A.I;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Stand-in for the obfuscated commercial graph library's arrow drawing (A.I.CA): paints an arrow head
 * pointing along +x with its tip near the origin.
 */
public interface CA {
	void paint(Graphics2D g);

	Rectangle getBounds();
}
