/*
 * Fetches the traces of one transaction and opens them in a new window. Enablement is computed
 * once at construction from whether the model graph holds trace data for the finder. On launch,
 * MultiTraceQuery fills a request id set and two query maps, one for trace sessions and one for
 * auto traces. If both maps are empty, a message is shown and nothing is queried. Otherwise a
 * CancellableRmiCall runs the non-empty queries in call, merges the results, builds the frame in
 * success only when not canceled and data exists, and in doFinally shows or disposes that frame.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.util.ObjectHolder;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action that queries and shows the traces of a transaction.
 */
public class ViewTracesAction extends AbstractAction
{

  private final ATransactionDashboardTab tab;
  private final ATxMetricFieldsFinder finder;

  public ViewTracesAction( final ATransactionDashboardTab tab, final ATxMetricFieldsFinder finder )
  {
    super( "View Traces" );
    this.tab = tab;
    this.finder = finder;
    // This is evaluated only here, so the enabled state does not follow later changes to the model
    // graph.
    this.setEnabled( TraceViewerUtils.hasTraceData( tab.getModelGraph(), finder ) );
  }

  @Override
  public void actionPerformed( final ActionEvent e )
  {
    launchTraceView();
  }

  private void launchTraceView()
  {
    // The launch is expected on the Swing event thread, which this call checks before any dialogs
    // or frames are created.
    BlueSwingUtilities.checkSwingThread();

    // The start time is captured before any query runs and is passed through to showTraceData.
    final long startTime = System.currentTimeMillis();
    final String name = finder.getName_PatternAndType();

    final TLongHashSet requestIds = new TLongHashSet();
    final Map<Map<String, String>, Map<UUID, TLongArrayList>> traceSessionQuery = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();
    final Map<Map<String, String>, Map<UUID, TLongArrayList>> autoTraceQuery = new HashMap<Map<String, String>, Map<UUID, TLongArrayList>>();
    final FactFinderFrame owningFrame = tab.getOwningFrame();

    final ModelGraph origModelGraph = tab.getModelGraph();

    // The three collections declared above are filled as out parameters here.
    MultiTraceQuery.buildMultiTraceQueryInput( origModelGraph, finder, requestIds, traceSessionQuery, autoTraceQuery );

    if ( traceSessionQuery.isEmpty() && autoTraceQuery.isEmpty() )
    {
      final String msg = "No trace data found for " + name;
      JOptionPane.showMessageDialog( tab, msg );
    }
    else
    {
      // Convert the time selection to historical time for the auto trace query
      final HistoricalTime historicalTime = origModelGraph.getTimeSelection().makeHistorical();

      // The holder carries the merged result from call to success.
      final ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>> traceData = new ObjectHolder<Map<Map<String, String>, Map<String, ArrayList<IEventNode>>>>();
      final CancellableRmiCall rmiCall = new CancellableRmiCall( "Getting Trace Data", owningFrame )
      {
        // newFrame is shared between success, which creates it, and doFinally, which shows or
        // disposes it.
        BlueFrame newFrame = null;

        @Override
        public void call()
          throws Exception
        {
          // Query session traces and auto traces, then combine the results
          final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> tmpData1 = traceSessionQuery.isEmpty() ? null : owningFrame.queryMultiTraces( traceSessionQuery, requestIds );
          // An empty query map is skipped and its side passed to combineMultiTraceData as null.
          final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> tmpData2 = autoTraceQuery.isEmpty() ? null : owningFrame.queryAutoTraceMultiTraces( historicalTime, autoTraceQuery, requestIds );
          traceData.set( MultiTraceQuery.combineMultiTraceData( tmpData1, tmpData2 ) );
        }

        @Override
        public void success()
        {
          //NOTE: we don't want to create all the frame data if we've canceled the process
          if ( !isCanceled() )
          {
            // The queries can return maps whose trace lists are all empty, so the data is checked
            // again before a frame is built.
            final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> perTxTraceData = traceData.get();

            if ( hasTraceData( perTxTraceData ) )
            {
              // Calculate the timestamp offsets
              TraceViewerUtils.addTimestampOffsets( perTxTraceData, origModelGraph );

              // Create frame; it is shown in doFinally
              newFrame = FullDetailsUtils.showTraceData( frame, null, name, perTxTraceData, owningFrame, origModelGraph, finder, startTime );
            }
            else
            {
              final String msg = "No trace data found for " + name;
              JOptionPane.showMessageDialog( tab, msg, "No Trace Data Found", JOptionPane.INFORMATION_MESSAGE );
            }
          }
        }

        @Override
        public void doFinally()
        {
          // newFrame stays null when the call was canceled before success, or when no traces came
          // back.
          if( newFrame != null )
          {
            // If cancellation happened after the frame was built, the frame is disposed instead of
            // shown.
            if( isCanceled() )
            {
              newFrame.dispose();
            }
            else
            {
              newFrame.setVisible( true );
            }
          }
        }

        // Returns true at the first non-null key whose inner map has a non-empty trace list;
        // entries with a null key are ignored, so a map holding only a null key with one trace
        // returns false.
        private boolean hasTraceData( final Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceData )
        {
          for( final Entry<Map<String, String>, Map<String, ArrayList<IEventNode>>> txEntry : traceData.entrySet() )
          {
            if( txEntry.getKey() != null )
            {
              for( final Entry<String, ArrayList<IEventNode>> traceEntry : txEntry.getValue().entrySet() )
              {
                final List<IEventNode> traces = traceEntry.getValue();

                if( traces != null && !traces.isEmpty() )
                {
                  return true;
                }
              }
            }
          }

          return false;
        }
      };

      rmiCall.start();
    }
  }

}
