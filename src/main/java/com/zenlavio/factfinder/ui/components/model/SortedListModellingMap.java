/*
 * Presents a map as a Swing list whose rows are NamedHandle key/value pairs, sorted by the
 * handles' natural ordering. The map answers lookups by key, while the handles list supplies row
 * order. put and remove update both, then fire one list event for the affected row. Events are
 * delivered on the Swing thread through invokeNowOrWait, so changes may come from other threads.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.NamedHandle;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * List model facade over a map. Backed by a HashMap. Items are sorted 
 * on a comparable key K.
 *
 * @param <K> The key type, which must be Comparable for sorting into order
 * @param <V> The value type
 */
public class SortedListModellingMap<K extends Comparable,V> implements ListModel
{
	private final List<ListDataListener> listListeners =new ArrayList<ListDataListener>();
	private final Map<K,V> map=new HashMap<K,V>();
	/**
	 * Row order for the list; each entry pairs a key with the value the map holds for it.
	 */
	private final ArrayList<NamedHandle<K,V>> handles=new ArrayList<NamedHandle<K,V>>();
	
	public Map<K,V> getRawMap()
	{
		return BlueCollections.unmodifiableMap(map);
	}
	
	public void put(K key,V value)
	{		
		NamedHandle<K,V> handle = new NamedHandle<K,V>(key,value);
		Object oldMapV=map.put(key,value);
		// A non-null previous value means the key already has a row, which is replaced in place
		// and reported as a change. The check throws if that row held a different value object
		// than the map did.
		if (oldMapV!=null)
		{
			int mapPt = handles.indexOf(handle);
			NamedHandle<K,V> oldHandle = handles.set(mapPt,handle);
			if (oldHandle.getValue()!=oldMapV)
				throw new IllegalStateException("oldHandle.getValue="+oldHandle.getValue()+" oldMapV="+oldMapV);  
			fireEvent(ListDataEvent.CONTENTS_CHANGED,mapPt);
		} else {
			// New keys go to the insertion point; a search result of -3 means insert at index 2.
			int ndx=Collections.binarySearch(handles,handle);
			if (ndx<0)									
			{
				ndx=-(ndx+1);
			}
			handles.add(ndx,handle);
			fireEvent(ListDataEvent.INTERVAL_ADDED, ndx);
		}
	}
	
	public V get(K key)
	{
		return map.get(key);
	}
	
	
	@SuppressWarnings("unchecked")
	public void remove(K key) 
	{
		Object v = map.remove(key);
		if (v!=null)
		{
			NamedHandle<K, V> handle = new NamedHandle<K, V>(key, (V)v);
			int ndx = handles.indexOf(handle);
			// A missing row is logged together with the whole handles list before removal is
			// attempted.
			if (ndx==-1)
				Globals.Log.warn("Can't find "+handle.getClass()+"->"+handle+" in"+handles.toString());
	        handle = handles.remove(ndx);
            assert handle != null;
            fireEvent(ListDataEvent.INTERVAL_REMOVED,ndx);
		}
	}
	private void fireEvent(int type,int ndx) 
	{
		fireEvent(type,ndx,ndx);
	}
	private void fireEvent(final int dataEvent, final int index0,final int index1) 
	{
		final ListDataEvent event=new ListDataEvent(this,dataEvent,index0,index1);		
		BlueSwingUtilities.invokeNowOrWait(new Runnable()
		{
			public void run() {				
				// Listeners are copied to an array first, so a listener may add or remove
				// listeners while events are being delivered.
				ListDataListener[] array = listListeners.toArray(
						new ListDataListener[listListeners.size()]);
				for (int i=0;i<array.length;i++)
				{
					switch (dataEvent)
					{
						case ListDataEvent.CONTENTS_CHANGED:
								array[i].contentsChanged(event);
								break;
						case ListDataEvent.INTERVAL_ADDED:
								array[i].intervalAdded(event);
								break;
						case ListDataEvent.INTERVAL_REMOVED:
								array[i].intervalRemoved(event);
								break;
						default: 
								assert false;
					}
				}				
			}
		});
	}
	public void addListDataListener(ListDataListener l) 
	{
		listListeners.add(l);
	}
	/**
	 * Returns the NamedHandle for the row, not the bare value.
	 */
	public Object getElementAt(int ndx) 
	{
		return handles.get(ndx);
	}
	public int getSize() 
	{
		return handles.size();
	}
	public void removeListDataListener(ListDataListener l) 
	{
		listListeners.remove(l);		
	}
}
