/*
 * Holds an alpha value that each inherited timer tick moves by a fixed step, bouncing back and
 * forth between 0 and 1.
 */
package com.zenlavio.factfinder.ui.map.render;

/**
 * Alpha value is changed over time.
 */
class AlphaAnimationViewHelper extends AnimationViewHelper {
	private float _alpha;
	private float _alphaStep;

	public AlphaAnimationViewHelper(int delay, float alpha, float alphaStep) {
		super(delay);

		_alpha = alpha;
		_alphaStep = alphaStep;
	}


	public void animationTick() {
		_alpha += _alphaStep;

		// Clamp and reverse at either bound: 0.9 with step 0.2 becomes 1.0, and the next tick
		// gives 0.8.
		if (_alpha <= 0) {
			_alpha = 0.0f;
			_alphaStep *= -1;
		} else if (_alpha > 1) {
			_alpha = 1.0f;
			_alphaStep *= -1;
		}
	}

	public float getAlpha() {
		return _alpha;
	}

}
