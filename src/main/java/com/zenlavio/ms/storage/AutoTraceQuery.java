/*
 * Gathers the request events recorded under AutoTrace events in stored data and groups them by
 * component key and then by request pattern. The constructor turns the caller's
 * component-to-source-to-trace-id map into a per-source lookup from trace id to component. query()
 * gets readers from the model recreator and replays the first reader's starting graph to learn
 * request-id-to-pattern definitions. It then replays each reader through a listener that matches
 * AutoTrace events by bundle source and TraceEventId and passes them to addAnswer. addAnswer
 * copies each child request event under its pattern and may add a truncation marker. Each instance
 * serves one query, and the static entry points always close it afterwards.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.handlers.AnAutoTraceLogHandler;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.util.Closer;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Closing an instance also closes the model recreator passed in and every reader that query()
 * obtained.
 */
public class AutoTraceQuery
implements Closeable
{
    /**
     * Flag set on the marker event that is added when not all requests of an
     * AutoTrace were included.
     */
    public static final String Capped = "Capped";

    /**
     * onlyTheseRequestIds may be null, which keeps every request id; a non-null set also stops
     * addAnswer from adding truncation markers.
     */
    private AutoTraceQuery(IModelRecreator modelRecreator,
                           Map<Map<String, String>, Map<UUID, TLongArrayList>> map,
                           TLongHashSet onlyTheseRequestIds)
    {
        modelRecreator_ = modelRecreator;
        queryInput_ = new HashMap<>();
        requestId2pattern_ = new TLongObjectHashMap<>();
        // invert fills queryInput_, so queryInput_ has to be created first.
        invert(map);
        answer_ = new HashMap<>();
        onlyTheseRequestIds_ = onlyTheseRequestIds;
    }

    /**
     * Example: {compA: {s1: [5, 7]}} becomes {s1: {5: compA, 7: compA}}. If the same trace id
     * appears under two components for one source, the component iterated last wins.
     */
    private void invert(
        Map<Map<String, String>, Map<UUID, TLongArrayList>> origMap)
    {
        for (final Map.Entry<Map<String, String>, Map<UUID, TLongArrayList>> comp2traces : origMap.entrySet()) { // key is
                                                                     // the
                                                                     // component,
                                                                     // value maps
                                                                     // source to
                                                                     // trace ids
            for (Map.Entry<UUID, TLongArrayList> entry:
                    comp2traces.getValue().entrySet()) {
                TLongObjectHashMap<Map<String, String>> finalTid2comp = queryInput_.get(entry.getKey());
                if (finalTid2comp == null) {
                    finalTid2comp = new TLongObjectHashMap<>();
                    queryInput_.put(entry.getKey(), finalTid2comp);
                }
                // The anonymous procedure can only capture an effectively final variable, and
                // finalTid2comp is reassigned above.
                final TLongObjectHashMap<Map<String, String>> finalTid2comp1 = finalTid2comp;
                entry.getValue().forEach(new TLongProcedure() {
					
					@Override
					public boolean execute(long value) {
						finalTid2comp1.put(value, comp2traces.getKey());
						// Returning true makes forEach go on to every id in the list.
						return true;
					}
				});
            }
        }
    }

    /**
     * An IOException from one reader is logged and the remaining readers are still read, so the
     * answer can be partial; an empty reader array gives an empty answer.
     */
    private Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> query()
    throws IOException
    {
		readers_ = modelRecreator_.getAppropriateReaders();
        for (IStorageFileReader reader : readers_) {
            try {
            	// Only the first reader's starting graph is replayed, before any query, so
            	// patterns defined there are known when AutoTrace events arrive.
            	if (reader == readers_[0]) {
            		replayStartingGraph(reader);
            	}
               query(reader);
            } catch (IOException e) {
                Globals.Log.error("Can't read data from " + 
                    reader.getFileName() + ": " + e, e);
            }
        }
        return answer_;
    }

    /**
     * Records RequestID to RequestPattern from DefineRequestIdKey events; putIfAbsent keeps the
     * first pattern seen for an id.
     */
    private class RequestIdCapturingListener
    implements ZenlaVioEventListener
    {
		@Override
		public void eventsHappened(IEventBundle brainEvents) 
		{
			for (IEventNode event: brainEvents.getEvents()) {
                if ("DefineRequestIdKey".equals(event.getType())) {
                    long reqId = event.getOptionalLongData("RequestID");
                    String reqPattern = event.getStringData("RequestPattern");
                    if (null != reqPattern && 0 != reqId) {
                        requestId2pattern_.putIfAbsent(reqId, reqPattern);
                    }
                }
            }
		}
    }
    
    private void replayStartingGraph(IStorageFileReader reader)
    throws IOException
    {
    	reader.replayStartingGraph(new RequestIdCapturingListener());
    }

    /**
     * A second listener captures request-id definitions that appear during this replay. QdatReader
     * replays only the sessions named in the input, while other readers replay everything and the
     * first listener filters by source.
     */
    private void query(IStorageFileReader reader)
    throws IOException
    {
        reader.addListener(new ZenlaVioEventListener() {

			@Override
			public void eventsHappened(IEventBundle brainEvents) 
			{
				if (!queryInput_.containsKey(brainEvents.getSource())) {
                    return;
                }
                TLongObjectHashMap<Map<String, String>> tid2comp =
                    queryInput_.get(brainEvents.getSource());
                for (IEventNode event: brainEvents.getEvents()) {
                    if (!AnAutoTraceLogHandler.isAutoTraceEventType(event.getType())) {
                        continue;
                    }
                    long traceId = event.getOptionalLongData("TraceEventId");
                    // A trace id of 0 is treated as having no trace.
                    if (0 == traceId || !tid2comp.contains(traceId)) {
                        continue;
                    }
                    addAnswer(event, tid2comp.get(traceId), brainEvents.getSource());
                }
            }
        });
        reader.addListener(new RequestIdCapturingListener());
        if (reader instanceof QdatReader) {
        	QdatReader trcReader = (QdatReader )(reader);
        	// A new set is built so that retainAll narrows only this copy and not the reader's
        	// session collection.
        	Set<UUID> sessions = new HashSet<>(trcReader.getAllSessions());
        	sessions.retainAll(queryInput_.keySet());
        	trcReader.replaySessions(sessions);
        } else {
        	reader.replayAll(); // this may not be efficient if there are a lot of
                           // sources.
        }
        
    }

    /**
     * A child whose pattern is unknown or filtered out is dropped. Each kept child is copied with
     * EventNode.copyOf. Children of several traces for the same component and pattern accumulate
     * in one list.
     */
    private void addAnswer(IEventNode traceEvent,
                           Map<String, String> comp,
                           UUID sourceID)
    {
        Map<String, ArrayList<IEventNode>> val = answer_.get(comp);
        if (null == val) {
            val = new HashMap<>();
            answer_.put(comp, val);
        }
        
        // Add in functions under the AutoTrace, arranged by request pattern.
        for (IEventNode zenlaVioRequestEvent : traceEvent.getKids()) {
            String requestPattern = requestPattern(zenlaVioRequestEvent);
            if (null == requestPattern)
        		// TODO Do we want to filter these or add an event with an
        		// error string?
        		continue;
            
            ArrayList<IEventNode> subVal = val.get(requestPattern);
            if (null == subVal) {
                subVal = new ArrayList<>();
                val.put(requestPattern, subVal);
            }
            subVal.add(EventNode.copyOf(zenlaVioRequestEvent));
        }

        // If we didn't include all the requests, add a truncation indicator.
        if (isTruncated(traceEvent) && onlyTheseRequestIds_ == null) {
            String truncationMessage = getTruncationMessage(traceEvent);
            val.put(truncationMessage, getTruncationEvent(traceEvent));
        }
    }
    
    /**
     * A trace counts as truncated when fewer children were stored than its TotalRequests value
     * reports.
     */
    private boolean isTruncated(IEventNode traceEvent)
    {
        int includedRequests = traceEvent.getNumKids();
        int totalRequests =
            traceEvent.getOptionalIntData("TotalRequests");
        return includedRequests < totalRequests;
    }

    /**
     * Example: with 1 extra request the text is "There was 1 additional AutoTrace"; with 2 it is
     * "There were 2 additional AutoTraces".
     */
    private String getTruncationMessage(IEventNode traceEvent)
    {
        int cap = traceEvent.getNumKids();
        int requestCount =
            traceEvent.getOptionalIntData("TotalRequests");
        int additionalRequestCount = requestCount - cap;
        
        return "There " + (additionalRequestCount == 1 ? "was " : "were ") +
            additionalRequestCount + " additional AutoTrace" +
            (additionalRequestCount == 1 ? "" : "s");
    }
    
    private ArrayList<IEventNode> getTruncationEvent(IEventNode traceEvent)
    {
        // Marker event stamped with the trace's stop time.
        EventNode cappedEvent = new EventNode();
        cappedEvent.addDateData("Timestamp",
            traceEvent.getDateData("Stop"));
        cappedEvent.addBooleanData(Capped, true);
        ArrayList<IEventNode> ret =  new ArrayList<>(1);
        ret.add(cappedEvent);
        return ret;
    }

    /**
     * Returns null when the filter excludes the id or when no definition for the id was captured.
     */
    private String requestPattern(IEventNode zenlaVioRequestEvent)
    {
        long reqId =
            zenlaVioRequestEvent.getOptionalLongData("RequestID");
        if (null != onlyTheseRequestIds_) {
            if (!onlyTheseRequestIds_.contains(reqId)) {
                return null;
            }
        }
        return requestId2pattern_.get(reqId);
    }

    /**
     * readers_ is null when query() never got readers, so only the recreator is closed then.
     */
    @Override
    public void close()
    {
        Closer.close(modelRecreator_);
        if (null != readers_) {
            for (IStorageFileReader reader : readers_) {
                Closer.close(reader);
            }
        }
    }

    /**
     * Supposed to be just like query, but you only pass in traces from one
     * component at a time.
     *
     * @param recreator
     * @param traces
     * @param requestId - the only requestId we care about.
     * @return map from request pattern to list of request events
     * @throws IOException 
     * @throws RemoteException 
     */
    public static Map<String, ArrayList<IEventNode>> querySinglePattern(
        IModelRecreator recreator, Map<UUID, TLongArrayList> traces, long requestId)
    throws IOException, RemoteException
    {
        // The traces go under one component key, and raw.get(key) below takes back that
        // component's result. That result is null when no matching AutoTrace event was found.
        Map<String, String> key = new HashMap<>();
        key.put("BOGUSKEY", "BOGUSVALUE");
        Map<Map<String, String>, Map<UUID, TLongArrayList>> input =
            new HashMap<>();
        input.put(key, traces);
        

        // Filtering to a single id also means no truncation marker is ever added.
        TLongHashSet onlyTheseRequestIds = new TLongHashSet();
        onlyTheseRequestIds.add(requestId);
        
        AutoTraceQuery query = new AutoTraceQuery (recreator, input, onlyTheseRequestIds);
        try {
            Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> raw =
                query.query();
            return raw.get(key);
        } finally {
            // The query is closed in finally, so the recreator and readers are closed even when
            // query() throws.
            Closer.close(query);
        }
    }

    /**
     * Queries the traces of multiple components at once.
     *
     * @param recreator
     * @param input
     * @param onlyTheseRequestIds - set of requestIds we care about. If null, return all.
     * @return a map from components to a map from request pattern to list of ZenlaVioRequest events
     * @throws IOException 
     */
    public static Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(
        IModelRecreator recreator, Map<Map<String, String>, Map<UUID, TLongArrayList>> input,
        TLongHashSet onlyTheseRequestIds)
    throws IOException
    {

        // A null onlyTheseRequestIds keeps all requests and lets truncation markers be added.
        AutoTraceQuery query = new AutoTraceQuery (recreator, input, onlyTheseRequestIds);
        try {
            return query.query();
        } finally {
            Closer.close(query);
        }
    }

    private final IModelRecreator modelRecreator_;
    /**
     * Source UUID, then trace id, then the component key that asked for that trace.
     */
    private final Map<UUID, TLongObjectHashMap<Map<String, String>>> queryInput_;
    /**
     * Component key, then request pattern or truncation message, then copied events.
     */
    private final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> answer_;
    private IStorageFileReader[] readers_;
    /**
     * Filled by the capturing listeners from the starting graph and from each replay.
     */
    private final TLongObjectHashMap<String> requestId2pattern_;
    private final TLongHashSet onlyTheseRequestIds_;
}
