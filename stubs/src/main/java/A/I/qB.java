package A.I;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Stand-in for the obfuscated commercial graph library's rendering hints (A.I.qB): E(g) tells whether
 * selection state is painted on g (true unless the hint {@link #SELECTION_PAINTING} is off).
 */
public final class qB {
	public static final RenderingHints.Key SELECTION_PAINTING = new RenderingHints.Key(1) {
		public boolean isCompatibleValue(Object v) {
			return v instanceof Boolean;
		}
	};

	private qB() {
	}

	public static boolean E(Graphics2D g) {
		return !Boolean.FALSE.equals(g.getRenderingHint(SELECTION_PAINTING));
	}
}
