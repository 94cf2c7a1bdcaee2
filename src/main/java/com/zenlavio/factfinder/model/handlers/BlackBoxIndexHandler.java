/*
 * Stores a copy of the latest BlackBoxIndex event on the reporting machine. Before storing, the
 * copy's Start dates are shifted from agent time to model time by the gap between the posting time
 * and the event's Now field. AgentDisconnectedHandler clears the stored copy.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

/**
 * Keeps the latest BlackBoxIndex event of a machine, with its start times shifted to model time.
 *
 */
public class BlackBoxIndexHandler extends AModelEventHandler
{
	public BlackBoxIndexHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID agentSessionId, IEventNode event, long timestampWhenPostedToModel)
	{
		Machine host = this.getLocalMachine(agentSessionId);
		
		// Example: Now is 1000 and the event was posted at 1250, so ffDelta is 250 and a Start of
		// 900 becomes 1150.
		final long ffDelta = timestampWhenPostedToModel - event.getDateData("Now");

		// Each new event replaces the machine's previous copy.
		host.setLastEventOfType("BlackBoxIndex", copyEventTransposingTime(event, ffDelta));
	}

	/**
	 * Builds a deep copy in which every field goes across unchanged except date fields matched as
	 * "Start", which get ffDelta added. The passed-in event is never modified.
	 */
	private EventNode copyEventTransposingTime(IEventNode event, final long ffDelta)
	{
		final EventNode answer = new EventNode();
		event.iterateData(new EventDataConsumer()
		{
			@Override public void stringData(String fieldName, String value) throws Exception
			{
				answer.addStringData(fieldName, value);
			}
			@Override public void longData(String fieldName, long value) throws Exception
			{
				answer.addLongData(fieldName, value);
			}
			@Override public void intData(String fieldName, int value) throws Exception
			{
				answer.addIntData(fieldName, value);
			}
			@Override public void fixedPointData(String fieldName, int value) throws Exception
			{
				answer.addFixedPointData(fieldName, value);
			}
			@Override public void dateData(String fieldName, long value) throws Exception
			{
				//hope identity works on datadictionary fieldname strings
				if (fieldName == "Start") value += ffDelta;
				answer.addDateData(fieldName, value);
			}
			@Override public void bytesData(String fieldName, byte[] value) throws Exception
			{
				answer.addByteData(fieldName, value);
			}
			@Override public void intArrayData(String fieldName, int[] value) throws Exception
			{
				answer.addIntArrayData(fieldName, value);
			}
			@Override public void stringArrayData(String fieldName, String[] value) throws Exception
			{
				answer.addStringArrayData(fieldName, value);
			}
			@Override public void bytesArrayData(String fieldName, byte[][] value) throws Exception
			{
				answer.addBytesArrayData(fieldName, value);
			}
			@Override public void booleanData(String fieldName, boolean value) throws Exception
			{
				answer.addBooleanData(fieldName, value);
			}
			@Override public void blobData(String fieldName, byte[] value) throws Exception
			{
				answer.addBlobData(fieldName, value);
			}
		});
		
		// Kids are copied recursively with the same delta, so Start dates are shifted at every
		// depth.
		for (IEventNode kid : event.getKids())
		{
			answer.addKid(copyEventTransposingTime(kid, ffDelta));
		}
		
		return answer;
	}

	@Override
	public String getType()
	{
		return "BlackBoxIndex";
	}

}
