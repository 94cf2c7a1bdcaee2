package com.zenlavio.factfinder.ui.components;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A view of a source list model holding only the elements that pass a text filter, in source
 * order. By default an element passes when its text contains the filter text, ignoring case; an
 * empty filter passes everything. Subclasses override passesFilter to test other texts of the
 * element. Call dispose to detach from the source.
 */
public class FilteredListModel implements ListModel {

	private final ListModel source;
	private final String filterText;
	private final ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
	/** The elements that pass, in source order. */
	private final ArrayList<Object> data = new ArrayList<Object>();
	/** Whether each source element passed, by source index; kept because removal events arrive after the source changed. */
	private final ArrayList<Boolean> sourcePasses = new ArrayList<Boolean>();
	private final ListDataListener sourceListener = new ListDataListener() {
		@Override public void intervalAdded(ListDataEvent e) {
			added(e.getIndex0(), e.getIndex1());
		}

		@Override public void intervalRemoved(ListDataEvent e) {
			removed(e.getIndex0(), e.getIndex1());
		}

		@Override public void contentsChanged(ListDataEvent e) {
			if (e.getIndex0() < 0) {
				removed(0, sourcePasses.size() - 1);
				added(0, source.getSize() - 1);
			} else {
				removed(e.getIndex0(), Math.min(e.getIndex1(), sourcePasses.size() - 1));
				added(e.getIndex0(), Math.min(e.getIndex1(), source.getSize() - 1));
			}
		}
	};

	public FilteredListModel(ListModel source, String filterText) {
		this.source = source;
		this.filterText = filterText == null ? "" : filterText.trim().toLowerCase();
		source.addListDataListener(sourceListener);
		for (int i = 0; i < source.getSize(); i++) {
			Object element = source.getElementAt(i);
			boolean passes = passesFilter(element);
			sourcePasses.add(passes);
			if (passes) {
				data.add(element);
			}
		}
	}

	/**
	 * True when the filter is empty or the object's text contains it, ignoring case. A null object
	 * passes only an empty filter.
	 */
	protected boolean passesFilter(Object o) {
		if (filterText.isEmpty()) {
			return true;
		}
		return o != null && o.toString().toLowerCase().contains(filterText);
	}

	public void dispose() {
		source.removeListDataListener(sourceListener);
	}

	private int filteredIndexOf(int sourceIndex) {
		int n = 0;
		for (int i = 0; i < sourceIndex; i++) {
			if (sourcePasses.get(i)) {
				n++;
			}
		}
		return n;
	}

	private void added(int index0, int index1) {
		for (int i = index0; i <= index1; i++) {
			Object element = source.getElementAt(i);
			boolean passes = passesFilter(element);
			int at = filteredIndexOf(i);
			sourcePasses.add(i, passes);
			if (passes) {
				data.add(at, element);
				fire(ListDataEvent.INTERVAL_ADDED, at);
			}
		}
	}

	private void removed(int index0, int index1) {
		for (int i = index1; i >= index0; i--) {
			if (i >= sourcePasses.size()) {
				continue;
			}
			boolean passed = sourcePasses.remove(i);
			if (passed) {
				int at = filteredIndexOf(i);
				data.remove(at);
				fire(ListDataEvent.INTERVAL_REMOVED, at);
			}
		}
	}

	private void fire(int type, int index) {
		ListDataEvent event = new ListDataEvent(this, type, index, index);
		for (int l = listeners.size() - 1; l >= 0; l--) {
			if (type == ListDataEvent.INTERVAL_ADDED) {
				listeners.get(l).intervalAdded(event);
			} else {
				listeners.get(l).intervalRemoved(event);
			}
		}
	}

	@Override
	public int getSize() {
		return data.size();
	}

	@Override
	public Object getElementAt(int index) {
		return data.get(index);
	}

	@Override
	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}
}
