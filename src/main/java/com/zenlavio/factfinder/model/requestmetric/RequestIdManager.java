/*
 * Maps numeric request ids to their pattern text and answers which ids match a request-pattern
 * policy. Results per policy are cached, and the cache is kept in step whenever a pattern is set,
 * an id is collected, or ids are pruned by retainAll. On live graphs, tick periodically drops ids
 * not reported through setRequestPattern, sawRequestId or sawRequestIds since the previous
 * collection; static graphs keep every id. serializeToEvents emits the whole map as one event
 * bundle.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Manages the  requestID->the human-readable "method" (like a URL or client call target name).
 */
public class RequestIdManager implements BlueSerializable {
    public static final long serialVersionUID = -6362821051350605393L;
    /**
     * Minimum gap between collections, in the same units as the now value passed to tick.
     */
    public static final long RequestIdGcThresholdTime = 7200000;

// State
    private final TLongObjectHashMap<String> id2pattern = new TLongObjectHashMap<String>();
    /**
     * Ids reported since the last collection; null on static graphs, which turns off both tracking
     * and collection.
     */
    private final TLongHashSet seenRequestIds;
    /**
     * Long.MIN_VALUE marks that tick has not run yet.
     */
    private long lastRequestIdGcTime = Long.MIN_VALUE;
    /**
     * Built lazily by findMatchingRequestIds; being transient, it is null after deserialization
     * and is rebuilt on demand. Weak keys let an entry go once its policy is no longer referenced
     * elsewhere, and lookups rely on the policy's equals and hashCode.
     */
    private transient WeakHashMap<RequestPatternMatchingPolicy,TLongHashSet> patternPolicyToIds;

// Construction
    public RequestIdManager(ModelGraph modelGraph) {
        seenRequestIds = modelGraph.isLive() ? new TLongHashSet() : null; // Only live graphs track which ids were seen.
    }

    public int getNumRequestIds() {
        return id2pattern.size();
    }

    public void tick(long now) {
        if (seenRequestIds == null) {
            return; // This is no-op for static ModelGraphs.
        }

        // Periodically drop ids that were not seen since the last collection.
        if (lastRequestIdGcTime == Long.MIN_VALUE) {
            lastRequestIdGcTime = now;
        } else if (lastRequestIdGcTime < (now - RequestIdGcThresholdTime)) {
            gcRequestIds();
            lastRequestIdGcTime = now;
        }
    }

    private void gcRequestIds() {
        int count = 0;
        for (TLongObjectIterator<String> iter = id2pattern.iterator(); iter.hasNext(); ) {
            iter.advance();
            long key = iter.key();
            // Ids not seen in this interval leave both the map and every cached result, so no
            // cached set names a dropped id.
            if (! seenRequestIds.contains(key)) {
                iter.remove();
                ++count;

                if (this.patternPolicyToIds != null) {
                    for(Map.Entry<RequestPatternMatchingPolicy,TLongHashSet> cacheElt : patternPolicyToIds.entrySet()) {
                        cacheElt.getValue().remove(key);
                    }
                }
            }
        }
        if (count != 0) {
            Globals.Log.info("RequestIdManager.gc removed " + count + " unused request strings");
        }
        // Clearing starts the next interval; an id must be reported again before the next
        // collection to survive it.
        seenRequestIds.clear();
    }

    public void stasis() {
        // Nothing to do.
    }
    
    public void setRequestPattern(long requestId, String pattern) {
        String oldPattern = id2pattern.get(requestId);
        // pattern must be non-null. An unchanged pattern leaves the map and cache alone; a changed
        // one is stored and every cached policy is re-evaluated, adding the id where it now
        // matches and removing it where it no longer does.
        if (pattern.equals(oldPattern) == false) {
            if (oldPattern != null) {
                Globals.Log.warn("RequestIdManager setRequestPattern for Id=" + requestId + " and Pattern=" + pattern
                                + " but had old Pattern=" + oldPattern);
            }
            
            id2pattern.put(requestId, pattern);
            
            if (this.patternPolicyToIds != null) {
                for (Map.Entry<RequestPatternMatchingPolicy, TLongHashSet> cacheElt : this.patternPolicyToIds.entrySet()) {
                    if (cacheElt.getKey().matches(pattern)) {
                        cacheElt.getValue().add(requestId);
                    } else {
                        cacheElt.getValue().remove(requestId);
                    }
                }
            }
        }
        
        // Marks the id as seen whether or not its pattern changed, which keeps it through the next
        // collection.
        sawRequestId(requestId);
    }
    
    public void sawRequestId(long requestId) {
        if (this.seenRequestIds == null) {
            return; // This is no-op for static ModelGraphs.
        }
        
        this.seenRequestIds.add(requestId);
    }
    
