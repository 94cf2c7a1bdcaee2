package com.zenlavio.factfinder.ui.components;

/**
 * SELECTED_COL_LABEL is used both to find the check box column and to leave it out when copying.
 */
public interface CheckBoxTableConstants {
	/** column index of the "checkbox" column */
	public static final int SELECTED_COLUMN = 0;
	/** label for checkbox column */
	public static final String SELECTED_COL_LABEL = "Selected";
}
