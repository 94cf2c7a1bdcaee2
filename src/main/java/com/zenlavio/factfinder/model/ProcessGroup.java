/*
 * Groups the processes of one machine under a given name and derives the group's name, zone,
 * visibility, fading and metrics from its members. Membership is kept on both sides: addProcess
 * and removeProcess update this set and the process's back-reference together. Each metric getter
 * returns a rollup whose finder walks the current members every time it is queried, and
 * getMetricField maps a display metric type to one of these rollups. For serialization a group is
 * identified by its machine and given name, and lookup returns the first group on that machine
 * whose name matches.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ProcessGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.NetworkRollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.derived.ServerReadWaitMetric;
import com.zenlavio.factfinder.model.policy.ProcessGroupByNamePolicy;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueStringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProcessGroup 
    extends ModelElement
{

   public static final long serialVersionUID = 9151102025565275076L;

   //
   // Constants
   //
   public static final String UNKNOWN_GROUP = "Other Applications";
   
   //
   // Members
   //
   private final Machine machine;
   private final Set<Process> processes; // think about how to enforce processGroup is same as Process.theProcessGroup
   private final String givenName;
   /**
    * 'givenName' with any zone name stripped off.
    */
   private final String givenNameNoZone;
   
   
   //
   // Constructor
   //
   public ProcessGroup( Machine machine,
			         	String groupName,
			         	String groupNameNoZone ) {
        this.machine = machine;
        this.processes = new HashSet<Process>(3);
		this.givenName = groupName;
		this.givenNameNoZone = groupNameNoZone;
    }
   
   
   //
   // Methods
   //
   
	public Machine getMachine() {
		return machine;
	}
	
    public ModelGraph getModelGraph(){
        return machine.getModelGraph();
    }
    
	public void addProcess( Process process ) {
		// Both the set and the process's own group reference change here, so membership changes
		// should go through this pair of methods.
		processes.add( process );
		process.setProcessGroup( this );
	}
	
	public void removeProcess( Process process ) {
		processes.remove( process );
		process.setProcessGroup( null );
	}
	
    /**
     * Only returns Processes that have NON-NONE Visibility
     */
    public Set<Process> getProcessesVisibleForMap() {
        // Filters a copy, so the group's own set is left untouched and the caller may change the
        // result; a process with null visibility is kept.
        Set<Process> result = new HashSet<>( processes );
        for (Iterator<Process> iter = result.iterator(); iter.hasNext();) {
            Process process = iter.next();
            Process.Visibility visibility = process.getVisibility();
            if (visibility == Process.Visibility.NONE) {
                iter.remove();
            }
        }
        return result;
    }
    
    public Set<Process> getProcesses(){
        return BlueCollections.unmodifiableSet( processes );
    }
    
    /**
     * Used by any code that wants to find out whether this group of processes should/can
     * only be represented by a single process in other collections.
     */
    public Process findSingletonProcess() {
       // Null both for an empty group and for one with two or more members.
       return 1 == processes.size() ? processes.iterator().next(): null;
    }

    public String getName() {
        Process singletonProcess = findSingletonProcess();
        // A lone placeholder member names the group by itself, for example a port placeholder's
        // "Port ..." name, and givenName is ignored.
        if (null != singletonProcess  &&  singletonProcess.isPlaceholderProcess())
            return singletonProcess.getName();
        
		final StringBuilder sb = new StringBuilder();
        // Without a given name, an empty or multi-member group becomes "process group" and a
        // single member lends its own name.
        if (null == givenName) {
            if (null == singletonProcess)
                sb.append("process group");
            else
                sb.append(singletonProcess.getName());
        }
        else {
            // FUTURE: uniquify groupNames by appending "-" + size when multiple same-name groups exist?
            sb.append( givenName );
        }
        final int MAX_LENGTH = 1000;
        // Names over 1000 characters are cut to 997 and end with "...", so a 1200-character name
        // comes back exactly 1000 characters long.
        if (MAX_LENGTH < sb.length()) {
            sb.setLength(MAX_LENGTH - 3);
            sb.append("...");
        }
        return sb.toString();
    }
	
    @Override
    public Map<ContextName, String> getNameTuples() {
        Map<ContextName, String> result = new HashMap<>();
        result.put( ContextName.Type,           TypeName.ProcessGroup.getName() );
        result.put( ContextName.Machine,        machine.getName() );
        result.put( ContextName.MachineIPv4s,   machine.getIPv4NameTuple() );
        // The process-group entry uses the name without its zone part; the zone is added
        // separately as the container entry, and only when the members agree on one.
        result.put( ContextName.ProcessGroup,   givenNameNoZone );
        String containerName = getZoneName();
        if (null != containerName)
            result.put( ContextName.Container,      containerName );
        return result;
    }
    
    // PERF TODO: cache the answer until the next time a Process is added or removed
    public String getZoneName() {
        String result = null;
        // Members with no zone name are skipped, and the first two non-null names that differ make
        // the result null. For members in zones "a", none and "a" the result is "a"; for "a" and
        // "b" it is null, as it is for an empty group.
        for (Process process : processes) {
            String zoneName = process.getProcessZoneNamePossiblyGlobal();
            if (null == zoneName)
                continue;
            if (null != result  &&  ! result.equals( zoneName )) {
                result = null;
                break;
            }
            result = zoneName;
        }
        return result;
    }
	
    public String getGivenName() {
        return this.givenName;
    }
    
    public String getGivenNameNoZone() {
        return this.givenNameNoZone;
    }
    
    
    public boolean indicatesAsFaded(){
       // True only if every member indicates faded; an empty group counts as faded.
       for (Process process : processes) {
          if ( !process.indicatesAsFaded() )
             return false;
       }
       return true;
    }
    
    
    @Override
    protected boolean shouldBeFaded() {
       // Same all-members rule for shouldBeFaded, with an empty group faded.
       for (Process process : processes) {
          if ( !process.shouldBeFaded() )
             return false;
       }
       return true;
    }
    
    
    public IMetric getNetworkRollupMetric() {
       // Combines the group's outgoing read-wait, server-response and server read-wait rollups.
       return new NetworkRollupMetric(
          getReadWaitMetric(),
          getServerResponseMetric(),
          getServerReadWaitMetric(),
          this );
    }
    
    public IMetric getServerResponseMetric() {
        // The no-argument forms pass true, so non-transaction traffic is included.
        return getServerResponseMetric(true);
    }
    
    public IMetric getAverageResponseTimeToClientsMetric() {
        return getAverageResponseTimeToClientsMetric( true );
    }
     
    public IMetric getAverageResponseTimeToClientsMetric(boolean includeNonTxTraffic) {
       // Pairs the members' server responses with their server read waits; the flag reaches only
       // the response rollup.
       return new ArtToClientsMetric(
          getServerResponseMetric(includeNonTxTraffic),
          getServerReadWaitMetric() );
    }
    
    public IMetric getAverageResponseTimeFromServersMetric() { 
       return new ArtMetric(
          getReadWaitMetric() );
    }
        
    
    public IMetric getReadWaitMetric() {
       return new RollupMetric(
          new RollupMetricFinder() {
			 public static final long serialVersionUID = -4696411630252595798L;

			@Override
             public Collection<IMetric> getRollupComponents() {
                // Collected from each member's outgoing composite links at query time; equal
                // metrics from different links are kept once by the HashSet.
                Set<IMetric> result = new HashSet<IMetric>();
                
                Set<Process> aProcesses = ProcessGroup.this.getProcesses();
                for (Process process : aProcesses) {
                   Set<CompositeLink> outLinks = process.getOutCompositeLinks();
                   for (CompositeLink compositeLink : outLinks) {
                      result.add( compositeLink.getReadWaitMetric() );
                   }
                }
                return result;
             }
          }, 
          this );
    }    
     
    public IMetric getServerReadWaitMetric() { 
        return new ServerReadWaitMetric(
           new RollupMetricFinder() {
			  public static final long serialVersionUID = -3997997473573533083L;

			@Override
              public Collection<IMetric> getRollupComponents() {
                 // One component per member's own server read-wait metric, gathered from the
                 // current members on each query.
                 Set<IMetric> result = new HashSet<IMetric>();
                 
                 for (Process process : ProcessGroup.this.getProcesses()) {
                    result.add( process.getServerReadWaitMetric() );
                 }

                 return result;
              }
           }, 
           this );
    }

    public IMetric getServerResponseMetric(final boolean includeNonTxTraffic){
        return new RollupMetric(
                new RollupMetricFinder() {
                    public static final long serialVersionUID = 6476551265064676968L;

                    @Override
                    public Collection<IMetric> getRollupComponents() {
                        // An ArrayList, unlike the HashSet rollups above, so equal metrics from
                        // different members are all kept; the captured flag is passed to every
                        // member.
                        Collection<IMetric> metrics = new ArrayList<IMetric>();
                        for(Process process : ProcessGroup.this.getProcesses()){
                            metrics.add(process.getServerResponseMetric(includeNonTxTraffic));
                        }
                        return metrics;
                    }
                }, 
            this );
    }

	public IMetric getProcessResourceRollupMetric(){
		return new RollupMetric(
		    	new RollupMetricFinder() {
	
					public static final long serialVersionUID = 2963648605235171134L;
		
					@Override
					public Collection<IMetric> getRollupComponents() {
						// Placeholder members contribute the empty raw metric that
						// PlaceholderProcess returns.
						Collection<IMetric> metrics = new ArrayList<IMetric>();
						for(Process process : ProcessGroup.this.getProcesses()){
							metrics.add(process.getProcessResourceMetric());
						}
						return metrics;
					}
				}, 
			this );
	}

	public Process.Visibility getVisibility() {
        // Starts at NONE and keeps the greatest visibility in enum order among members, skipping
        // null; because compareTo < 1 means less than or equal, a tie also replaces. An empty
        // group stays NONE.
        Process.Visibility result = Process.Visibility.NONE;
        for (Process process : processes) {
            if (process.getVisibility() != null && result.compareTo(process.getVisibility()) < 1) {
                result = process.getVisibility();
            }
        }
        return result;
    }
	
	public boolean hasInCompositeLinksToEffectiveProcess(){
		// This check and the two after it are any-member tests: each returns true at the first
		// matching member and false for an empty group.
		for ( Process process : processes ){
			if( process.hasInCompositeLinksToEffectiveProcess() ){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasOutCompositeLinks(){
		for ( Process process : processes ){
			if( process.hasOutCompositeLinks() ){
				return true;
			}
		}
		return false;
	}
	
    public boolean isZenlaVioProduct() {
        for (Process process : processes) {
            if (process.isZenlaVioProduct()) {
                return true;
            }
        }
        
        return false;
    }
    
    @Override   
    public boolean isAssociatedWithApp( Application application ) {
        AppContents appContents = application.getAppContents();
        // The group counts as part of the application when the application's contents intersect
        // this group.
        return appContents.intersectsWithProcessGroup(this);
    }
    
    @Override    
    public boolean isAssociatedWithAppRightward( Application application ){
        // The rightward form also requires the application contents to place this group's machine
        // on the right.
        return isAssociatedWithApp( application )  &&
               application.getAppContents().isToTheRight( machine );
    }
  
    @Override
    public boolean isAssociatedForTable( ModelElement forElement ) {        
        
        // A group appears in its own table and in its machine's table, and in no other.
        if ( this.equals( forElement ) ) { 
            return true;
        }
        
        // a group is associated on a machine table
        if ( machine.equals( forElement ) ){
            return true;
        }
       
        return false;
    }
    
    @Override
    public MetricFieldsFinder getMetricsFinder(){
        return new ProcessGroupMetricFieldsFinder(getMachine().createMachineMatchingPolicy(),
            new ProcessGroupByNamePolicy(this));
    }
    
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields() {
        // Groups made only of placeholders, including an empty group, offer no alert fields and
        // return null.
        return isPlaceholderGroup() ? null : MetricAlertRule.TypesForProcesses;
    }
    
    public String getGroupZoneNamePossiblyGlobal() {
        // Requires a non-empty group; the member the set yields first decides the zone, whereas
        // getZoneName reconciles all members.
        Iterator<Process> iter = processes.iterator();
        Process firstProcess = iter.next();
        
        return firstProcess.getProcessZoneNamePossiblyGlobal();
    }

    public boolean isPlaceholderGroup() {
        // An empty group counts as a placeholder group, and the same holds for
        // isPlaceholderClientGroup.
        for (Process process : processes) {
            if (!process.isPlaceholderProcess()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPlaceholderClientGroup() {
        for (Process process : processes) {
            if (!(process instanceof PlaceholderClientProcess)) {
                return false;
            }
        }
        return true;
    }

    //
    // Serializable methods
    //

    private static final int IdentifyingInformationVersion = 1;
    
    @Override
    public void encodeIdentifyingInformation(DataOutputStream output) throws IOException {
        output.writeInt(IdentifyingInformationVersion);
        machine.encodeIdentifyingInformation(output);
        // A null given name is written through nonNull, and the finder compares group names
        // through the same normalization, so such a group can still be found.
        output.writeUTF(BlueStringUtils.nonNull(givenName));
    }
    
    @Override
	public ProcessGroup findByIdentifyingInformation(DataInputStream input) throws IOException {
        return findByIdentifyingInformation( getModelGraph(), input );
    }
    
    public static ProcessGroup findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream input) throws IOException {
		final int version = input.readInt();
		// Only version 1 is accepted; any other number throws before the machine is read.
		if ( IdentifyingInformationVersion != version ) {
			throw new IdentifyingInformationVersionException(
				"Unexpected IdentifyingInformationVersion for ProcessGroup: " + version );
		}
        Machine machine = Machine.findByIdentifyingInformation( modelGraph, input );
        String givenNameLocal = input.readUTF();
        // When several groups on the machine share a given name, the first in getGroups order is
        // returned; no match raises IOException.
        for (ProcessGroup group : machine.getGroups()) {
            if (BlueStringUtils.nonNull(group.getGivenName()).equals(givenNameLocal)) {
                return group;
            }
        }
        throw new IOException("Failed to locate ProcessGroup on machine " + machine.getName() + ": " + givenNameLocal);
    }


    /**
     * Return Processes in this group, based on the following conditions:
     * <ul>
     * <li>(MANDATORY) The Process has a non-null mapIcon.</li>
     * <li>If <code>appContents</code> is non-null, the Process must be contained in it or be
     * one of its entry points, otherwise it is excluded.</li>
     * </ul>
     * 
     * @param appContents If non-null, restricts the result to Processes in these contents.
     * @return Never returns null. Returned Set can be modified by caller.
     */
    public Set<Process> getProcessesWithMapIcons(AppContents appContents) {
        Set<Process> result = new HashSet<>();
        for (Process process: processes) {
            // With contents given, a process must be contained in them or be one of their entry
            // points; with null contents every process passes this test.
            if (null != appContents  &&  ! appContents.contains(process)  &&  ! appContents.isEntryPoint(process))
                continue;
            if (null != process.getMapIcon()) {
                result.add(process);
            }
        }
        return result;
    }
    
    /**
     * Return true if any group Process has non-null mapIcon.
     */
    public boolean hasIcon() {
        for (Process process: processes) {
            if (null != process.getMapIcon()) {
                return true;
            }
        }
        return false;
    }

    
	@Override
	public MetricField getMetricField(MetricDisplayInformation metricDisplayInfo) {
		// The one-argument form includes non-transaction traffic.
		return getMetricField(metricDisplayInfo, true);
	}
	
	public MetricField getMetricField(
			   MetricDisplayInformation metricDisplayInfo, boolean includeNonTxTraffic){
		
        if ( metricDisplayInfo instanceof MetricDisplayInformation.MetricType ) {
             // Front-end and general response-time and load types use the to-clients ART rollup;
             // back-end, stall, pending-read and failed-connection types use the outgoing
             // read-wait rollup; AverageResponseTimeBackEnd uses the ART-from-servers metric; Cpu
             // and Memory use the resource rollup; NetworkIo and TotalNetworkBytes use the network
             // rollup.
             switch ( (MetricDisplayInformation.MetricType)metricDisplayInfo ) {
                case AverageResponseTimeFrontEnd:
                case ResponseTime:
                case ResponseTimeFrontEnd:
                case MaxResponseTime:
                case MaxResponseTimeFrontEnd:
                case LoadFrontEnd:
                case Load:
                case AverageResponseTime:
                    return new MetricField(getAverageResponseTimeToClientsMetric(includeNonTxTraffic), metricDisplayInfo);
                case MaxResponseTimeBackEnd:
                case ResponseTimeBackEnd:
                case Stalls:
                case StallsBackEnd:
                case PendingReads:
                case PendingReadsBackEnd:
                case LoadBackEnd:
                case FailedConnections:
                case FailedConnectionsBackEnd:
                    return new MetricField(getReadWaitMetric(), metricDisplayInfo);
                case AverageResponseTimeBackEnd:
                    return new MetricField(getAverageResponseTimeFromServersMetric(), metricDisplayInfo);
                case Cpu:
                case Memory:
                    return new MetricField(getProcessResourceRollupMetric(), metricDisplayInfo);
                case NetworkIo:
                case TotalNetworkBytes:
                    return new MetricField(getNetworkRollupMetric(), metricDisplayInfo);
            }
        }
        // Reached for any other MetricType value and for display information that is not a
        // MetricType.
        throw new IllegalArgumentException( "MetricType="+metricDisplayInfo.toString() );
	}
}
