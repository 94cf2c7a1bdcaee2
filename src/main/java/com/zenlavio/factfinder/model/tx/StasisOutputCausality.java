/*
 * A frozen output record holding a fixed set of request IDs: adding outputs throws, gc does
 * nothing, and stasis returns the same instance, so freezing twice changes nothing.
 */
package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.util.Protocol;

import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class StasisOutputCausality extends OutputCausality{
    public static final long serialVersionUID = -938675450050671983L;

    private final TLongHashSet outputs;

    public StasisOutputCausality(Protocol p, CompositeLink link, long lastData, TLongSet values) {
        super(p, link, lastData);
        // The values are copied into a new set, so later changes to the source, such as a mutable
        // record's key set, do not reach this record.
        this.outputs=new TLongHashSet(values);
    }

    @Override
    protected int getOutputsSize() {
        return this.outputs.size();
    }

    @Override
    public OutputCausality stasis() {
        return this;
    }

    @Override
    public TLongSet getAllRequestIDs() {
        return this.outputs;
    }

    @Override
    public void forEachDirectOutput(TLongProcedure procedure) {
        this.outputs.forEach(procedure);
    }

    @Override
    public void addDirectOutput(long requestID, long causeTime) {
        throw new UnsupportedOperationException("StasisOutputCausality.addDirectOutput");
    }

    @Override
    public OutputCausality copyOfWithLink(CompositeLink link){
        // The constructor copies the set, so the copy and the original do not share their outputs.
        StasisOutputCausality oc=new StasisOutputCausality(this.protocol,link,this.lastData,this.outputs);
        oc.setOtherActivity(this.lastOtherActivity);
        return oc;
    }

    @Override
    public void gc(long ignorebefore) {
        // can't do anything in this case, as model is frozen
    }
}
