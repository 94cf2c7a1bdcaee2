package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.BlueQTFFViewState;
import com.zenlavio.factfinder.ui.util.BlueSearchable;
import com.jidesoft.grid.QuickTableFilterField;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

/** A QuickTableFilterField extension to allow for special model searching. */
public class BlueQuickTableFilterField extends QuickTableFilterField {

	/**
	 * Null until setTable is called; applyFilter then skips the row collapse.
	 */
	private BlueTable blueTable;

	public BlueQuickTableFilterField(TableModel model, int[] columns) {
		super(model, columns);
		// recolor the text field whenever the filter text changes
		getTextField().getDocument().addDocumentListener(
				new FilterDocumentListener(getTextField()));
	}

	/** Allows for searching of BlueSearchableTreeNodes */
	protected boolean compare(Object value, String filter) {
		if (value instanceof BlueSearchable || value instanceof BlueJideNameCell) {
			// Without a column, searchable values are asked for their strings with column -1.
			return customCompare(value, filter, -1);
		}
		return super.compare(value, filter);
	}

	/** Allows for searching of BlueSearchableTreeNodes */
	protected boolean compare(Object value, String filter, int row, int column) {
		if (value instanceof BlueSearchable || value instanceof BlueJideNameCell) {
			return customCompare(value, filter, column);
		} else {
			return super.compare(value, filter, row, column);
		}
	}

	/** Custom compare behavior. */
	protected boolean customCompare(Object value, String filter, int column) {

		/* Searching of JIDE Cells (set the content cell) */
		if (value instanceof BlueJideNameCell) {
			// Null and empty search strings are skipped. Each other one is treated and matched
			// against the filter, and the first match wins. A String never reaches this method
			// again, so the nested compare ends in the JIDE default.
			java.util.Collection<String> searchStrings = ((BlueJideNameCell) value)
					.getSearchStrings();
			for (String searchString : searchStrings) {
				if (searchString != null) {
					if (!searchString.isEmpty()
							&& compare(treat(searchString), filter)) {
						return true;
					}
				}
			}

			/* Searching of BlueSearchableTreeNodes */
		} else if (value instanceof BlueSearchable) {
			java.util.Collection<String> searchStrings = ((BlueSearchable) value)
					.getSearchStrings(column);
			for (String searchString : searchStrings) {
				if (searchString != null) {
					if (!searchString.isEmpty()
							&& compare(treat(searchString), filter)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Sets the table and keeps a reference to it for filtering. */
	public void setTable(BlueTable blueTable) {
		// The table must be a JTable, or this cast fails.
		super.setTable((JTable) blueTable);
		this.blueTable = blueTable;
	}

	public void applyFilter(String filter) {
		// Row count of the filtered model before the new filter is applied.
		int orignalRows = getDisplayTableModel().getRowCount();

		super.applyFilter(filter);

		/* For tables with expandable rows, collapse when filtering. */
		if (blueTable != null && blueTable.hasExpandableRows()) {
			// Rows are collapsed only when the table now shows more rows than the model held
			// before filtering.
			if (orignalRows < blueTable.getRowCount()) {
				blueTable.collapseAllRows();
			}
		}
	}

	/** Convert everything to lowercase if required. */
	String treat(String search) {
		// Only the candidate text is lowercased here; the filter string is passed on unchanged.
		if (!isCaseSensitive()) {
			return search.toLowerCase();
		}
		return search;
	}

	/* --- Saving view state to preferences --- */

	/** Get a bunch of parameters that define a filtered view. */
	public BlueQTFFViewState getViewState() {
		BlueQTFFViewState state = new BlueQTFFViewState();
		state.text = getSearchingText();
		state.wildcardEnabled = isWildcardEnabled();
		state.regexEnabled = isRegexEnabled();
		state.caseSensitive = isCaseSensitive();
		state.fromStart = isFromStart();
		state.fromEnd = isFromEnd();
		return state;
	}

	/** Set a bunch of parameters to define a filtered view. */
	public void setViewState(BlueQTFFViewState oldState) {
		setSearchingText(oldState.text);
		setFromStart(oldState.fromStart);
		setFromEnd(oldState.fromEnd);
		setCaseSensitive(oldState.caseSensitive);
		setWildcardEnabled(oldState.wildcardEnabled);
		setRegexEnabled(oldState.regexEnabled);
	}

	/**
	 * Simple listener that monitors the changes to a text field and updates the
	 * colors of the text field based on whether there is any filtering
	 * occurring.
	 */
	public static class FilterDocumentListener implements DocumentListener {
		private FilterDocumentListener() {
		}

		/** reference to the JTextField we need to listen to */
		private JTextField textField;

		/**
		 * Captured once, from a fresh JTextField, by the first listener built, and shared by all
		 * fields afterwards.
		 */
		protected static Border UNFILTERED_BORDER = null;

		protected static final Border FILTERED_BORDER = new CompoundBorder(
				new LineBorder(ZenlaVioColors.SATURATED_GOLD, 2),
				new EmptyBorder(1, 1, 1, 1));

		protected static final Color UNFILTERED_BACKGROUND_COLOR = Color.WHITE;

		protected static final Color FILTERED_BACKGROUND_COLOR = ZenlaVioColors.GOLD_BG;

		/**
		 * Constructor
		 * 
		 * @param textField
		 *            reference to the JTextField we need to listen to
		 */
		public FilterDocumentListener(JTextField textField) {
			this.textField = textField;
			if (UNFILTERED_BORDER == null) {
				UNFILTERED_BORDER = (new JTextField()).getBorder();
			}
		}

		/**
		 * Handle a remove update to the text field.
		 * 
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent evt) {
			// All three event kinds lead to the same recolouring.
			update();
		}

		/**
		 * Handle a insert update to the text field.
		 * 
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent evt) {
			update();
		}

		/**
		 * Handle a changed update to the text field.
		 * 
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent evt) {
			update();
		}

		/**
		 * Perform the work of updating the colors of the filter field.
		 * 
		 * @see #updateFilterColors()
		 */
		protected void update() {
			updateFilterColors();
		}

		/**
		 * Updates the colors of the text field based on whether there is text
		 * there (active filter) or not (no filter).
		 */
		protected void updateFilterColors() {
			if (textField != null) {
				// Whitespace-only text counts as no filter for colouring.
				boolean isFiltered = textField.getText().trim().length() > 0;
				textField
						.setBorder(isFiltered ? FILTERED_BORDER
								: UNFILTERED_BORDER);
				textField
						.setBackground(isFiltered ? FILTERED_BACKGROUND_COLOR
								: UNFILTERED_BACKGROUND_COLOR);
			}
		}
	}
}
