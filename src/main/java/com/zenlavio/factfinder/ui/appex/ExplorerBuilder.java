/*
 * Builds the explorer tab that fits an application policy's concrete class, and maps an existing
 * app map back to an explorer kind. build tests the policy for the machine, trace and transaction
 * classes in turn and falls back to the general app explorer. On the trace branch it reads a
 * machine ID from the policy's metric source map, builds a trace entry from the policy's finder
 * and event, then computes and filters the trace events into the trace explorer's params.
 * getExplorerType runs a similar chain of instanceof tests on the map instead of the policy.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TraceApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.trace.CmtvWalker;
import com.zenlavio.factfinder.ui.trace.TraceExplorer;
import com.zenlavio.factfinder.ui.trace.TraceExplorerAppMap;
import com.zenlavio.factfinder.ui.trace.TraceExplorerParams;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.transactions.TransactionExplorerAppMap;
import com.zenlavio.ms.server.Globals;

import java.util.Map;

public class ExplorerBuilder {
  /**
   * Returns null only when the trace branch throws. Every other branch always returns a new
   * explorer, so callers need a null check only for trace policies.
   */
  public static ABlueExplorer build(FactFinderFrame rootUI, ApplicationPolicy appPolicy, ModelGraph modelGraph, AppExplorerViewState initialViewState) {
    ABlueExplorer blueExplorer;
    
    if (appPolicy instanceof MachineApplicationPolicy) {
      blueExplorer = new MachineExplorer(rootUI, new AppExplorerParams(appPolicy, modelGraph, initialViewState));
    } else if (appPolicy instanceof TraceApplicationPolicy) {
      TraceApplicationPolicy appPolicy1 = (TraceApplicationPolicy)appPolicy;
      Map traceMap = appPolicy1.getMetricSourceNameMap();
      // The machine is looked up by the value stored under the "Event Machine ID" key of the
      // policy's metric source map.
      String machineID = (String)traceMap.get("Event Machine ID");
      Machine machine = modelGraph.getMachineByID(machineID);
      ATxMetricFieldsFinder metricFieldsFinder = appPolicy1.getFinder();
      String requestFragment = metricFieldsFinder.getName_RequestPatternOrRegex();
      String rawProtocolName = metricFieldsFinder.getProtocol().getRawProtocolName();
      TraceViewerEntry traceViewerEntry = 
        new TraceViewerEntry(null, traceMap, requestFragment, rawProtocolName, appPolicy1.getEvent(), null, true, CmtvWalker.MatchType.MATCH_ROOT, modelGraph, 0, null);
      TraceViewerUtils.CmtvParams cmtvParams;
      try {
        cmtvParams = 
      TraceViewerUtils.computeCmtv(traceViewerEntry, machine, rootUI, modelGraph, null);
        // The filtered entries and the computed params both go into TraceExplorerParams, so the
        // explorer gets the raw computation and the filtered view together.
        TraceViewerUtils.TraceViewerEntries tve = TraceViewerUtils.fbsFilterCmtvEvents(cmtvParams);
        blueExplorer = new TraceExplorer(rootUI, new TraceExplorerParams(initialViewState, cmtvParams, tve));
      } catch (Exception ex) {
        // Any failure while computing or filtering trace events is logged and turned into a null
        // result instead of being passed to the caller.
        Globals.Log.error("Error getting trace events for Trace Explorer: " + ex, ex);
        return null;
      }
    } else if (appPolicy instanceof TransactionApplicationPolicy) {
      blueExplorer = new TransactionExplorer(rootUI, new AppExplorerParams(appPolicy, modelGraph, initialViewState));
    } else {
      blueExplorer = new AppExplorer(rootUI, new AppExplorerParams(appPolicy, modelGraph, initialViewState));
    }
    return blueExplorer;
  }

  public static ExplorerType getExplorerType(ABlueAppMap appMap) {
    ExplorerType explorerType;
    // MachineExplorerAppMap extends AppExplorerAppMap, so it has to be tested before the
    // AppExplorerAppMap branch or machine maps would come back as APP.
    if (appMap instanceof MachineExplorerAppMap) {
      explorerType = ExplorerType.MACHINE;
    } else if (appMap instanceof TransactionExplorerAppMap) {
      explorerType = ExplorerType.TX;
    } else if (appMap instanceof TraceExplorerAppMap) {
      explorerType = ExplorerType.TRACE;
    } else if (
      appMap instanceof AppExplorerAppMap) {
      explorerType = ExplorerType.APP;
    } else {
      // Any other map falls through to SEARCH, and so does null because instanceof is false for
      // null. This method never yields UNKNOWN.
      explorerType = ExplorerType.SEARCH;
    }
    return explorerType;
  }
}
