package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.model.application.Application;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;

/**
 * Adapter which presents a {@link ListModel} reference as a {@link TableModel},
 * with a single <tt>Application</tt> column displaying the values in the
 * underlying {@link ListModel}.
 * <p>
 * The constructor fills the {@link TableModel} with the current contents of
 * the {@link ListModel} and then listens to the {@link ListModel}'s changes.
 * <p>
 * Additional listeners are added to the given {@link ListModel}, so
 * {@link #dispose()} should be called to release the internal
 * {@link ListDataListener} instance when the {@link TableModel} is no longer
 * needed.
 */
public class ListModelToSingleColumnTableModelAdapter extends DefaultTableModel {

	private final ListModel listModel;
	private MyListListener myListListener;

	public ListModelToSingleColumnTableModelAdapter(ListModel listModel) {
		// The column count is set first, so each one-element Vector inserted below fills exactly
		// the single column.
		setColumnCount(1);
		this.listModel = listModel;
		myListListener = new MyListListener();
		// Existing elements are copied by replaying an add event over 0..size-1 before listening,
		// so later events apply to rows that already match the list.
		if (listModel.getSize() > 0) {
			myListListener.intervalAdded(new ListDataEvent(listModel,
			                                               ListDataEvent.INTERVAL_ADDED,
			                                               0,
			                                               listModel.getSize() - 1));
		}
		listModel.addListDataListener(myListListener);
	}

	/**
	 * The list model keeps a reference to this adapter through the listener until this is called.
	 */
	public void dispose() {
		listModel.removeListDataListener(myListListener);
	}

	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Application.class;
		}
		return super.getColumnClass(columnIndex);
	}

	private class MyListListener implements ListDataListener {

		public void contentsChanged(ListDataEvent e) {
			// The loop is bounded by both the event range and the current list size, so indices
			// past the list end are skipped.
			for (int i = e.getIndex0(); i <= e.getIndex1() && i < listModel.getSize(); i++) {
				setValueAt(listModel.getElementAt(i), i, 0);
			}
		}

		public void intervalAdded(ListDataEvent e) {
			for (int i = e.getIndex0(); i <= e.getIndex1() && i < listModel.getSize(); i++) {
				Vector<Object> v = new Vector<Object>();
				v.add(listModel.getElementAt(i));
				insertRow(i, v);
			}
		}

		public void intervalRemoved(ListDataEvent e) {
			// Rows are removed from the highest index down, so lower indices stay valid while
			// removing.
			for (int i = e.getIndex1(); i >= e.getIndex0(); i--) {
				removeRow(i);
			}
		}
	}

	public ListModel getListModel() {
		return (listModel);
	}
}
