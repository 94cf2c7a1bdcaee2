package A.C;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Stand-in for the obfuscated commercial graph library's animation player (A.C.K): C(animation) plays
 * an animation over its preferred duration, on the Swing thread (K(false)) or at once (K(true));
 * D() stops it. Listeners added with A(listener) hear the begin, each frame and the end (type 4).
 */
public class K {
	/** Something that can be animated: frames are asked for with t from 0 to 1. */
	public interface Animation {
		void initAnimation();

		void calcFrame(double t);

		void disposeAnimation();

		long preferredDuration();
	}

	private static final int FRAME_MILLIS = 25;

	private final boolean blocking;
	private final List<I> listeners = new ArrayList<I>();
	private Timer timer;
	private Animation current;

	public K(boolean blocking) {
		this.blocking = blocking;
	}

	public void A(I listener) {
		listeners.add(listener);
	}

	public void C(final Animation animation) {
		D();
		current = animation;
		animation.initAnimation();
		fire(J.BEGIN);
		final long duration = Math.max(1, animation.preferredDuration());
		if (blocking) {
			animation.calcFrame(1.0);
			fire(J.FRAME);
			finish(animation);
			return;
		}
		final long start = System.currentTimeMillis();
		timer = new Timer(FRAME_MILLIS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (current != animation) {
					return;
				}
				double t = Math.min(1.0, (System.currentTimeMillis() - start) / (double) duration);
				animation.calcFrame(t);
				if (current != animation) {
					return; // stopped from within the frame
				}
				fire(J.FRAME);
				if (t >= 1.0) {
					finish(animation);
				}
			}
		});
		timer.setInitialDelay(0);
		timer.start();
	}

	/** Stops the running animation, if any. */
	public void D() {
		Animation a = current;
		if (a != null) {
			finish(a);
		}
	}

	private void finish(Animation animation) {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (current == animation) {
			current = null;
			animation.disposeAnimation();
			fire(J.END);
		}
	}

	private void fire(int type) {
		J event = new J(this, type);
		for (I l : new ArrayList<I>(listeners)) {
			l.animationPerformed(event);
		}
	}
}
