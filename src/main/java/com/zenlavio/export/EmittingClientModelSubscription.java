/*
 * Fetches a model update over RMI and decodes it into event bundles. It then applies each bundle
 * on the Swing side inside one model-filter batch, letting the ModelExporter consider an export
 * before each bundle changes the model. Each phase is timed and logged.
 */
package com.zenlavio.export;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.ui.console.ClientModelSubscription;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.ModelSubscriptionUpdate;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.Globals;

import java.util.List;

public class EmittingClientModelSubscription extends ClientModelSubscription {
	private final ModelExporter modelExporter;

	/**
	 * Passing the exporter's model graph to the parent means the updates land in the graph the
	 * exporter reads.
	 */
	public EmittingClientModelSubscription(RModelSubscription sub, ModelExporter modelExporter) {
		super(sub, modelExporter.getModelGraph());
		this.modelExporter = modelExporter;
		
		// Drop the alert handlers
		sourceListener.removeAlertHandlers();
	}

	@Override
    public ModelSubscriptionUpdate fetchAndApplyUpdates() throws Exception {
		// The timestamps give rmi as x1-x0, decode as x2-x1 and swing as x4-x3.
		final long x0 = System.currentTimeMillis();
		
		//
		// First get the update from RMI
		//
		ModelSubscriptionUpdate update = subscription.getUpdate();
		
		final long x1 = System.currentTimeMillis();
		
		//
		// Now decode the compressed bytes into the bundles
		//
		final List<IEventBundle> bundles = decodeEventBundles(update);
		
		final long x2 = System.currentTimeMillis();

		//
		// Now apply the bundles
		//
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
        		final long x3 = System.currentTimeMillis();
        		
        		// Batch the model updates
        		modelGraph.getModelFilter().startBatch();
        		try {
        			for(IEventBundle bundle: bundles) {
        				final long currentServerTimeMillis = bundle.getLocalEventTime();

        				// Let the exporter consider exporting before the model is updated
        				modelExporter.considerExport(currentServerTimeMillis);
        				
        				// Fade work for this tick
        				doFadeTickWork(currentServerTimeMillis);

        				// Apply the bundle to the model
        				sourceListener.eventsHappened(bundle);

        				++numBundlesReceived;
        				numEventsReceived += bundle.getNumEvents();
        			}
        		} finally {
        			// End the batch
        			modelGraph.getModelFilter().endBatch();
        		}
        		// The server time is set from the last bundle only; an empty update leaves it as
        		// it was.
        		if (!bundles.isEmpty()) {
        			long lastEventTimeMillis = bundles.get(bundles.size()-1).getLocalEventTime();
        			getServerClockLiveTime().setLastServerTime(lastEventTimeMillis);
        		}
        		
        		final long x4 = System.currentTimeMillis();
        		final long decodeTime = x2 - x1;
        		final long sockTime = x1 - x0;
        		final long swingTime = x4 - x3;
        		
        		Globals.Log.info("Model subscription: b=" + bundles.size() +
        				" kb=" + update.getCompressedSizeInKB()+
        				" apps=" + update.getNumApps() +
        				" decode=" + decodeTime + " rmi=" + sockTime +
        				" swing=" + swingTime);
        	}
        });
        
		return update;
    }
	
}
