package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * This class allows multiple views to be animated using an object that subclasses this class to help provide the updates.
 *
 */
abstract class AnimationViewHelper {
	private Timer _animationTimer;
	/**
	 * Weak references let closed views be collected without being removed explicitly. The
	 * copy-on-write list allows removal while iterating.
	 */
	private final List<WeakReference<ABlue2DView>> views = new CopyOnWriteArrayList<WeakReference<ABlue2DView>>();

	public AnimationViewHelper(int delay) {
		_animationTimer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// State advances once per tick before any view repaints, so all views show the
				// same frame.
				animationTick();
				for (WeakReference<ABlue2DView> view : views) {
					ABlue2DView aBlue2DView = view.get();
					if (aBlue2DView == null) {
						views.remove(view);
					} else {
						aBlue2DView.updateView();
					}
				}

				// Stop the timer if we're no longer alive:
				if (views.isEmpty()) {
					// The timer stops when no live views remain. addAnimatedView starts it again.
					_animationTimer.stop();
				}
			}
		});
	}

	/**
	 * Add a view that should be animated.
	 *
	 * @param aBlue2DView The view.
	 */
	public void addAnimatedView(ABlue2DView aBlue2DView) {
		// Clears dead references and skips a view that is already registered, so each view is
		// updated only once per tick.
		for (WeakReference<ABlue2DView> view : views) {
			ABlue2DView test = view.get();
			if (test == null) {
				views.remove(view);
				continue;
			}
			if (test == aBlue2DView) {
				return;
			}
		}
		views.add(new WeakReference<ABlue2DView>(aBlue2DView));
		if (!_animationTimer.isRunning()) {
			_animationTimer.start();
		}
	}

	/**
	 * Advance one tick through the animation.
	 */
	public abstract void animationTick();
}
