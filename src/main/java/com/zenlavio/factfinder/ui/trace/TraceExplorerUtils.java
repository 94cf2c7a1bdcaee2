/*
 * Opens a trace explorer tab for a root trace entry. The slow work runs inside a cancellable RMI
 * call that shows a loading message: finding the caller machine, computing the CMTV params and
 * filtering the events. Its success handler then builds the TraceExplorer, logs how long opening
 * took, adds the tab and notifies the optional callback.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.ObjectHolder;

/**
 * Util methods for Trace Explorers.
 */
public class TraceExplorerUtils
{
	/** Adds a new instance of the trace explorer to the frame. */
	public static void addTraceExplorerTab(
        final TraceViewerEntry rootEntry,
        final ModelGraph modelGraph,
        final BlueFrame frame,
        final FactFinderFrame factFinderFrame,
        final BlueEventListener<TraceExplorer> callback )
	{
		// Taken before the background work starts, so the logged time covers both the computation
		// and the explorer construction.
		final long startTime = System.currentTimeMillis();
		
		// To pass computed items from the background call to the swing dispatch thread.
		final ObjectHolder<TraceViewerUtils.CmtvParams> cmtvParamsHolder = new ObjectHolder<>();
		final ObjectHolder<TraceViewerUtils.TraceViewerEntries> traceViewerEntriesHolder = new ObjectHolder<>();
		
		CancellableRmiCall explorerOpener = new CancellableRmiCall( "Loading map and traces...", frame )
			{
				@Override public void call() throws Exception
				{
					// The caller machine is looked up by the root entry's Event Machine ID metric.
					Machine callerMachine = modelGraph.getMachineByID(
						rootEntry.getMetricSourceNameMap()
							.get( "Event Machine ID" ) );

					// Progress from the computation is reported through this call's progress
					// object.
					TraceViewerUtils.CmtvParams cmtvParams = TraceViewerUtils.computeCmtv( rootEntry,
						callerMachine, factFinderFrame, null, getProgress() );
					
					traceViewerEntriesHolder.set(
						TraceViewerUtils.fbsFilterCmtvEvents( cmtvParams ));
					
					// Both holders are filled only once call() has finished its work; success()
					// reads them.
					cmtvParamsHolder.set( cmtvParams );
				}
				
				@Override public void success()
				{
					TraceViewerUtils.CmtvParams cmtvParams = cmtvParamsHolder.get();
					// The explorer, with its map and trace panel, is constructed in success(), not
					// in call().
					TraceExplorer explorer = new TraceExplorer(factFinderFrame,
						new TraceExplorerParams(null /* default view state */, 
							cmtvParams, traceViewerEntriesHolder.get() ));

					long time = System.currentTimeMillis() - startTime;
					
					Globals.Log.info( "Opening "
						+ cmtvParams.app.getAppPolicy().getLabelForView() + " " +
						cmtvParams.app.getAppPolicy().getPrimaryLabel() + " took " + time +
						" ms");

					factFinderFrame.addTab(explorer);
					factFinderFrame.toFront();

					// The callback is optional; when given, it receives the explorer after the
					// explorer has been added as a tab.
					if ( callback != null )
						callback.eventHappened( explorer );
				}
			};
			
		explorerOpener.start();
    }
}
