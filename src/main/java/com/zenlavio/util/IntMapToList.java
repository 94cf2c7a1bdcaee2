/*
 * Maps int keys to lists of distinct values, kept in a Trove int-keyed hash map. A key's list is
 * created on its first add and dropped when remove empties it, so every stored key has at least
 * one value. Readers get lists wrapped by BlueCollections.unmodifiableList rather than the stored
 * ArrayList.
 */
package com.zenlavio.util;

import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntMapToList<V> implements BlueSerializable
{
	public static final long serialVersionUID = -5954246543622923611L;
	private final TIntObjectHashMap<ArrayList<V>> map = new TIntObjectHashMap<ArrayList<V>>(1);
	
	public int[] keys() { return map.keys(); }
	
	public boolean isEmpty() { return map.isEmpty(); }
	
	/**
	 * Returns null for an absent key, where getOrEmpty returns an empty list.
	 */
	public List<V> getOrNull(int key)
	{ 
		ArrayList<V> list = map.get(key); 
		return list == null ? null : BlueCollections.unmodifiableList(list);
	}
	
	public List<V> getOrEmpty(int key)
	{ 
		ArrayList<V> list = map.get(key); 
		return list == null ? Collections.emptyList() : BlueCollections.unmodifiableList(list);
	}
	
	/**
	 * Merges all lists into a new HashSet, so a value stored under several keys appears once.
	 */
	public Set<V> getAllValues()
	{ 
		final HashSet<V> answer = new HashSet<V>();
		map.forEachEntry(new TIntObjectProcedure<ArrayList<V>>()
		{
			@Override
			public boolean execute(int key, ArrayList<V> list)
			{
				answer.addAll(list);
				return true;
			}
		});
		
		return answer; 
	}
	
	public boolean containsKey(int key) { return map.containsKey(key); }
	
	/**
	 * Returns false when v is already under key, found by equals in a linear scan; for example,
	 * calling add(1, a) twice stores a once.
	 */
	public boolean add(int key, V v)
	{
		ArrayList<V> list = map.get(key);
		if(list == null) map.put(key, list = new ArrayList<V>(1)); // small initial capacity
		if(list.contains(v)) return false; // no duplicate values per key
		return list.add(v);
	}
	
	/**
	 * Goes through add, so values already present under a key are skipped.
	 */
	public void addAll(final IntMapToList<V> other)
	{
		other.map.forEachEntry(new TIntObjectProcedure<ArrayList<V>>()
		{
			@Override
			public boolean execute(int key, ArrayList<V> list)
			{
				for(V v : list) IntMapToList.this.add(key, v);
				return true;
			}
		});
	}
	
	public void remove(int key) { map.remove(key); }
	public boolean remove(int key, V v)
	{
		boolean result = false;
		ArrayList<V> list = map.get(key);
		if(list != null)
		{
			result = list.remove(v);
			if(list.isEmpty()) map.remove(key);
		}
		return result;
	}
	
	@Override
	public String toString()
	{ 
		return map.toString();
	}
	
	public void clear() { map.clear(); }
	
	@Override
	public int hashCode() { return map.hashCode(); }
	
	/**
	 * Equal when the underlying maps are equal, which compares the ArrayLists, so value order
	 * within a key matters.
	 */
	@SuppressWarnings("rawtypes") @Override
	public boolean equals(Object o)
	{
		if(!(o instanceof IntMapToList)) return false;
		IntMapToList other = (IntMapToList)o;
		return map.equals(other.map);
	}
}
