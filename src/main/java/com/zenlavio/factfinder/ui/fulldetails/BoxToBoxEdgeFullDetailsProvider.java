/*
 * Supplies what the full-details window needs for a box-to-box link: its title, the client trace
 * availability fetched for the link's client-created links, the details panel built from them, and
 * a button that loads the link's traces. fetchModelData must run before getFullDetails, since the
 * panel is built from the availability map it fills. The trace button queries full and auto traces
 * separately and opens the combined result in a new frame.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.tab.TraceRequestIdInfo;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.ms.trace.TraceTypes;
import com.zenlavio.util.ObjectHolder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JButton;

/**
 * Used to gather information for initializing full details for a link
 * between two boxes.
 */
public class BoxToBoxEdgeFullDetailsProvider implements FullDetailsProviderWithTraces {
  protected final BoxToBoxEdge edge;
  /**
   * Null until fetchModelData runs; getFullDetails passes whatever value is present to the panel.
   */
  protected Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> traceAvailability;

  private final ApplicationPolicy appPolicy;

  private final AppExplorerAppMap appMap;

  public BoxToBoxEdgeFullDetailsProvider(BoxToBoxEdge edge, AppExplorerAppMap appMap,
      ApplicationPolicy appPolicy) {
    this.edge = edge;
    this.appMap = appMap;
    this.appPolicy = appPolicy;
  }

  @Override
  public String getTitle() { return edge.getName(); }

  @Override
  public void fetchModelData(ClientProgress pm) throws Exception {
    // Looks up trace request-id availability for the link's client-created links through the app
    // map's frame.
    traceAvailability =
        TraceRequestIdInfo.getClientTraceAvailability(edge.getClientCreatedLinks(), appMap.getFactFinderFrame());
  }

  @Override
  public FullDetails getFullDetails(FullDetailsFrame fullDetailsFrame) {
    // A new panel is built on each call, reading traceAvailability as it is at that time.
    return new BoxToBoxEdgeFullDetails(edge, fullDetailsFrame,
        traceAvailability, appPolicy);
  }

  @Override
  public TimeSelection getOriginalTimeSelection() {
    return edge.getModelGraph().getTimeSelection();
  }
  
  /**
   * No triage report button is offered for a link; this always returns null.
   */
  @Override
  public JButton createTriageReportButton() { return null; }

  @Override
  public JButton createViewTracesButton(final BlueFrame frame) {
    // Two queries are built over the same client-created links, one for full traces and one for
    // auto traces, and they are queried separately because they go through different frame calls.
    final Map traceSessionQuery =
        MultiTraceQuery.buildMultiTraceQueryInput(edge.getClientCreatedLinks(),
            TraceTypes.FullTracesOnly);
    final Map autoTraceQuery =
        MultiTraceQuery.buildMultiTraceQueryInput(edge.getClientCreatedLinks(),
            TraceTypes.AutoTracesOnly);
    // With no traces of either kind there is nothing to show, so no button is returned.
    if(traceSessionQuery.isEmpty() && autoTraceQuery.isEmpty()) return null;
    JButton btnViewAllTraces = new JButton(new SwingRmiAction("View All Link Traces") {
      public void actionPerformed(ActionEvent e) {
        // The start time and the historical target time are taken when the button is pressed and
        // handed to the trace frame and the auto-trace query.
        final long startMillis = System.currentTimeMillis();
        final String name = edge.getName();
        final ObjectHolder traceData = new ObjectHolder();
        final HistoricalTime targetTime = edge.getModelGraph().getTimeSelection().makeHistorical();
        new SwingRmiCall("Getting Trace Data", frame) {
          BlueFrame newFrame = null;

          @Override
          public void call() throws Exception {
            // An empty query is replaced by null instead of being sent, and both results, or
            // nulls, go into combineMultiTraceData.
            traceData.set(
                MultiTraceQuery.combineMultiTraceData(
                    traceSessionQuery.isEmpty() ? null
                        : BoxToBoxEdgeFullDetailsProvider.this.getFactFinderFrame().queryMultiTraces(
                        traceSessionQuery, null),
                    autoTraceQuery.isEmpty() ? null
                        : BoxToBoxEdgeFullDetailsProvider.this.getFactFinderFrame().queryAutoTraceMultiTraces(
                        targetTime, autoTraceQuery, null)));
          }

          @Override
          public void success() {
            // The trace frame is built here but shown only in doFinally.
            newFrame = FullDetailsUtils.showTraceData(frame, null, name, (Map) traceData.get(),
                edge.getClientMachine(), BoxToBoxEdgeFullDetailsProvider.this.getFactFinderFrame(), startMillis);
          }

          @Override
          public void doFinally() {
            // If the call failed before success(), newFrame stays null and no frame is shown.
            if(newFrame != null) newFrame.setVisible(true);
          }
        }.start();
      }
    });
    btnViewAllTraces.setToolTipText("View all trace data about these dependencies");

    return btnViewAllTraces;
  }

  @Override
  public Dimension getPreferredSize() {
    // The details window is requested at 900 by 650 pixels.
    return new Dimension(900, 650);
  }

  @Override
  public FactFinderFrame getFactFinderFrame() { return appMap.getFactFinderFrame(); }

  @Override public AppExplorerAppMap getAppMap() {
    return appMap;
  }
}
