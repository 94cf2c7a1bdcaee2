/*
 * A growable output record that maps each caused request ID to the Fader period of its cause time.
 * It accepts new outputs, prunes them in gc, and turns into a frozen StasisOutputCausality through
 * stasis.
 */
package com.zenlavio.factfinder.model.tx;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.util.Protocol;

import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.procedure.TLongIntProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class MutableOutputCausality extends OutputCausality{
    public static final long serialVersionUID = -2059957041630272700L;
    /**
     * Request ID to cause time in whole Fader periods; it stays null until the first
     * addDirectOutput, and the size, iteration and ID methods treat null as empty.
     */
    private TLongIntHashMap outputs;

    public MutableOutputCausality(Protocol protocol,CompositeLink link,long lastData){
        super(protocol,link,lastData);
    }

    @Override
    protected int getOutputsSize() {
        return outputs==null?0:outputs.size();
    }


    @Override
    public void forEachDirectOutput(TLongProcedure procedure) {
        if (this.outputs!=null)
            this.outputs.forEachKey(procedure);
    }

    @Override
    public TLongSet getAllRequestIDs() {
        // With nothing added yet, a fresh empty set is returned rather than null, so callers can
        // iterate the result without a check.
        if (this.outputs==null)
            return new TLongHashSet(1);
        return this.outputs.keySet();
    }

    @Override
    public OutputCausality copyOfWithLink(CompositeLink link) {
        MutableOutputCausality oc=new MutableOutputCausality(this.getProtocol(),link,this.lastData);
        if (this.outputs != null) {
            // The copy gets its own map, so later additions to either object do not show up in the
            // other.
            oc.outputs = new TLongIntHashMap(this.outputs);
        }
        oc.setOtherActivity(this.lastOtherActivity);
        return oc;
    }

    @Override
    public void addDirectOutput(long requestID,long causeTime){
        if (this.outputs==null)
            this.outputs=new TLongIntHashMap(1);
        this.outputs.put(requestID,(int)(causeTime/Fader.PeriodInMillis));
    }

    @Override
    public void gc(final long ignorebefore) {
        if (outputs==null) return;
        outputs.retainEntries(new TLongIntProcedure() {
            @Override
            public boolean execute(long a, int b) {
                // Keeps an output only if its period count, scaled to milliseconds, is at or after
                // Fader.toFadeTick of the cutoff; the record itself remains even when its map
                // becomes empty.
                return ((long)b)*Fader.PeriodInMillis>= Fader.toFadeTick(ignorebefore);
            }
        });
    }

    @Override
    public OutputCausality stasis() {
        return new StasisOutputCausality(this.protocol,this.link,this.lastData,this.getAllRequestIDs());
    }
}
