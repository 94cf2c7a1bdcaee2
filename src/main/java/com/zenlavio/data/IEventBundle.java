package com.zenlavio.data;

import java.util.UUID;

//A bundle of events from one source, carrying that source and the local event time.
public interface IEventBundle {

	UUID getSource();

	long getLocalEventTime();

	boolean isEmpty();

	int getNumEvents();

	/**
	 * Index from zero to getNumEvents() minus one.
	 */
	IEventNode getEvent(int i);

	Iterable<IEventNode> getEvents();

	void addEvent(IEventNode event);
}
