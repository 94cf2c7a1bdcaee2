/*
 * Builds a tree of trace entries that mirrors an event tree. The constructor wraps one IEventNode
 * and recursively creates a child entry for each of its kid events, passing down the same model
 * element, metric source map, mode, match type, graph, depth and root. Each entry works out its
 * client machine name once, from the metric source map or from the event's client IPv4 address
 * looked up in the graph. Breadth-first-search matches are added from outside into a set. Equality
 * and hashing use the capped flag, client machine name, event, map, pattern and protocol, but not
 * the model element, match type, certainty, depth or matches.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.NumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Trace viewer entry generated for a TraceViewerTable.
 */
public class TraceViewerEntry {

    private final List<TraceViewerEntry> children = new ArrayList<TraceViewerEntry>();
    /**
     * A HashSet, so it relies on equals and hashCode below: two different entries with equal
     * events, patterns, protocols and maps are stored only once.
     */
    private final Set<TraceViewerEntry> bfsMatches = new HashSet<TraceViewerEntry>();

    private final Map<String,String> metricSourceNameMap;

    /**
     * The entry whose constructor created this one during the recursion, or whatever parent the
     * caller passed for the top entry.
     */
    private final TraceViewerEntry pvnParent;
    /**
     * The same reference is passed unchanged to every descendant.
     */
    private final TraceViewerEntry rootEntry;

    private final CmtvWalker.MatchType matchType;
    private final IEventNode event;
    private final String pattern;
    private final String protocol;
    private final String clientMachineName;

    private ModelElement me;
    private boolean capped;
    /**
     * The constructor always replaces this default with the mode argument.
     */
    private boolean certain = true;
    
    /**
     * Children receive the parent's depth unchanged rather than one more.
     */
    private int depth;

    public TraceViewerEntry(ModelElement me, Map<String,String> metricSourceNameMap, String pattern, String protocol, IEventNode event,
                            TraceViewerEntry parent, boolean mode, CmtvWalker.MatchType matchType, ModelGraph metricGraph, int depth,
                            TraceViewerEntry rootEntry) {
        this.matchType = matchType;
        this.me = me;
        this.metricSourceNameMap = metricSourceNameMap;
        this.depth = depth;
        this.rootEntry = rootEntry;

        // A null event fails at once, with the pattern in the message to identify the entry.
        if (event == null) {
            throw new NullPointerException("null event for " + pattern);
        }

        this.pattern = pattern;

        // The flag is set only when the event's optional "Capped" data is true; otherwise it stays
        // false.
        if (event.getOptionalBooleanData("Capped")) {
            capped = true;
        }

        certain = mode;
        pvnParent = parent;
        this.event = event;

        if (event.getNumKids() > 0) {
            for (IEventNode child : event.getKids()) {
                // Child protocols are renamed: "URLs" becomes "HTTP", "http.pages" becomes "http",
                // and any other value passes through unchanged.
                final String childProtocol = protocol.equals("URLs") ? "HTTP" : protocol.equals("http.pages") ? "http" : protocol; // pretty darn ugly...

                // Each child takes its pattern from its own event's "RequestPattern" data, and its
                // whole subtree is built before the next child is started.
                children.add(new TraceViewerEntry(me, metricSourceNameMap, child.getStringData("RequestPattern"),
                                                  childProtocol, child, this, mode, matchType, metricGraph, depth, rootEntry));
            }
        }

        // Set after the children are built; the children use the protocol parameter and do not
        // read this field. The client machine name needs the event and map fields, which are
        // assigned above.
        this.protocol = protocol;
        clientMachineName = getClientMachineName(metricGraph);
    }

