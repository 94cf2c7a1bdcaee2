/*
 * Keeps event nodes in an ArrayList in the order they were added; the source is always null and
 * the local event time always 0.
 */
package com.zenlavio.data;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Basic single-thread implementation of an event bundle.
 */
public class SimpleEventBundle implements IEventBundle
{
	private final ArrayList<IEventNode> events;
	
	public SimpleEventBundle()
	{
		// Ten is only the starting capacity; the list grows as events are added.
		this(10);
	}
	 
	public SimpleEventBundle(int size)
	{
		events = new ArrayList<IEventNode>(size);
	}
	
	@Override
	public IEventNode getEvent(int index)
	{
		// An out-of-range index returns null rather than throwing.
		return (0 <= index && index < events.size()) ?
				events.get(index) :
				null;
	}

	@Override
	public Iterable<IEventNode> getEvents()
	{
		// Returns the backing list itself, so later adds and clears show through, and adding while
		// a caller iterates makes the iterator throw ConcurrentModificationException.
		return events;
	}

	@Override
	public long getLocalEventTime()
	{
		return 0;
	}

	@Override
	public int getNumEvents()
	{
		return events.size();
	}

	@Override
	public UUID getSource()
	{
		return null;
	}

	@Override
	public boolean isEmpty()
	{
		return events.isEmpty();
	}

	@Override
	public void addEvent(IEventNode event)
	{
		// Rejecting null means a null from getEvent can only mean the index was out of range.
		if (event == null)
			throw new NullPointerException("null event");
		
		events.add(event);
	}
	
	public void clear()
	{
		events.clear();
	}
}
