/*
 * Runs the periodic fade tick for a model graph. It snaps the time to a 15-second boundary, ticks
 * machine and host-system metrics to it, runs fade work and then ticks the graph, all inside one
 * model-filter batch.
 */
package com.zenlavio.factfinder.model;

public class Fader {
	
	public final static long PeriodInMillis = 15000;

    private final ModelGraph graph;
    
    public  Fader(final ModelGraph graph){
        this.graph = graph;
    }
    
    public void doFadeTickWork(final long currTime){
        final long tickTime = toFadeTick(currTime);
        // endBatch sits in finally, so the batch is closed even if a tick throws.
        graph.getModelFilter().startBatch();
        try {
            for (final Machine machine : graph.getAllMachines()){
                machine.tickMetrics(tickTime);
            }
            for (final HostSystem hostSystem : graph.getHostSystemMap().values()){
                hostSystem.tickMetrics(tickTime);
            }
            // Fade work starts only after every machine and host-system metric has been moved to
            // the same tick.
            ModelElement.doFadeTickWorkForEach(graph.getAllMachines(), tickTime);
            ModelElement.doFadeTickWorkForEach(graph.getHostSystemMap().values(), tickTime);
            graph.tick(tickTime);
        } finally {
            graph.getModelFilter().endBatch();
        }
    }
    
    /**
     * Rounds down to a multiple of the period, so 47,300 ms becomes 45,000 ms.
     */
    public static long toFadeTick(long currTime){        
        return PeriodInMillis * (currTime / PeriodInMillis);
    }
}
