/*
 * Keeps a sorted mirror of a source ListModel and republishes the source's changes as its own list
 * events. A listener registered on the source handles each change. Added ranges become
 * binary-search insertions into the sorted data. Removed ranges become deletions by identity, and
 * changed ranges become a removal followed by an add. A second list, sourceCopy, holds the items
 * in source order, so removed items can still be found after the source has already dropped them.
 * Call dispose to detach from the source.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Takes an input list and encapsulates it, providing a version that is sorted. 
 * You supply a comparator that indicates how items are sorted relative to one 
 * another.
 * 
 */
public class SortedListModel implements ListModel
{
	private final Comparator<Object> comparator;
	private final ListModel source;
	private final ArrayList<ListDataListener> listeners= new ArrayList<ListDataListener>();
	private final ArrayList<Object> data=new ArrayList<Object>();
	private final ArrayList<Object> sourceCopy=new ArrayList<Object>();
	private final SortingListDataListener myListener;
	public SortedListModel(ListModel list,Comparator comparator) 
	{
		source=list;
		ListModel model=list;
		this.comparator=comparator;
		myListener=new SortingListDataListener();
		model.addListDataListener(myListener);
		// Items already in the source are loaded through the same add path, so a source of three
		// or more items is announced as a single batch event.
		if(model.getSize()!=0)
			myListener.intervalAdded(new ListDataEvent(model,ListDataEvent.INTERVAL_ADDED,0,model.getSize()-1));
			
	}
	private class SortingListDataListener implements ListDataListener
	{
		/**
		 * The removal finds the old items in sourceCopy, while the add reads the new ones from the
		 * source, so a changed item is re-sorted to its new position.
		 */
		public void contentsChanged(ListDataEvent e)
		{
			intervalRemoved(e);
			intervalAdded(e);			
		}

		public void intervalAdded(ListDataEvent e)
		{
			// One event covers the whole range only when this model is empty, the range starts at
			// zero and it holds at least three items (index1 - index0 > 1). Smaller ranges are
			// inserted and announced item by item.
			if(sourceCopy.isEmpty() && e.getIndex0()==0 && e.getIndex1()-e.getIndex0()>1)
			{
				handleBatchInsertFromEmpty(e);
				return;
			}
			for (int i=e.getIndex0();i<=e.getIndex1();i++)
			{
				sortedAdd(source.getElementAt(i),true);
			}
			// sourceCopy is updated after the sorted inserts, at the same indices, so it stays in
			// step with the source's order.
			for (int i=e.getIndex0();i<=e.getIndex1();i++)
			{
				sourceCopy.add(i,source.getElementAt(i));
			}
		}

		public void intervalRemoved(ListDataEvent e)
		{
			// A range that covers every held item, such as 0..4 when five are held, clears both
			// lists at once.
			if (e.getIndex0() == 0 && e.getIndex1() == getSize() - 1) {
				handleClear(); 
				return;
			}
			for (int i=e.getIndex0();i<=e.getIndex1();i++)
			{
				sortedRemove(sourceCopy.get(i));
			}
			// Each pass removes at index0 because later items shift down; removing 2..4 removes at
			// index 2 three times.
			for (int i=e.getIndex0();i<=e.getIndex1();i++)
			{
				sourceCopy.remove(e.getIndex0());
			}
		}
		private void handleClear()
		{
			for (int l=listeners.size()-1;l>=0;l--)
			{
				listeners.get(l).intervalRemoved(new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,0,getSize()-1));
			}
			sourceCopy.clear();			
			data.clear();
		}
	}
	/**
	 * binarySearch returns the index of an equal item, or -(insertion point)-1. For data [1,3,5]
	 * and the item 4 it returns -3, which gives index 2. Listeners are told last-registered first.
	 */
	private void sortedAdd(Object o,boolean notifyListeners) 
	{
		int ndx=Collections.binarySearch(data, o, comparator);
		if (ndx < 0) 
			ndx=-1-ndx;
		data.add(ndx,o);
		if (notifyListeners)
			for (int l=listeners.size()-1;l>=0;l--)
				listeners.get(l).intervalAdded(new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,ndx,ndx));
	}	
	/**
	 * Inserts the range without per-item events, then sends one event for 0..index1, which matches
	 * the new size because the model started empty.
	 */
	public void handleBatchInsertFromEmpty(ListDataEvent e)
	{
		for (int i=e.getIndex0();i<=e.getIndex1();i++)
		{
			sortedAdd(source.getElementAt(i),false);
		}
		for (int i=e.getIndex0();i<=e.getIndex1();i++)
		{
			sourceCopy.add(i,source.getElementAt(i));
		}
		for (int l=listeners.size()-1;l>=0;l--)
			listeners.get(l).intervalAdded(new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,0,e.getIndex1()));
	}
	/**
	 * Finds the item by identity, not by equals or the comparator, so of two equal items the exact
	 * instance taken from sourceCopy is the one removed.
	 */
	private void sortedRemove(Object o) 
	{
		int ndx=CollectionUtils.indexOfByObjectIdentity(data,o);
		data.remove(ndx);
		for (int l=listeners.size()-1;l>=0;l--)
			listeners.get(l).intervalRemoved(new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,ndx,ndx));
	}
	
	public ListModel getSource()
	{
		return source;
	}
	public void addListDataListener(ListDataListener l)
	{
		listeners.add(l);
	}
	public Object getElementAt(int i)
	{
		return data.get(i);
	}
	public int getSize()
	{
		return data.size();
	}
	public void removeListDataListener(ListDataListener l)
	{
		listeners.remove(l);
	}
	/**
	 * Stops following the source; the sorted data keeps its last state.
	 */
	public void dispose()
	{
		source.removeListDataListener(myListener);
	}
	public Iterable<ListDataListener> getListeners() 
	{
		return BlueCollections.unmodifiableList(listeners);
	}
}