    /**
     * Resolution order: the map's "Client Machine" value; otherwise, if the event has ClientIPv4
     * and a graph is given, the map's "Server Machine" value for a loopback address, the name of
     * the graph machine with that address, or the address as a string; otherwise null.
     */
    private String getClientMachineName(ModelGraph metricGraph) {
        if (metricSourceNameMap != null && metricSourceNameMap.containsKey("Client Machine")) {  // we have something nicer in our map
            return metricSourceNameMap.get("Client Machine");
        }

        if (event.containsKey("ClientIPv4") && metricGraph != null) {

            final int ip = event.getIntData("ClientIPv4");

            if (IPv4.get(ip).isLoopback()) {
                final String serverMachineName = metricSourceNameMap != null ? metricSourceNameMap.get("Server Machine") : null;
                
                return serverMachineName;
            }

            final Machine clientMachine = metricGraph.getMachineByIPv4(ip);

            if (clientMachine == null) {
                return DataUtils.IPv4ToString(ip);
            } else {
                return clientMachine.getName();
            }

        } else
            return null;
    }

    public ModelElement getModelElement() {
        return me;
    }

    /**
     * The new model element is applied to this entry and, recursively, to every entry below it.
     */
    public void setModelElement(ModelElement me) {

        this.me = me;

        for (TraceViewerEntry child : children) {
            child.setModelElement(me);
        }
    }

    public Map<String,String> getMetricSourceNameMap() {
        return metricSourceNameMap;
    }

    public IEventNode getEvent() {
        return event;
    }

    public List<TraceViewerEntry> getChildren() {
        return children;
    }

    public void setCapped(boolean capped) {
        this.capped = capped;
    }

    public boolean isCapped() {
        return capped;
    }

    public TraceViewerEntry getPvnParent() {
        return pvnParent;
    }

    public String getPattern() {
        return pattern;
    }

    public String getClientMachineName() {
        return clientMachineName;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraceViewerEntry)) {
            return false;
        }

        TraceViewerEntry rhs = (TraceViewerEntry) o;

        return capped == rhs.capped
                && ObjectUtils.equals(clientMachineName, rhs.clientMachineName)
                && event.equals(rhs.event)
                && metricSourceNameMap.equals(rhs.metricSourceNameMap)
                && pattern.equals(rhs.pattern)
                && protocol.equals(rhs.protocol);
    }

    /**
     * Combines with XOR the same fields that equals compares, so entries that are equal have the
     * same hash.
     */
    public int hashCode() {
        return NumberUtils.booleanHashCode(capped)
                ^ ObjectUtils.hashCode(clientMachineName)
                ^ event.hashCode()
                ^ metricSourceNameMap.hashCode()
                ^ pattern.hashCode()
                ^ protocol.hashCode();
    }

    public void setCertain(boolean certain) {
        this.certain = certain;
    }

    public boolean isCertain() {
        return certain;
    }

    public String getProtocol() {
        return protocol;
    }

    public CmtvWalker.MatchType getMatchType() {
        return matchType;
    }

    /**
     * Line breaks and tabs are removed from the map's text so the result stays on one line.
     */
    public String toString() {
        return "protocol: " + protocol + 
            " pattern: " + pattern + 
            " clientMachine: " + clientMachineName +
            " matchType: " + matchType.toString() +
            " bfsMatchCount: " + getBfsCount() +
            " event: " + event.toSingleLineStringWithKids() +
            " ms: " + metricSourceNameMap.toString().replace("\n", "").replace("\r", "").replace("\t", "");
    }

    public int getDepth() {
        return depth;
    }

    /**
     * An entry equal to one already in the set is not added again, so getBfsCount counts distinct
     * entries.
     */
    public void addBfsMatch(TraceViewerEntry match) {
        bfsMatches.add(match);
    }

    public int getBfsCount() {
        return bfsMatches.size();
    }

    public Set<TraceViewerEntry> getBfsMatches() {
        return bfsMatches;
    }

    public TraceViewerEntry getRootEntry() { 
        return rootEntry;
    }

    /**
     * Whether the entry is "Sent" or "Served" comes from TraceViewerUtils.isSentEvent on the
     * metric source map, and the start time comes from the event's "Timestamp" data.
     */
    public String toShortString() {
        return "pattern: " + pattern +
            ", protocol: " + protocol +
            (TraceViewerUtils.isSentEvent(metricSourceNameMap) ? " Sent" : " Served") +
            ", serverMachine: " + metricSourceNameMap.get("Server Machine") +
            ", matchType: " + matchType.toString() +
            ", startTime: " + new Date(event.getDateData("Timestamp")).toString();
    }
}