    public void sawRequestIds(TLongSet requestIds) {
        if (this.seenRequestIds == null) {
            return; // This is no-op for static ModelGraphs.
        }

        this.seenRequestIds.addAll(requestIds);
    }

// BlueSerializable methods    
    public void serializeToEvents(final UUID modelGraphUuid, long modelGraphTimestamp, ZenlaVioEventListener listener) {
        // The bundle is sized to the number of ids and gets one DefineRequestIdKey event per id.
        final EventBundle bundle = new EventBundle(modelGraphUuid, modelGraphTimestamp, id2pattern.size());
        id2pattern.forEachEntry(new TLongObjectProcedure<String>() {
            public boolean execute(long requestId, String requestPattern) {
                EventNode node = new EventNode();
                node.addStringData("Type", "DefineRequestIdKey");
                node.addLongData("RequestID", requestId);
                node.addStringData("RequestPattern", requestPattern);
                bundle.addEvent(node);
                // Returning true keeps the walk going over all entries.
                return true;
            }
        });
        // The listener is not called when the map is empty.
        if (! bundle.isEmpty()) {
            listener.eventsHappened(bundle);
        }
    }

// Other methods
    public String get(long requestId) {
        String pattern = id2pattern.get(requestId);
        // Never returns null: an unknown id 42 yields "(unknown request 42)".
        if (pattern == null) {
            return "(unknown request " + requestId + ")";
        } else {
            return pattern;
        }
    }
    
    public long[] getAllRequestIds() {
        return this.id2pattern.keys();
    }

    public TLongHashSet findMatchingRequestIds(ATxMetricFieldsFinder finder) {
        // A single-rule finder goes straight to its policy and may get null or an empty cached
        // set; otherwise the per-rule results are merged into a new set, and an empty merge
        // becomes null.
        if (finder instanceof ARequestMetricFieldsFinder) {
            return findMatchingRequestIds(((ARequestMetricFieldsFinder) finder).getRequestPatternPolicy());
        } else {
            TLongHashSet allMatchingIds = new TLongHashSet();
            for (ARequestMetricFieldsFinder oneFinder : finder.getFinders()) {
                TLongHashSet matchingIds = findMatchingRequestIds(oneFinder.getRequestPatternPolicy());
                if (matchingIds != null) {
                    allMatchingIds.addAll(matchingIds);
                }
            }
            return allMatchingIds.isEmpty() ? null : allMatchingIds;
        }
    }
    
    public TLongHashSet findMatchingRequestIds(RequestPatternMatchingPolicy policy) {
        long exactMatchRequestId = policy.getExactMatchRequestId();
        // An exact-id policy skips the cache and returns a new one-element set if the id is known,
        // else null.
        if (exactMatchRequestId != RequestPatternMatchingPolicy.InvalidRequestId) {
            String exactMatch = id2pattern.get(exactMatchRequestId);
            if (exactMatch == null) {
                return null;
            } else {
                return new TLongHashSet(new long[] {exactMatchRequestId});
            }
        }

        if (this.patternPolicyToIds == null) {
            this.patternPolicyToIds = new WeakHashMap<RequestPatternMatchingPolicy, TLongHashSet>();
        }
        
        TLongHashSet set;
        if (this.patternPolicyToIds.containsKey(policy)) {
            set = this.patternPolicyToIds.get(policy);
        } else {
            // On a miss, every known pattern is tested once and the result is cached. Later calls
            // return this same set object, which setRequestPattern, gcRequestIds and retainAll
            // modify in place, so a caller that changes it changes the cache.
            set = new TLongHashSet();
            final TLongHashSet matches = set;
            this.id2pattern.forEachEntry(new TLongObjectProcedure<String>() {
                @Override
                public boolean execute(long requestId, String pattern) {
                    if (policy.matches(pattern)) {
                        matches.add(requestId);
                    }
                    return true;
                }
            });
            this.patternPolicyToIds.put(policy, set);
        }
        
        return set;
    }
    
    public void retainAll(final TLongHashSet allUsedRequestIds) {
        // Keeps only ids in allUsedRequestIds; seenRequestIds is left untouched.
        this.id2pattern.retainEntries(new TLongObjectProcedure<String>() {
            @Override
            public boolean execute(long requestId, String pattern) {
                return allUsedRequestIds.contains(requestId);
            }
        });
        
        if (this.patternPolicyToIds != null) {
            for (TLongHashSet cachedIds : this.patternPolicyToIds.values()) {
                // Cached results are trimmed to the same set so they stay consistent with the map.
                cachedIds.retainAll(allUsedRequestIds);
            }
        }
        
        // Shrinks the map's storage after the removals.
        this.id2pattern.compact();
    }
}
