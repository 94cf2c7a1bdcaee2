/*
 * Holds a batch of event nodes from one source UUID that share a single local event time. The
 * source and time are fixed at construction, while events are appended in order and read back by
 * index or by iteration.
 */
package com.zenlavio.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class EventBundle
    implements IEventBundle
{
    private final UUID source;
    private final long localEventTime;
    private final ArrayList<IEventNode> events;
    
    public EventBundle(UUID source,
                       long localEventTime)
    {
        // Four is only the initial list capacity; the list grows past it as events are added.
        this(source, localEventTime, 4);
    }
    
    public EventBundle(UUID source,
                       long localEventTime,
                       int nevents)
    {
        this.source = source;
        
        this.localEventTime = localEventTime;
        
        this.events = new ArrayList<IEventNode>(nevents);
    }
    
    public static IEventBundle singleton(UUID source,
                                         IEventNode eventData,
                                         long localEventTime)
    {
        // A capacity of 1 fits the single event exactly.
        EventBundle result = new EventBundle(source, localEventTime, 1);
        
        result.events.add(eventData);
        
        return result;
    }
    
    @Override
    public long getLocalEventTime()
    {
        return localEventTime;
    }
    
    @Override
    public UUID getSource()
    {
        return source;
    }
    
    @Override
    public Iterable<IEventNode> getEvents()
    {
        // Returns the internal list itself, not a copy, so adding an event during iteration makes
        // the ArrayList iterator throw ConcurrentModificationException.
        return events;
    }

    @Override
    public int getNumEvents()
    {
        return events.size();
    }

    @Override
    public IEventNode getEvent(int index)
    {
        // The index must run from 0 to getNumEvents() - 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return events.get(index);
    }
    
    @Override
    public boolean isEmpty()
    {
        return events.isEmpty();
    }
    
    @Override
    public void addEvent(IEventNode eventData)
    {
        if (eventData == null) {
            throw new NullPointerException("null event");
        }
        
        events.add(eventData);
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Writes a header with the raw milliseconds, their Date form and the source, then each
        // event on its own line indented four spaces.
        sb.append("Time: " + localEventTime + "(" + new Date(localEventTime) + ") source: " + source);
        for(IEventNode n : events)
        {
            sb.append("\n    " + n);
        }
        return sb.toString();
    }
}
