/*
 * Collects trace event ids per host and spool file, reads the matching events from the spools, and
 * merges full trace session results with AutoTrace results. The static buildMultiTraceQueryInput
 * overloads walk machines, links, applications or finders down to request metric managers. From
 * those managers' event id holders they fill a map of host key to spool UUID to event ids, trimmed
 * to a time window when one is given. query then opens each spool through SpoolTraceReader and
 * fills the instance's answer map, stopping once SpoolTraceReader.DefaultMaxNumTraceResults nodes
 * are gathered. combineMultiTraceData takes a full result and an AutoTrace result and tags every
 * node with its origin under the Type column.
 */
package com.zenlavio.ms.trace;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.EventIdHolder;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.DataAvailabilityHelper;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CollectionUtils;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MultiTraceQuery {
    /**
     * Key under which assignTraceDataOrigin stores the origin string on each copied node; the
     * three constants below are the values it can hold.
     */
    public static final String TraceTypeColumnName="Type";
    public static final String AutoTraceOrigin = "AutoTrace";
    public static final String FullTraceSessionOrigin = "Full Trace Session";
    public static final String BothOrigin = "Full Trace Session and AutoTrace";

	/**
	 * Merges full trace session and AutoTrace data, marking every trace with its origin.
	 */
	public static Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> combineMultiTraceData(
			Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> fullData,
			Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> autoData) {

		// Null inputs become empty maps so the union and lookups below need no null checks; a
		// machine present in only one input yields null for the other, which
		// combineMultiTraceData2 handles.
		if (autoData==null)
			autoData = new HashMap<Map<String,String>, Map<String,ArrayList<IEventNode>>>();
		if (fullData==null)
			fullData = new HashMap<Map<String,String>, Map<String,ArrayList<IEventNode>>>();

		Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> answer = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();

		// Iterating the union of machine keys ensures a machine found in either input gets an
		// entry in the result.
		for (Map<String, String> machine : CollectionUtils
				.combineAsSet(fullData.keySet(), autoData.keySet())) {
			Map<String, ArrayList<IEventNode>> fullMachine = fullData
					.get(machine);
			Map<String, ArrayList<IEventNode>> autoMachine = autoData
					.get(machine);
			answer.put(machine,
					combineMultiTraceData2(fullMachine, autoMachine));
		}
		return answer;
	}

	/**
	 * Second level of the merge: the same union walk, done per event class within one machine.
	 */
	private static Map<String, ArrayList<IEventNode>> combineMultiTraceData2(
			Map<String, ArrayList<IEventNode>> fullMachine,
			Map<String, ArrayList<IEventNode>> autoMachine) {

		if (fullMachine==null)
			fullMachine = new HashMap<String, ArrayList<IEventNode>>();
		if (autoMachine==null)
			autoMachine = new HashMap<String, ArrayList<IEventNode>>();

		Map<String, ArrayList<IEventNode>> answer = new HashMap<String, ArrayList<IEventNode>>();
		for (String eventClass : CollectionUtils.combineAsSet(
				fullMachine.keySet(), autoMachine.keySet())) {
			ArrayList<IEventNode> fullEvent = fullMachine.get(eventClass);
			ArrayList<IEventNode> autoEvent = autoMachine.get(eventClass);

			answer.put(eventClass,
					combineMultiTraceData3(fullEvent, autoEvent));
		}
		return answer;
	}

	/**
	 * Treats the AutoTrace list as a multiset. The counts are keyed by copies that ignore the
	 * RequestID field, so matching depends on EventNode equality; each full node is looked up as
	 * it stands. Example: auto [A, A] and full [A, B] give A as Both and B as Full, and the
	 * leftover count of 1 then adds A once as AutoTrace.
	 */
	private static ArrayList<IEventNode> combineMultiTraceData3(
			ArrayList<IEventNode> fullList, ArrayList<IEventNode> autoList) {


		TObjectIntHashMap<IEventNode> autoSet = new TObjectIntHashMap<IEventNode>();
		if (autoList!=null){
			for (IEventNode node:autoList){
				autoSet.adjustOrPutValue(EventNode.copyOfIgnoringField(node, "RequestID"), 1, 1);

			}
		}
		final ArrayList<IEventNode> answer = new ArrayList<IEventNode>();
		if (fullList!=null){
			for (IEventNode index:fullList){
				// An absent key reads as Trove's no-entry value of 0, so an unmatched full node is
				// tagged as full-session only.
				if (autoSet.get(index)!=0){
					answer.add(assignTraceDataOrigin(index, BothOrigin));
					// Decrementing consumes one auto match, so a node duplicated twice in full but
					// once in auto is tagged Both once and Full once.
					autoSet.adjustValue(index, -1);
				}
				else{
					answer.add(assignTraceDataOrigin(index, FullTraceSessionOrigin));
				}
			}
		}

		// Whatever counts remain are auto-only nodes; they are appended after all full nodes, in
		// hash-map iteration order, as the RequestID-ignoring copies.
		autoSet.forEachEntry(new TObjectIntProcedure<IEventNode>() {

			@Override
			public boolean execute(IEventNode node, int count) {
				for (int i=0; i<count; i++){
					answer.add(assignTraceDataOrigin(node, AutoTraceOrigin));
				}
				// Returning true tells Trove to keep iterating over the remaining entries.
				return true;
			}
		});

		return answer;
	}

	/**
	 * Builds a tagged copy; kids are rebuilt here by recursion, so every descendant carries the
	 * same origin. A null origin produces a copy with no Type entry.
	 */
	public static EventNode assignTraceDataOrigin(IEventNode index, String origin) {
	    EventNode eventNode = EventNode.copyOf(index, false, false);

	    if (origin !=null)
	        eventNode.addStringData(TraceTypeColumnName, origin);

        for (IEventNode kid: index.getKids()) {
            eventNode.addKid(assignTraceDataOrigin(kid, origin));
        }

        return eventNode;
    }



	/**
	 * Returns a new mutable set containing every TraceTypes constant, so callers can alter it
	 * freely.
	 */
	public static Set<TraceTypes> allTraceTypes() {
		return new HashSet<TraceTypes>(Arrays.asList(TraceTypes.values()));
	}

	/**
	 * Machine scope: uses the server request metric managers of every process pool plus the client
	 * managers on its outgoing client-created links, with no time trimming.
	 */
	public static Map<Map<String, String>, Map<UUID, TLongArrayList>> buildMultiTraceQueryInput(
			Machine machine, TraceTypes traceToQuery) {

		Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();

		for (ProcessPool thisProcessPool : machine.getAllProcessPools()) {
			// Get Server Request Metric Managers
			for (RequestMetricManager rmm : thisProcessPool
					.getAllServerRequestMetricManagers()) {
				buildMultiTraceQueryInput(fullTraceInput,
						rmm, traceToQuery);
			}

			// Get Out Composite Links
			for (CompositeLink outLink : thisProcessPool.getOutCompositeLinks()) {
				// Only ClientCreatedLink exposes client request metric managers here; other
				// composite links are skipped.
				if (outLink instanceof ClientCreatedLink) {
					ClientCreatedLink link = (ClientCreatedLink) outLink;
					for (RequestMetricManager linkRmm : link
							.getAllClientRequestMetricManagers()) {
						buildMultiTraceQueryInput(fullTraceInput,
								linkRmm, traceToQuery);
					}

				}
			}
		}
		return fullTraceInput;
	}

	public static Map<Map<String, String>, Map<UUID, TLongArrayList>> buildMultiTraceQueryInput(
			Collection<ClientCreatedLink> links, TraceTypes traceToQuery) {
		Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();
		for (ClientCreatedLink link : links) {
			for (RequestMetricManager linkRmm : link
					.getAllClientRequestMetricManagers()) {
				buildMultiTraceQueryInput(fullTraceInput, linkRmm, traceToQuery);
			}
		}
		return fullTraceInput;
	}

	/**
	 * Application scope: only pools and outgoing links contained in the application are used, and
	 * the events are trimmed to the given time window.
	 */
	public static Map<Map<String, String>, Map<UUID, TLongArrayList>> buildMultiTraceQueryInput(
			Application application, Machine machine, long startTime, long endTime,
			TraceTypes traceToQuery) {
		Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();
		for (ProcessPool thisProcessPool : machine.getAllProcessPools()) {
			if (application.getAppContents().contains(thisProcessPool)) {
				// Get Server Request Metric Managers
				for (RequestMetricManager rmm : thisProcessPool
						.getAllServerRequestMetricManagers()) {
					buildMultiTraceQueryInput(fullTraceInput, rmm,
							startTime, endTime, traceToQuery);
				}

				// Get Out Composite Links
				for (CompositeLink outLink : thisProcessPool.getOutCompositeLinks()) {
					if (outLink instanceof ClientCreatedLink
							&& application.getAppContents().contains(outLink)) {
						ClientCreatedLink link = (ClientCreatedLink) outLink;
						for (RequestMetricManager linkRmm : link
								.getAllClientRequestMetricManagers()) {
							buildMultiTraceQueryInput(fullTraceInput, linkRmm,
									startTime, endTime, traceToQuery);
						}

					}
				}
			}
		}
		return fullTraceInput;
	}

	/**
	 * Collects the request ids matching the given finder into requestIds and adds the full and
	 * AutoTrace events of the matching request managers (mapping UUID of spool file with eventids
	 * from that spool file) to the given inputs.
	 */
	public static void buildMultiTraceQueryInput(ModelGraph model,
			ATxMetricFieldsFinder rootFinder, TLongHashSet requestIds,
			Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput,
			Map<Map<String,String>,Map<UUID,TLongArrayList>> autoTraceInput) {

		// A set, so a manager matched by several finders is expanded only once.
		Collection<RequestMetricManager> rmms = new HashSet<RequestMetricManager>();
		for (ARequestMetricFieldsFinder finder : rootFinder
				.getFinders()) {
			TLongHashSet matchingIds = model.getRequestIdManager()
					.findMatchingRequestIds(finder.getRequestPatternPolicy());
			// A null or empty match means the finder adds neither request ids nor managers.
			if (matchingIds != null && !matchingIds.isEmpty()) {
				requestIds.addAll(matchingIds);
				rmms.addAll(finder.getMatchingRequestMetricManagers(model,
						matchingIds));
			}
		}

		// Build maps for MultiTraceQuery
		for (RequestMetricManager rmm : rmms) {
			// Full and AutoTrace ids go into separate maps so they can be queried separately and
			// later merged by combineMultiTraceData.
			buildMultiTraceQueryInput(fullTraceInput, rmm, TraceTypes.FullTracesOnly);
			buildMultiTraceQueryInput(autoTraceInput, rmm, TraceTypes.AutoTracesOnly);
		}

	}

	/**
	 * Add the traces for the given request manager to the given collector.
	 */
	public static void buildMultiTraceQueryInput(Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput,
			RequestMetricManager rmm, TraceTypes traceToQuery) {
		// Passing -1 for both bounds turns off time trimming.
		buildMultiTraceQueryInput(fullTraceInput, rmm, -1, -1, traceToQuery);
	}

	/**
	 * Add the traces for the given request manager to the given collector. The request manager has
	 * a data range that may or may not overlap with the specified start and end time. If the start
	 * or end are -1, no filtering of the data is performed. If the rm has no events inside the
	 * range, then no events are added.
	 */
	private static void buildMultiTraceQueryInput(Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput,
			RequestMetricManager rmm, long startTime, long endTime,
			TraceTypes traceToQuery) {

		// Both branches may run; then full and AutoTrace ids land in the same collector map and
		// are unioned per spool.
		if (TraceTypes.hasFullTrace(traceToQuery)) {
			Map<UUID, EventIdHolder> fullSessionEventIds = rmm.getFullTraceSessionEventIdHolder();
			buildMultiTraceQueryInput(fullTraceInput, rmm.getOwner(), fullSessionEventIds, rmm.getProtocol(),
					startTime, endTime);
		}

		if (TraceTypes.hasAutoTrace(traceToQuery)) {
			Map<UUID, EventIdHolder> autoTraceEventIds = rmm.getAutoTraceSessionEventIdHolder();
			buildMultiTraceQueryInput(fullTraceInput, rmm.getOwner(), autoTraceEventIds, rmm.getProtocol(),
					startTime, endTime);
		}
	}

	private static final long EXTRA_PERIODS = 2;
	/**
	 * Milliseconds added on each side of the window. Example: start 100000 and end 160000 keep ids
	 * whose time lies in [70000, 190000], bounds inclusive.
	 */
	private static final long TRACE_QUERY_TIME_BUFFER = 30000L; // adds 30 seconds
														// before
														// and after query

	/**
	 * Add the traces for the given request manager to the given collector. The request manager has
	 * a data range that may or may not overlap with the specified start and end time. If the start
	 * or end are -1, no filtering of the data is performed. If the rm has no events inside the
	 * range, then no events are added.
	 */
	private static void buildMultiTraceQueryInput(
			Map<Map<String, String>, Map<UUID, TLongArrayList>> fullTraceInput, MetricSource source,
			Map<UUID, EventIdHolder> fullSessionEventIds, Protocol protocol, long startTime, long endTime) {
		// Returning early means a source without event ids adds no host key to the collector.
		if (fullSessionEventIds.isEmpty()) {
			return;
		}
		// adjust times to better wrap the desired range
		long startTime2 = -1;
		long endTime2 = -1;
		// Trimming below runs only when both bounds are set; a single -1 bound disables filtering
		// altogether.
		if (startTime != -1) {
			startTime2 = startTime - TRACE_QUERY_TIME_BUFFER;
		}
		if (endTime != -1) {
			endTime2 = endTime + TRACE_QUERY_TIME_BUFFER;
		}
		// The host key is derived from the metric source and protocol, so managers sharing a
		// source and protocol merge into one entry.
		Map<String, String> machineName = TraceViewerUtils.getMetricSourceNameSet(source, protocol);
		Map<UUID, TLongArrayList> map = fullTraceInput.get(machineName);
		if (map == null) {
			map = new HashMap<UUID, TLongArrayList>();
			fullTraceInput.put(machineName, map);
		}

		for (Map.Entry<UUID, EventIdHolder> entry : fullSessionEventIds.entrySet()) {
			TLongArrayList list = map.get(entry.getKey());
			EventIdHolder holder = entry.getValue();
			TLongArrayList eventIds = holder.getEventIdsAsList();
			// First ids for this spool under this host: they are stored trimmed when there is a
			// window and as returned by the holder when there is not.
			if (list == null) {
				if (startTime2 != -1 && endTime2 != -1) {
					TLongHashSet trimmedEvents = new TLongHashSet();
					// An id with no known time is dropped, along with any id outside the widened
					// window.
					for (Long id : eventIds.toArray()) {
						Long time = holder.getTimeForId(id);
						if (time != null && time >= startTime2 && time <= endTime2) {
							trimmedEvents.add(id);
						}
					}
					// TODO: optimize if trimmed set is empty
					map.put(entry.getKey(), new TLongArrayList(trimmedEvents.toArray()));
				} else {
					map.put(entry.getKey(), eventIds);
				}
			} else {
				// The spool already has ids from an earlier manager: new ids are unioned into them
				// through a hash set, which removes duplicates but does not keep their order.
				if (startTime2 != -1 && endTime2 != -1) {
					TLongHashSet trimmedEvents = new TLongHashSet(list.toArray());
					for (Long id : eventIds.toArray()) {
						Long time = holder.getTimeForId(id);
						if (time != null && time >= startTime2 && time <= endTime2) {
							trimmedEvents.add(id);
						}
					}
					// TODO: optimize if trimmed set is empty
					map.put(entry.getKey(), new TLongArrayList(trimmedEvents.toArray()));
				} else {
					TLongHashSet trimmedEvents = new TLongHashSet(list.toArray());
					trimmedEvents.addAll(eventIds.toArray());
					map.put(entry.getKey(), new TLongArrayList(trimmedEvents.toArray()));
				}
			}
		}
	}

	public static Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> query(DataAvailabilityHelper dataAvailabilityHelper,
			Map<Map<String, String>, Map<UUID, TLongArrayList>> traceEvents, TLongHashSet requestIds) {
		MultiTraceQuery mtq = new MultiTraceQuery(dataAvailabilityHelper, traceEvents, requestIds);
		return mtq.query();
	}

	/**
	 * Accumulates results across every per-spool read; it is never reset, and each reader writes
	 * into the inner map for its host.
	 */
	private Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> answer = new HashMap<Map<String, String>, Map<String, ArrayList<IEventNode>>>();
	private final DataAvailabilityHelper dataAvailabilityHelper;
	private Map<Map<String, String>, Map<UUID, TLongArrayList>> traceEvents;
	private final TLongHashSet requestIds;

	public MultiTraceQuery(DataAvailabilityHelper dataAvailabilityHelper,
			Map<Map<String, String>, Map<UUID, TLongArrayList>> traceEvents, TLongHashSet requestIds) {
		this.dataAvailabilityHelper = dataAvailabilityHelper;
		this.traceEvents = traceEvents;
		this.requestIds = requestIds;
	}

	/**
	 * Gathers every spool UUID across all hosts, then for each spool visits each host that has ids
	 * in it.
	 */
	public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> query() {
		Set<UUID> allSpools = new HashSet<UUID>();
		for (Map<UUID, TLongArrayList> spoolInfo : traceEvents.values()) {
			allSpools.addAll(spoolInfo.keySet());
		}
		for (UUID spool : allSpools) {
			for (Map<String, String> host : traceEvents.keySet()) {
				TLongArrayList events = traceEvents.get(host).get(spool);
				if (events != null) {
					query(host, events, spool);
					// The cap is checked only after a whole spool read, so the result can exceed
					// the limit by up to one read's worth of nodes.
					if (size() >= SpoolTraceReader.DefaultMaxNumTraceResults) {
						return answer;
					}
				}
			}
		}
		return answer;
	}

	private void query(Map<String, String> host, TLongArrayList longArrayList, UUID spool) {
		// Creates the host's inner map before reading so the reader has a target to fill.
		if (answer.get(host) == null) {
			answer.put(host, new HashMap<String, ArrayList<IEventNode>>());
		}
		SpoolTraceReader reader = null;
		try {
			reader = new SpoolTraceReader(dataAvailabilityHelper.getTraceInputStream(spool));
			// The id list becomes a hash set for the reader's lookups; requestIds is passed along
			// with the ids.
			reader.dump(new TLongHashSet(longArrayList.toArray()), answer.get(host), null, requestIds);
		} catch (IOException e) {
			// A failed spool is logged and skipped, and the remaining spools are still read;
			// finally closes the reader either way.
			Globals.Log.warn("Can't read trace data from " + spool + ": " + e, e);
		} finally {
			Closer.close(reader);
		}
	}

	private int size() {
		return size(answer);
	}

	/**
	 * Counts only the nodes held directly in each list, not their kids. Example: two hosts, each
	 * with one event class of three nodes, gives 6.
	 */
	public static int size(Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> result) {
		int total = 0;
		for (Map<String, ArrayList<IEventNode>> eachMap : result.values()) {
			for (ArrayList<IEventNode> eachMachine : eachMap.values()) {
				total += eachMachine.size();
			}
		}
		return total;
	}
}
