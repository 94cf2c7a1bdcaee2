/*
 * Reads stored trace files for a set of traces and extracts one of two results: the request IDs
 * behind given event IDs, or the events that match those event IDs and one request ID. For each
 * trace ID in the map it opens a stream from DataAvailabilityHelper, wraps it in a
 * SpoolTraceReader and closes both afterwards. A trace that fails with IOException is logged and
 * skipped, so the other traces still contribute. Events from all traces accumulate in one answer
 * list held by the instance, so a second query call on the same instance appends to the earlier
 * results; the static helpers build a fresh instance for each call.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.DataAvailabilityHelper;
import com.zenlavio.util.Closer;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TraceQueryFacade implements Closeable {
	private final DataAvailabilityHelper dah;
	/**
	 * Maps each trace ID to the event IDs wanted from that trace.
	 */
	private final Map<UUID, TLongArrayList> traceEventIds;
	private final ArrayList<IEventNode> answer;
	private final String requestPattern;
	private final long requestId;

	public TraceQueryFacade(DataAvailabilityHelper dah, Map<UUID, TLongArrayList> traceEventIds, String requestPattern, long requestId) {
		this.dah = dah;
		this.requestId = requestId;
		this.traceEventIds = traceEventIds;
		this.answer = new ArrayList<IEventNode>();
		this.requestPattern = requestPattern;
	}

	public TraceQueryFacade(DataAvailabilityHelper dah, Map<UUID, TLongArrayList> traceEventIds) {
		this(dah, traceEventIds, null, 0);
	}
	
	public TLongHashSet queryRequestIds() {
		final TLongHashSet result = new TLongHashSet();

		for(Map.Entry<UUID, TLongArrayList> entry : traceEventIds.entrySet()) {
			try {
				// Merging into one set means a request ID found in more than one trace appears
				// once.
				result.addAll(queryRequestIds(entry.getKey(), entry.getValue()).toArray());
			} catch(IOException ex) {
				Globals.Log.warn("Can't query trace file " + entry.getKey() + ": " + ex);
			}
		}

		return result;
	}

	private TLongHashSet queryRequestIds(UUID traceId, TLongArrayList eventIds) throws IOException {
		InputStream in = dah.getTraceInputStream(traceId);
		try {
			return queryRequestIds(in, eventIds);
		} finally {
			Closer.close(in);
		}
	}

	private TLongHashSet queryRequestIds(InputStream traceIn, TLongArrayList eventIds)
		throws IOException
	{
		SpoolTraceReader reader = new SpoolTraceReader(traceIn);
		try {
			return reader.queryRequestIds(new TLongHashSet(eventIds.toArray()));
		} finally {
			Closer.close(reader);
		}
	}

	public Map<String, ArrayList<IEventNode>> query() {
		for(Map.Entry<UUID, TLongArrayList> entry : traceEventIds.entrySet()) {
			try {
				query(entry.getKey(), entry.getValue());
			} catch(IOException ex) {
				Globals.Log.warn("Can't query trace file " + entry.getKey() + ": " + ex);
			}
		}

		// Returns a single entry under requestPattern; with the two-argument constructor that key
		// is null, which HashMap allows.
		Map<String, ArrayList<IEventNode>> result = new HashMap<String, ArrayList<IEventNode>>(2);
		result.put(requestPattern, answer);
		return result;
	}

	private void query(UUID traceId, TLongArrayList eventIds) throws IOException {
		InputStream in = dah.getTraceInputStream(traceId);
		try {
			query(in, eventIds);
		} finally {
			Closer.close(in);
		}
	}

	private void query(InputStream traceIn, TLongArrayList eventIns)
		throws IOException
	{
		SpoolTraceReader reader = new SpoolTraceReader(traceIn);
		try {
			final TLongHashSet requestIds = new TLongHashSet();
			// Only events tied to this one request ID are asked for; the two-argument constructor
			// leaves it at 0.
			requestIds.add(requestId);
			answer.addAll(
				reader.query(
					new TLongHashSet(eventIns.toArray()),
					requestIds));
		} finally {
			Closer.close(reader);
		}
	}

	/**
	 * Holds no resources of its own, because streams and readers are closed per trace inside each
	 * query.
	 */
	@Override
	public void close() {
	}

	public static Map<String, ArrayList<IEventNode>> query(DataAvailabilityHelper storage, Map<UUID, TLongArrayList> traces, String requestPattern, long requestId) {
		TraceQueryFacade facade = new TraceQueryFacade(storage, traces, requestPattern, requestId);
		try {
			return facade.query();
		} finally {
			Closer.close(facade);
		}
	}

	public static TLongHashSet queryRequestIds(DataAvailabilityHelper storage, Map<UUID, TLongArrayList> traces) {
		TraceQueryFacade facade = new TraceQueryFacade(storage, traces);
		try {
			return facade.queryRequestIds();
		} finally {
			Closer.close(facade);
		}
	}
}
