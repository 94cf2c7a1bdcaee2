package A.I;

import A.C.K;
import A.G.Q;

/**
 * Stand-in for the obfuscated commercial graph library's layout morpher (A.I.OA): an animation that
 * moves a view's graph from its present geometry to a computed layout. A frame throws when an
 * element of the layout has left the graph meanwhile.
 */
public class OA implements K.Animation {
	private final S view;
	private final Q target;
	private Q start;
	private boolean keepZoomFactor;
	private long preferredDuration = 1000;

	public OA(S view, Q target) {
		this.view = view;
		this.target = target;
	}

	public void setKeepZoomFactor(boolean keep) {
		keepZoomFactor = keep;
	}

	public void setPreferredDuration(long millis) {
		preferredDuration = millis;
	}

	public long preferredDuration() {
		return preferredDuration;
	}

	public void initAnimation() {
		start = Q.capture(view.getGraph2D());
	}

	public void calcFrame(double t) {
		target.applyTo(view.getGraph2D(), start, t);
		view.repaint();
	}

	/** Without keepZoomFactor the view is fitted to the new layout at the end. */
	public void disposeAnimation() {
		if (!keepZoomFactor) {
			view.fitContent();
		}
		view.repaint();
	}
}
