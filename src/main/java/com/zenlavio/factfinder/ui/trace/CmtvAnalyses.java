/*
 * Derives time scalars per process and per composite link from trace viewer entries, and tests
 * whether one process takes a large share of a transaction's response time. getProcessScalars
 * groups certain entries by the Process they resolve to, either directly or through a composite
 * link. It reduces each group to think time or to response time merged over overlaps, and
 * getProcessGroupScalars then sums those values per group. The two link methods total network
 * latency or response time per link from certain entries, and a disqualifying entry drops its link
 * for the rest of the list. The bottleneck threshold is read from configuration once, when the
 * class loads.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.time.OverlappingTimeSummer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.MapToSet;

import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CmtvAnalyses {
    
    public static final String TxBottleneckThresholdPercentConfigKey = "factfinder.tx.bottleneck.percent";
    public static final int DefaultTxBottleneckThresholdPercent = 50;
    /**
     * Values of 0 or below, or of 100 or above, turn bottleneck detection off.
     */
    public static final int TxBottleneckThresholdPercent = Globals.getConfigInt(
            TxBottleneckThresholdPercentConfigKey, DefaultTxBottleneckThresholdPercent);

    public static TObjectIntHashMap<ProcessGroup> getProcessGroupScalars(
            TObjectIntHashMap<Process> processScalars) {
        final TObjectIntHashMap<ProcessGroup> answer = new TObjectIntHashMap<ProcessGroup>();
        processScalars.forEachEntry(new TObjectIntProcedure<Process>() {
            @Override
            public boolean execute(Process process, int scalar) {
                // adjustOrPutValue stores the first process's scalar for a group and adds later
                // ones, so scalars of 30 and 12 in one group give 42.
                answer.adjustOrPutValue(process.getGroup(), scalar, scalar);
                return true;
            }
        });
        return answer;
    }

    public static boolean isProcessBottleneck(Process process, TraceViewerEntry entry,
            TObjectIntHashMap<Process> processSummings) {
        if (TxBottleneckThresholdPercent <= 0 || TxBottleneckThresholdPercent >= 100) {
            return false;
        }
        int processValue = processSummings.get(process);
        int txValue = getTotalResponseTime(entry);
        // There is no verdict unless both numbers are nonzero; a process missing from the Trove
        // map reads as 0.
        if (txValue == 0 || processValue == 0) {
            return false;
        }

        // Example at the default of 50: with a transaction total of 800, a process counts as a
        // bottleneck from 400 upward.
        double bottleneckMin = (double)TxBottleneckThresholdPercent / 100;
        return processValue >= bottleneckMin * txValue;
    }

    public static int getTotalResponseTime(TraceViewerEntry entry) {
        IEventNode event = entry.getEvent();
        // Adds the int ResponseTime to the long TotalResponseTime and narrows the sum to int.
        int value = (int)(event.getOptionalIntData("ResponseTime") + event
                .getOptionalLongData("TotalResponseTime"));

        return value;
    }

    public static TObjectIntHashMap<Process> getProcessScalars(List<TraceViewerEntry> entries) {
        MapToSet<Process, TraceViewerEntry> map = new MapToSet<Process, TraceViewerEntry>();
        for (TraceViewerEntry entry : entries) {
            // Only certain entries count. A certain entry on a process is credited to that
            // process.
            if (entry.isCertain() && entry.getModelElement() instanceof Process) {
                Process process = (Process)entry.getModelElement();
                map.add(process, entry);
            } else if (entry.isCertain() && entry.getModelElement() instanceof CompositeLink) {
                // A certain link entry whose single BFS match sits on a process credits that match
                // rather than the link entry. Otherwise the entry goes to the bound port's
                // accepting process, but only if there is exactly one.
                if (entry.getBfsCount() == 1
                        && entry.getBfsMatches().iterator().next().getModelElement() instanceof Process) {
                    TraceViewerEntry singleMatch = entry.getBfsMatches().iterator().next();
                    Process process = (Process)singleMatch.getModelElement();
                    map.add(process, singleMatch);
                } else {
                    CompositeLink cLink = (CompositeLink)entry.getModelElement();
                    Set<Process> targetProcesses = cLink.getBoundPort().getAcceptingProcesses();
                    if (targetProcesses.size() == 1) {
                        map.add(targetProcesses.iterator().next(), entry);
                    }
                }
            }
        }

        TObjectIntHashMap<Process> answer = new TObjectIntHashMap<Process>();
        for (Process process : map.keySet()) {
            Set<TraceViewerEntry> e = map.getOrNull(process);
            int scalar = getProcessScalar(process, e);
            // A result of -1 marks a process that gets no scalar, so it is left out of the map.
            if (scalar != -1) {
                answer.put(process, scalar);
            }
        }

        return answer;
    }

    private static int getProcessScalar(Process process, Set<TraceViewerEntry> entries) {
        // Think time takes priority when every non-tcp entry has it and at least one entry does.
        if (allTracesHaveThinkTime(entries)) {
            return sumThinkTimes(entries);
        }
        // Without think time, a process with outgoing composite links gets no scalar.
        if (process.hasOutCompositeLinks()) {
            return -1;
        }
        int sum = 0;
        OverlappingTimeSummer summer = new OverlappingTimeSummer();
        for (TraceViewerEntry entry : entries) {
            // tcp entries add their TotalResponseTime directly. Other entries go into
            // OverlappingTimeSummer as start and end times, and its answer is added afterwards.
            if (entry.getProtocol().equals("tcp")) {
                sum += entry.getEvent().getOptionalLongData("TotalResponseTime");
            } else {
                addTraceToOverlappingTime(summer, entry);
            }
        }
        sum += summer.getAnswer();
        return sum;
    }

    protected static void addTraceToOverlappingTime(OverlappingTimeSummer summer, TraceViewerEntry entry) {
        
        // An entry with ResponseTime or Timestamp at -1 adds nothing.
        int responseTime = entry.getEvent().getOptionalIntData("ResponseTime", -1);
        long startTime = entry.getEvent().getDateData("Timestamp");
        if(startTime != -1 && responseTime != -1){
            Long clockSkew = entry.getModelElement().getMachine().getClockDifferenceFromCollectorTimestamp(startTime);
            if (clockSkew != null) {
                // The start time is shifted by the machine's clock difference, so intervals from
                // different machines go into the summer on one clock.
                long adjustedTime = startTime + clockSkew;

                //Omitting entry entirely, if cannot find skew.
                summer.add(adjustedTime, adjustedTime + responseTime);
            }            
        }
    }

    private static int sumThinkTimes(Set<TraceViewerEntry> entries) {
        int sum = 0;

        OverlappingTimeSummer summer = new OverlappingTimeSummer();

        for (TraceViewerEntry entry : entries) {
            // Think time is summed from the entry's event and from each of its kids, so an event
            // that carries both counts both.
            sum += entry.getEvent().getOptionalIntData("ThinkTime");
            for (IEventNode kid : entry.getEvent().getKids()) {
                sum += kid.getOptionalIntData("ThinkTime");
            }

            if (!entry.getProtocol().equals("tcp")) {
                addTraceToOverlappingTime(summer, entry);
            }
        }

        // A positive overlap answer caps the think-time total. For example, think times totalling
        // 300 with an answer of 200 give 200, while an answer of 0 leaves 300.
        int netLatency = summer.getAnswer();
        if (netLatency <= 0) {
            return sum;
        }
        return Math.min(netLatency, sum);
    }

    private static boolean allTracesHaveThinkTime(Set<TraceViewerEntry> entries) {
        // The flag records whether any entry had think time. tcp entries without it are skipped,
        // any other entry without it fails the test, and a set with no think-time entry returns
        // false.
        boolean anyNonTcp = false;
        for (TraceViewerEntry entry : entries) {
            if (traceHasThinkTime(entry)) {
                anyNonTcp = true;
            } else if (!entry.getProtocol().equals("tcp")) {
                return false;
            }
        }

        return anyNonTcp;
    }

    private static boolean traceHasThinkTime(TraceViewerEntry entry) {
        // An event has think time when it carries the key itself, or when it has kids and every
        // kid carries it.
        if (entry.getEvent().containsKey("ThinkTime")) {
            return true;
        }
        if (entry.getEvent().getNumKids() == 0) {
            return false;
        }

        for (IEventNode trace : entry.getEvent().getKids()) {
            if (!trace.containsKey("ThinkTime")) {
                return false;
            }
        }
        return true;
    }

    public static TObjectIntHashMap<CompositeLink> getLinkNetworkLatencyScalars(List<TraceViewerEntry> entries) {
        Set<CompositeLink> exclusions = new HashSet<CompositeLink>();
        TObjectIntHashMap<CompositeLink> map = new TObjectIntHashMap<CompositeLink>();
        for (TraceViewerEntry entry : entries) {
            if (!(entry.getModelElement() instanceof CompositeLink)) {
                continue;
            }
            CompositeLink link = (CompositeLink)entry.getModelElement();
            // An entry qualifies when it is certain with exactly one BFS match, or when it is tcp.
            // Only certain qualifying entries add latency, and a non-qualifying entry removes the
            // link's total and blocks later entries for that link.
            if (entry.isCertain() && entry.getBfsCount() == 1 || entry.getProtocol().equals("tcp")) {

                if (entry.isCertain() && !exclusions.contains(link)) {
                    int NetLatency = getNetworkLatency(entry);
                    if (NetLatency != -1) {
                        map.adjustOrPutValue(link, NetLatency, NetLatency);
                    }
                }
            } else {
                exclusions.add(link);
                map.remove(link);
            }
        }
        return map;
    }

    public static TObjectIntHashMap<CompositeLink> getLinkTotalResponseTimeScalars(List<TraceViewerEntry> entries) {
        Set<CompositeLink> exclusions = new HashSet<CompositeLink>();
        TObjectIntHashMap<CompositeLink> map = new TObjectIntHashMap<CompositeLink>();
        for (TraceViewerEntry entry : entries) {
            if (!(entry.getModelElement() instanceof CompositeLink)) {
                continue;
            }
            CompositeLink link = (CompositeLink)entry.getModelElement();
            // Here only an uncertain non-tcp entry disqualifies a link; the BFS match count plays
            // no part.
            if (!entry.isCertain() && !entry.getProtocol().equals("tcp")) {
                exclusions.add(link);
                map.remove(link);
            } else {
                if (entry.isCertain() && !exclusions.contains(link)) {
                    int totalResponseTime = entry.getEvent().getOptionalIntData("ResponseTime")
                            + (int)entry.getEvent().getOptionalLongData(
                                    "TotalResponseTime");
                    // Zero totals are skipped, so a link with only zero readings gets no entry.
                    if (totalResponseTime != 0) {
                        map.adjustOrPutValue(link, totalResponseTime, totalResponseTime);
                    }
                }
            }
        }
        return map;
    }

    public static int getNetworkLatency(TraceViewerEntry entry) {
        // Latency is this entry's ResponseTime minus its single match's ResponseTime. For example,
        // 120 and 95 give 25, while 95 and 120 give -25, which is returned as 0.
        if (entry.getBfsCount() != 1) {
            return -1;
        }
        int entryResponseTime = entry.getEvent().getOptionalIntData("ResponseTime", -1);
        TraceViewerEntry firstMatch = entry.getBfsMatches().iterator().next();
        int matchResponseTime = firstMatch.getEvent().getOptionalIntData("ResponseTime", -1);
        if (entryResponseTime == -1 || matchResponseTime == -1) {
            return -1;
        }
        int netLatency = entryResponseTime - matchResponseTime;
        if (netLatency < -1000) {
            // only large negative latencies are worth a warning
            Globals.Log.warn("Negative network latency of " + netLatency + " on " + entry);
        }
        if (netLatency < 0) {
            // negative latencies are clamped to zero
            netLatency = 0;
        }
        return netLatency;
    }

}
