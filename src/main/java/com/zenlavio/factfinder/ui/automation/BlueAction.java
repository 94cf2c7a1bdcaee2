package com.zenlavio.factfinder.ui.automation;

/**
 * Implemented by actions that track their own state.
 */
public interface BlueAction {
	/**
	 * Reports whether the action should be enabled in its current state.
	 */
	boolean shouldBeEnabled();
	void  updateState();
}
