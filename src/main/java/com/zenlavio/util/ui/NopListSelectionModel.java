/*
 * Every ListSelectionModel method is a no-op or returns a constant, and the class has no fields,
 * so one instance behaves the same whatever list uses it or how often it is called.
 */
package com.zenlavio.util.ui;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A selection model for lists that only display: every request to select is ignored, so nothing is
 * ever selected and no listener is ever told of a change.
 */
public class NopListSelectionModel implements ListSelectionModel
{
	@Override public void setSelectionInterval(int index0, int index1) {}
	@Override public void addSelectionInterval(int index0, int index1) {}
	@Override public void removeSelectionInterval(int index0, int index1) {}
	/**
	 * -1 is the value Swing selection models give for "no index", here for min, max, anchor and
	 * lead alike.
	 */
	@Override public int getMinSelectionIndex() { return -1; }
	@Override public int getMaxSelectionIndex() { return -1; }
	@Override public boolean isSelectedIndex(int index) { return false; }
	@Override public int getAnchorSelectionIndex() { return -1; }
	@Override public void setAnchorSelectionIndex(int index) {}
	@Override public int getLeadSelectionIndex() { return -1; }
	@Override public void setLeadSelectionIndex(int index) {}
	@Override public void clearSelection() {}
	@Override public boolean isSelectionEmpty() { return true; }
	/**
	 * Rows added to or removed from the list model shift no selection, because none is ever held.
	 */
	@Override public void insertIndexInterval(int index, int length, boolean before) {}
	@Override public void removeIndexInterval(int index0, int index1) {}
	@Override public void setValueIsAdjusting(boolean valueIsAdjusting) {}
	@Override public boolean getValueIsAdjusting() { return false; }
	@Override public void setSelectionMode(int selectionMode) {}
	/**
	 * Reports SINGLE_SELECTION even after setSelectionMode asked for another mode, since that
	 * setter discards its argument.
	 */
	@Override public int getSelectionMode() { return SINGLE_SELECTION; }
	/**
	 * Listeners are not stored, so the matching remove call has nothing to undo.
	 */
	@Override public void addListSelectionListener(ListSelectionListener x) {}
	@Override public void removeListSelectionListener(ListSelectionListener x) {}
}
