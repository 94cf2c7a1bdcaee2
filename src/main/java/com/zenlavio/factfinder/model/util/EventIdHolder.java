package com.zenlavio.factfinder.model.util;

import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.list.array.TLongArrayList;

import java.util.Arrays;

/**
 * Parallel arrays: ids[i] was added at times[i], and index is the number of slots in use. Entries
 * stay in insertion order.
 */
public class EventIdHolder implements BlueSerializable {
    public static final long serialVersionUID = 5479091556546194099L;
    
    public static final int GROW_BY = 20;
    
    private long[] ids = new long[1];
    // Time at which each id was added
    private long[] times = new long[1];
     
    private int index = 0;

    /**
     * Removes the oldest event ids so the list does not get too large 
     * ( Ids whose time is at or before now - maxAge will be removed )
     * @param now
     * @param maxAge
     */
    public void removeOld( long now, long maxAge ) {
        int i = 0;
        
        // Stops at the first entry newer than the cutoff, so this assumes times were added in
        // non-decreasing order. For example, now=100 and maxAge=30 drop the leading entries with
        // time <= 70.
        while ( i!=index && times[i] <= (now-maxAge))
        	i++;
        if ( i != 0 ) {
        	// Shifts the survivors to the front. Slots at or past the new index keep stale values,
        	// which are ignored.
        	System.arraycopy(ids, i, ids, 0, index-i);
        	System.arraycopy(times, i, times, 0, index-i);
        	index -= i;
        }
    }
    
    /**
     * Adds an event id to the current list of event ids.  Note that this method uses dynamic arrays
     * so the list will grow on its own as new ids are added. 
     * @param eventId
     * @param t
     */
    public void add(long eventId, long t) {
        growIfNecessary();
        ids[index] = eventId;
        times[index] = t;
        index++;
    }
    
    /**
     * Trims capacity to exactly index entries. When empty, both arrays become length 0 and the
     * next add grows them by GROW_BY.
     */
    public void compact() {
    	ids = Arrays.copyOf(ids,index);
    	times = Arrays.copyOf(times,index);
    }

    private void growIfNecessary() {
        if (index  == ids.length) {
            ids = Arrays.copyOf(ids, ids.length + GROW_BY);
            times = Arrays.copyOf(times, times.length + GROW_BY);
        }
    }

    public TLongArrayList getEventIdsAsList() {
        TLongArrayList list = new TLongArrayList( index );                 
        list.add(ids,0,index);
        return list;
     }
    
    public boolean isEmpty() {
        return index == 0;
    }
    
    public int size() {
        return index;
    }
    
    /**
     * Time that an event Id was initially added is returned. 
     * This allows users to filter out duplicate ids if necessary.
     * @param eventId
     * @return time that id was added, or null if the id is not found
     */
    public Long getTimeForId( long eventId ) {
    	// binarySearch needs ids in ascending order. The found position is valid in times because
    	// both arrays share positions.
    	int i = getEventIdsAsList().binarySearch(eventId);
    	if ( i < 0 )
    		return null;
    	return times[i];
    }
}
