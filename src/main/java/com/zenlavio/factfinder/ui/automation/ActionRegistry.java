package com.zenlavio.factfinder.ui.automation;

import com.zenlavio.factfinder.ui.fff.LoadSnapshot;

import javax.swing.Action;

/**
 * In the ZenlaVio UI Framework, actions are looked up here.
 */
public class ActionRegistry {

    
	// ================================================
    // Public API: getAction().
    // ================================================

    
	public static Action getAction(String actionId) {
		return null;
	}
	

    // ================================================
    // ActionRegistry API 2: getActionClass().
    // ================================================
	

	public static Class getActionClass(String actionId) {
		// Comparing from the literal side means a null id returns null instead of throwing. Every
		// other id also yields null.
		if ("LoadSnapshot".equals(actionId)) return LoadSnapshot.class;
		return null;
	}
}
