/*
 * Base for records of what a request caused on one link under one protocol, with a mutable
 * subclass and a frozen stasis subclass behind the same abstract methods. The static helpers work
 * on request-ID-to-array maps: one finds or appends a record by protocol and link, one prunes
 * records older than a cutoff, and one prints them. Because the link is transient, a deserialized
 * record needs setDeserializedLink before getLink or isWildcard is used.
 */
package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.io.BlueSerializable;

import gnu.trove.function.TObjectFunction;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;

public abstract class OutputCausality implements BlueSerializable {
    public static final long serialVersionUID = 7562870052144498069L;
    protected final Protocol protocol;
    protected transient CompositeLink link; // do not serialize the link. Special deserialization logic applies
    /**
     * Last time this record was used; getOrCreateOutputCausality refreshes it, and
     * gcOutputCausalities drops the record once it falls below the cutoff.
     */
    protected long lastData;
    /**
     * the timestamp of last time that something on
     * the respective link requested something else
     * from elsewhere. This marks a potential third
     * party involved.
     */
    protected long lastOtherActivity;

    public OutputCausality(Protocol p,CompositeLink link,long lastData){
        this.protocol=p;
        this.link=link;
        this.lastData=lastData;
    }

    public void setLastData(long lastData){
        this.lastData=lastData;
    }
    public long getLastData(){
        return this.lastData;
    }

    public void markStats(CausalityStats stats){
        stats.numOCObjects++;
        stats.numOCLongs+=this.getOutputsSize();
    }

    protected abstract int getOutputsSize();

    public abstract OutputCausality stasis();

    /**
     * the timestamp of last time that something on
     * the respective link requested something else
     * from elsewhere. This marks a potential third
     * party involved.
     */
    public void setOtherActivity(long otherTimestamp){
        this.lastOtherActivity=otherTimestamp;
    }

    public Protocol getProtocol(){
        return this.protocol;
    }

    public void setDeserializedLink(CompositeLink link){
        this.link=link;
    }
    public CompositeLink getLink(){
        return this.link;
    }

    /**
     * True when the latest third-party activity is later than the left edge of the model graph's
     * selected time window; e.g. activity at 500 and a window starting at 400 give true. link must
     * be set.
     */
    public boolean isWildcard(){
        return this.lastOtherActivity>this.link.getModelGraph().getTimeSelection().getLeftTime();
    }

    public abstract TLongSet getAllRequestIDs();

    public abstract void forEachDirectOutput(TLongProcedure procedure);

    public abstract void addDirectOutput(long requestID,long causeTime);
    public void dumpData(final ModelGraph g, final String prefix) {
        System.out.println(prefix+this.link+" "+this.protocol+" DIRECT:");
        this.forEachDirectOutput(new TLongProcedure() {
            @Override
            public boolean execute(long a) {
                System.out.println(prefix+"  "+a+" "+g.getRequestPattern(a));
                return true;
            }
        });
    }

    public abstract OutputCausality copyOfWithLink(CompositeLink link);

    public abstract void gc(long ignorebefore);

    /**
     * A null or empty array counts as absent and is replaced by a one-element array, which is how
     * placeholders get their first real output. Otherwise protocol and link are matched
     * null-tolerantly and the time refreshed, or a new mutable record is appended by copying into
     * a longer array.
     */
    public static OutputCausality getOrCreateOutputCausality(TLongObjectHashMap<OutputCausality[]> map,final long requestID,Protocol protocol,CompositeLink link,final long timestamp){
        OutputCausality[] existing=map.get(requestID);
        if (existing==null||existing.length==0){
            MutableOutputCausality oc=new MutableOutputCausality(protocol,link,timestamp);
            map.put(requestID,new OutputCausality[]{oc});
            return oc;
        } else {
            for(int i=0;i<existing.length;i++){
                if (ObjectUtils.equals(existing[i].protocol,protocol) &&
                        ObjectUtils.equals(existing[i].link,link)) {
                    existing[i].setLastData(timestamp);
                    return existing[i];
                }

            }
            // if we are here: couldn't find one that fits. Create new one
            MutableOutputCausality oc=new MutableOutputCausality(protocol,link,timestamp);
            OutputCausality[] newArray= Arrays.copyOf(existing,existing.length+1);
            newArray[newArray.length-1]=oc;
            map.put(requestID,newArray);
            return oc;
        }
    }

    /**
     * Drops records whose last data is before the cutoff and prunes the outputs of those that
     * stay. Returns the original array when all survive, or else a new and possibly empty array;
     * removing empty keys is left to the caller.
     */
    public static void gcOutputCausalities(TLongObjectHashMap<OutputCausality[]> map, final long ignoreBefore) {
        map.transformValues(new TObjectFunction<OutputCausality[], OutputCausality[]>() {
            @Override
            public OutputCausality[] execute(OutputCausality[] value) {
                int numKept=0;
                for(OutputCausality oc:value)
                    if (oc.getLastData()>=ignoreBefore){
                        numKept++;
                        oc.gc(ignoreBefore);
                    }

                if (numKept==value.length)
                    return value;

                OutputCausality[] kept=new OutputCausality[numKept];
                int i=0;
                for(OutputCausality oc:value)
                    if (oc.getLastData()>=ignoreBefore){
                        kept[i]=oc;
                        ++i;
                    }
                return kept;
            }
        });
    }

    /**
     * Prints each request ID with its pattern, then every record under it four spaces deeper.
     */
    public static void dumpData(final ModelGraph g, final String prefix, TLongObjectHashMap<OutputCausality[]> request2outputs) {
        request2outputs.forEachEntry(new TLongObjectProcedure<OutputCausality[]>() {
            @Override
            public boolean execute(long a, OutputCausality[] b) {
                System.out.println(prefix+"  "+a+" "+g.getRequestPattern(a));
                for(OutputCausality oc:b)
                    oc.dumpData(g,prefix+"    ");
                return true;
            }
        });
    }

}
