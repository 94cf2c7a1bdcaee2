/*
 * Tracks, for one protocol and endpoint, which request IDs arrived as inputs and what each one led
 * to. Per request ID it keeps nested child InputCausality objects and arrays of OutputCausality
 * records, forming a tree that most methods walk recursively. The tree is built through
 * getOrCreateInputCausality, getOrCreateOutputCausality, markInputHasPotentialOutput and
 * markNoOutputCausality, each of which creates its map on first use. gc prunes entries older than
 * a cutoff and recurses into the surviving children. stasis freezes every output record, and the
 * query, stats and dump methods only read the tree.
 */
package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.function.TObjectFunction;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongIntProcedure;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class InputCausality implements BlueSerializable, OutputCausable {
    public static final long serialVersionUID = -4920821525713894162L;
    private final Protocol protocol;
    private final IpPort ipPort;
    /**
     * Time of the latest data for this endpoint; getOrCreateInputCausality refreshes it on reuse,
     * and the parent's gc drops this object once it is below the cutoff.
     */
    private long lastData;
    /**
     * Shared zero-length arrays: markInputHasPotentialOutput stores the output one as a
     * placeholder, and gc returns the input one when no child survives, so these exact instances
     * can sit inside the maps.
     */
    public static final OutputCausality[] EmptyOutputCausalityArray = {};
    public static final InputCausality[] EmptyInputCausalityArray = {};
    /**
     * Request ID to its child inputs; only getOrCreateInputCausality adds to it, and that method
     * keeps at most one child per protocol and ipPort pair under each ID. Null until first use,
     * like the other maps, so every reader checks for null.
     */
    private TLongObjectHashMap<InputCausality[]> request2inputs;
    /**
     * Request ID to its outputs; an entry may hold an empty array, marking a request that could
     * produce output but has none recorded yet.
     */
    private TLongObjectHashMap<OutputCausality[]> request2outputs;
    // request IDs that were seen without any output, with the time they were
    // last seen (in 15 s units). Output entries for these survive gc even when empty.
    private TLongIntHashMap request2lastNoOutputTime;

    public InputCausality(Protocol p,IpPort f,long lastData){
        this.protocol=p;
        this.ipPort=f;
        this.lastData=lastData;
    }

    public void setLastDataTime(long t){
        this.lastData=t;
    }
    public long getLastDataTime(){
        return this.lastData;
    }

    /**
     * Counts this object and its no-output markers, then recurses through every child input and
     * every output record, so the totals cover the whole subtree.
     */
    public void markStats(CausalityStats stats){
        stats.numICObjects++;
        if (request2lastNoOutputTime!=null)
            stats.numNoOutputLongs+=request2lastNoOutputTime.size();
        if (request2inputs!=null)
            request2inputs.forEachValue(new TObjectProcedure<InputCausality[]>() {
                @Override
                public boolean execute(InputCausality[] object) {
                    for(int i=0;i<object.length;i++)
                        object[i].markStats(stats);
                    return true;
                }
            });
        if (request2outputs!=null)
            request2outputs.forEachValue(new TObjectProcedure<OutputCausality[]>() {
                @Override
                public boolean execute(OutputCausality[] object) {
                    for(int i=0;i<object.length;i++)
                        object[i].markStats(stats);
                    return true;
                }
            });
    }

    public void markNoOutputCausality(long requestID,long timestamp){
        if (request2lastNoOutputTime==null)
            request2lastNoOutputTime=new TLongIntHashMap(1);
        // Stores the time as a whole number of Fader periods, truncated by integer division and
        // narrowed to int; a repeat call for the same ID overwrites the earlier value.
        request2lastNoOutputTime.put(requestID,(int)(timestamp/Fader.PeriodInMillis));
    }

    public IpPort getIpPort(){
        return this.ipPort;
    }
    public Protocol getProtocol(){
        return this.protocol;
    }

    /**
     * Collects the child inputs of all request IDs into one de-duplicated set, one level deep
     * only; getAllOutputs reaches deeper by calling itself on each child.
     */
    public Set<InputCausality> getRecursiveInputs(){
        if (request2inputs==null)
            return BlueCollections.EMPTY_SET;

        final HashSet<InputCausality> answer=new HashSet<>();
        request2inputs.forEachValue(new TObjectProcedure<InputCausality[]>() {
            @Override
            public boolean execute(InputCausality[] object) {
                for(int i=0;i<object.length;i++)
                    answer.add(object[i]);
                return true;
            }
        });
        return answer;
    }


    /**
     * For a single request ID: an unknown ID gives a new empty set, while the shared empty set is
     * returned only when no inputs were ever recorded.
     */
    public Set<InputCausality> getRecursiveInputs(long requestID){
        if (request2inputs==null)
            return BlueCollections.EMPTY_SET;
        InputCausality[] causalities=request2inputs.get(requestID);
        HashSet<InputCausality> s=new HashSet<>(1);
        if (causalities!=null)
        for(int i=0;i<causalities.length;i++)
            s.add(causalities[i]);
        return s;
    }

    /**
     * Gathers this node's outputs for every request ID, then adds everything each child input
     * returns from its own getAllOutputs, so the result spans the whole subtree.
     */
    public Set<OutputCausality> getAllOutputs(){
        final HashSet<OutputCausality> answer=new HashSet<OutputCausality>(1);
        if (request2outputs!=null){
            request2outputs.forEachValue(new TObjectProcedure<OutputCausality[]>() {
                @Override
                public boolean execute(OutputCausality[] object) {
                    if (object!=null)
                    for(int i=0;i<object.length;i++)
                        answer.add(object[i]);
                    return true;
                }
            });

        }
        for(InputCausality ic:getRecursiveInputs())
            answer.addAll(ic.getAllOutputs());
        return answer;
    }

    /**
     * Returns null, not an empty set, when there is no outputs map or the ID was never registered;
     * an ID registered only by markInputHasPotentialOutput yields an empty set, so the two cases
     * can be told apart.
     */
    public Set<OutputCausality> getDirectOutputs(long requestID){
        if (this.request2outputs==null)
            return null;
        OutputCausality[] entries=request2outputs.get(requestID);
        if (entries==null)
            return null;
        HashSet<OutputCausality> answer=new HashSet<>(entries.length);
        for(int i=0;i<entries.length;i++)
            answer.add(entries[i]);
        return answer;
    }

    /**
     * Finds the child under requestID with the same protocol and ipPort (ipPort compared with the
     * null-tolerant ObjectUtils.equals) and refreshes its time, or creates one.
     */
    public InputCausality getOrCreateInputCausality(long requestID,Protocol protocol,IpPort ipPort,long timestamp){
        if (request2inputs==null)
            request2inputs=new TLongObjectHashMap<>(1);
        InputCausality[] existing=request2inputs.get(requestID);
        if (existing==null){
            InputCausality ic=new InputCausality(protocol,ipPort,timestamp);
            request2inputs.put(requestID,new InputCausality[]{ic});
            return ic;
        } else {
            for(int i=0;i<existing.length;i++){
                if (existing[i].protocol.equals(protocol) &&
                        ObjectUtils.equals(existing[i].ipPort,ipPort)) {
                    existing[i].setLastDataTime(timestamp);
                    return existing[i];
                }

            }
            // if we are here: couldn't find one that fits. Create new one
            InputCausality ic=new InputCausality(protocol,ipPort,timestamp);
            // Arrays are never resized in place: appending copies into an array one longer and
            // puts it back, e.g. two children become a new array of three with the new child last.
            InputCausality[] newArray= Arrays.copyOf(existing,existing.length+1);
            newArray[newArray.length-1]=ic;
            request2inputs.put(requestID,newArray);
            return ic;
        }
    }

    /**
     * Registers requestID with an empty placeholder only when the ID is absent, so existing
     * outputs are never overwritten; OutputCausality.getOrCreateOutputCausality later replaces the
     * placeholder with the first real output.
     */
    public void markInputHasPotentialOutput(long requestID){
        if (request2outputs==null)
            request2outputs=new TLongObjectHashMap<>();
        if (!request2outputs.containsKey(requestID))
            request2outputs.put(requestID,EmptyOutputCausalityArray);
    }

    @Override
    public OutputCausality getOrCreateOutputCausality(long requestID,Protocol protocol,CompositeLink link,long timestamp){
        if (request2outputs==null)
            request2outputs=new TLongObjectHashMap<>();
        return OutputCausality.getOrCreateOutputCausality(request2outputs,requestID,protocol,link,timestamp);
    }


    /**
     * Prints a debug tree to standard output, resolving each request ID to a pattern through the
     * model graph and indenting each level four spaces deeper.
     */
    public void dumpData(final ModelGraph g, final String prefix){
        System.out.println(prefix+"CAUSALITY for "+ protocol +" "+ ipPort);
        System.out.println(prefix+"IN:");
        if (request2inputs!=null)
        request2inputs.forEachEntry(new TLongObjectProcedure<InputCausality[]>() {
            @Override
            public boolean execute(long requestID, InputCausality[] causalities) {
                System.out.println(prefix+"  "+requestID+" "+g.getRequestPattern(requestID));
                if (causalities!=null)
                for(InputCausality ic:causalities)
                    ic.dumpData(g,prefix+"    ");
                return true;
            }
        });
        System.out.println(prefix+"OUT:");
        if (request2outputs!=null) {
            OutputCausality.dumpData(g,prefix+"    ",request2outputs);
        }
    }

    /**
     * Adds every output whose link is the very same object as cl (reference comparison, not
     * equals), first at this level and then recursively through all child inputs.
     */
    public void addAllOutputCausalitiesFor(final Collection<OutputCausality> answer,final CompositeLink cl){
        if (request2outputs!=null){
            request2outputs.forEachValue(new TObjectProcedure<OutputCausality[]>() {
                @Override
                public boolean execute(OutputCausality[] objects) {
                    for(OutputCausality o:objects)
                        if (o.getLink()==cl)
                            answer.add(o);
                    return true;
                }
            });
        }
        if (request2inputs!=null){
            request2inputs.forEachValue(new TObjectProcedure<InputCausality[]>() {
                @Override
                public boolean execute(InputCausality[] objects) {
                    for(InputCausality ic:objects)
                        ic.addAllOutputCausalitiesFor(answer,cl);
                    return true;
                }
            });
        }
    }

    /**
     * Prunes the subtree against a cutoff time. The no-output markers are pruned first, because
     * the last step keeps empty output entries only for IDs still present in that marker map.
     */
    public void gc(final long time){
        if (request2lastNoOutputTime!=null){
            request2lastNoOutputTime.retainEntries(new TLongIntProcedure() {
                @Override
                public boolean execute(long requestID, int lastSeen) {
                    // The stored period count is scaled back to milliseconds and compared with
                    // Fader.toFadeTick of the cutoff, not with the raw cutoff.
                    return ((long)lastSeen)*Fader.PeriodInMillis>= Fader.toFadeTick(time);
                }
            });
        }
        if (request2inputs!=null){
            request2inputs.transformValues(new TObjectFunction<InputCausality[], InputCausality[]>() {
                @Override
                public InputCausality[] execute(InputCausality[] value) {
                    // Children whose last data is at or after the cutoff survive and are pruned
                    // recursively; older children are dropped without being visited. Example:
                    // times 5, 10, 20 with cutoff 10 give active 2 and a new array holding the
                    // children at 10 and 20.
                    int active=0;
                    for(InputCausality ic:value)
                        if (ic.lastData>=time){
                            active++;
                            ic.gc(time);
                        }
                    // The original array is returned when nothing was dropped, avoiding an
                    // allocation; the shared empty array lets the following retainEntries delete
                    // the key.
                    if (active==value.length)
                        return value;
                    if (active==0)
                        return EmptyInputCausalityArray;

                    InputCausality[] activePortion=new InputCausality[active];
                    int i=0;
                    for(InputCausality ic:value)
                        if (ic.lastData>=time){
                            activePortion[i]=ic;
                            ++i;
                        }
                    return activePortion;
                }
            });
            request2inputs.retainEntries(new TLongObjectProcedure<InputCausality[]>() {
                @Override
                public boolean execute(long a, InputCausality[] b) {
                    return b.length>0;
                }
            });
        }
        if (request2outputs!=null){
            // The output pruning never removes keys itself, so empty arrays, including
            // placeholders, are removed here unless the ID still has a no-output marker.
            OutputCausality.gcOutputCausalities(request2outputs,time);
            request2outputs.retainEntries(new TLongObjectProcedure<OutputCausality[]>() {
                @Override
                public boolean execute(long a, OutputCausality[] b) {
                    return b.length>0||
                            (request2lastNoOutputTime!=null && request2lastNoOutputTime.containsKey(a));
                }
            });
        }

    }

    /**
     * Freezes the subtree: child inputs recurse, and each output slot is overwritten in place with
     * its stasis form, which for an already frozen record is the same object.
     */
    public void stasis(){
        if (request2inputs!=null){
            request2inputs.forEachValue(new TObjectProcedure<InputCausality[]>() {
                @Override
                public boolean execute(InputCausality[] object) {
                    for(InputCausality in:object)
                        in.stasis();
                    return true;
                }
            });
        }
        if (request2outputs!=null){
            request2outputs.transformValues(new TObjectFunction<OutputCausality[], OutputCausality[]>() {
                @Override
                public OutputCausality[] execute(OutputCausality[] value) {
                    for(int i=0;i<value.length;i++)
                        value[i]=value[i].stasis();
                    return value;
                }
            });
        }
    }

    /**
     * Adds the no-output marker IDs, the input map keys, all IDs reported by child inputs, and
     * every request ID stored inside the output records.
     */
    public void addAllUsedRequestIds(final TLongHashSet allUsedRequestIds) {
        if (request2lastNoOutputTime!=null)
            allUsedRequestIds.addAll(request2lastNoOutputTime.keySet());
        if (request2inputs!=null) {
            allUsedRequestIds.addAll(request2inputs.keySet());
            request2inputs.forEachValue(new TObjectProcedure<InputCausality[]>() {
                @Override
                public boolean execute(InputCausality[] objects) {
                    for(InputCausality tc:objects)
                        tc.addAllUsedRequestIds(allUsedRequestIds);
                    return true;
                }
            });
        }
        if (request2outputs!=null) {
            request2outputs.forEachValue(new TObjectProcedure<OutputCausality[]>() {
                @Override
                public boolean execute(OutputCausality[] objects) {
                    for(OutputCausality oc:objects)
                        allUsedRequestIds.addAll(oc.getAllRequestIDs());
                    return true;
                }
            });
        }
    }

}
