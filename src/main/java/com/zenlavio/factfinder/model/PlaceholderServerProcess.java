/*
 * Models a listening IP port on a machine as a placeholder process, so traffic to that port can be
 * shown and measured without a known owning process. The constructor registers a BoundPort for the
 * port on the machine, and that bound port's incoming composite links then drive fading and the
 * server read-wait rollup. For serialization the process is identified by its machine plus its
 * IpPort, written by encodeIdentifyingInformation and resolved by the static finder.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerPortMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.derived.ServerReadWaitMetric;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.ServerIpPortMatchingPolicy;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.ms.alerts.AlertUtils;
import com.zenlavio.util.IpPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A PlaceholderServerProcess represents an IP port on a machine.
 */
public class PlaceholderServerProcess
    extends PlaceholderProcess
{
    public static final long serialVersionUID = 3014716626920250963L;
    /**
     * Returned by getDefaultGroupName as the group name for port placeholders.
     */
    public static final String DefaultGroupName = "Server Ports";
    
    private final IpPort ipPort;
    private final BoundPort placeHolderBP;
    
   //
   // Constructor
   //

   public PlaceholderServerProcess( Machine theMachine, 
					            	IpPort ipPort ) {
      super( theMachine );

      this.ipPort = ipPort;

      // The bound port is created with this partly constructed instance as its owner, so ipPort
      // must already be assigned at this point.
      placeHolderBP = theMachine.createBoundPort( this.ipPort, this );
      
      doFinalConstuctorWork(); // call after ipPort, placeHolderBP initialized
   }
   
   //
   // Methods
   //

   public BoundPort getPlaceholderBoundPort(){
       return placeHolderBP;
   }
    
    
    public String getSimpleName() {
        // A display name set on the process wins; when it is null or empty the name is "Port "
        // followed by the port's name from PortNames.
        return StringUtils.isEmpty(processDisplayName) ? "Port " + PortNames.getNameParen(ipPort) : processDisplayName;
    }
    
    protected boolean shouldBeFaded() {
       // Faded only if every incoming link other than shared-IP member links is faded; a bound
       // port with no such links counts as faded.
       for (CompositeLink compositeLink : placeHolderBP.getInCompositeLinks()) {
          if (compositeLink instanceof SharedIpMachine.SharedIpMemberLink)
              continue;
    	  if (!compositeLink.shouldBeFaded()) {
       	     return false;
          }
       }
       return true;
    }
    
    
    @Override
    public String getProcessZoneNamePossiblyGlobal() {
       // The zone is looked up by the port's zone id among the machine's active zones; null when
       // no active zone matches.
       Zone globalOrZone = machine.findActiveZone( ipPort.getZoneId() );
       return (globalOrZone == null) ? null : globalOrZone.getName();
    }

    @Override
    public IMetric getServerReadWaitMetric() {
       // Components are collected when the finder is queried, from the bound port's incoming links
       // at that moment, so links added after this metric was built are included; equal read-wait
       // metrics collapse in the HashSet.
       return new ServerReadWaitMetric(
          new RollupMetricFinder() {
			 public static final long serialVersionUID = -3551685489472316703L;

			@Override
             public Collection<IMetric> getRollupComponents() {
                Set<IMetric> result = new HashSet<IMetric>();

                for (CompositeLink compositeLink : placeHolderBP.getInCompositeLinks()) {
                   result.add( compositeLink.getReadWaitMetric() );
                }

                return result;
             }
          }, 
          this );
    }

    @Override
    protected void removeThyself() {
       // The bound port is removed before the superclass runs the rest of the teardown.
       placeHolderBP.removeThyself();

       super.removeThyself();
    }

    @Override
    public String getDefaultGroupName() {
       return DefaultGroupName;
    }
    
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields() {
        return AlertUtils.getPossibleLinkAlertFields( getIpPort() );
    }
    
    @Override
    public ProcessOnMachinePolicy getProcessOnMachinePolicy() {
        // Matches this exact IpPort on a machine matching this one; getMetricsFinder builds on the
        // same policy.
        ServerIpPortMatchingPolicy ipPortPolicy = new ServerIpPortMatchingPolicy(ipPort);
        return new ProcessOnMachinePolicy(ipPortPolicy, machine.createMachineMatchingPolicy());
    }

    @Override
    public MetricFieldsFinder getMetricsFinder() {
        return new ServerPortMetricFieldsFinder(getProcessOnMachinePolicy());
    }
    
   //
   // Serializable methods
   //

    private static final int IdentifyingInformationVersion = 2;
    
    @Override
    public void encodeIdentifyingInformation(DataOutputStream output) throws IOException {
        // The write order here must mirror the read order in findByIdentifyingInformation:
        // version, machine, then IpPort.
        output.writeInt(IdentifyingInformationVersion);
        machine.encodeIdentifyingInformation(output);
        ipPort.encodeIdentifyingInformation(output);
    }

    @Override
    public PlaceholderServerProcess findByIdentifyingInformation(DataInputStream input) throws IOException {
        return findByIdentifyingInformation( getModelGraph(), input );
    }
    
    public static PlaceholderServerProcess findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream input) throws IOException {
  	   final int version = input.readInt();

       // Versions 1 and 2 are both readable; anything outside that range, such as 0 or 3, is
       // rejected before the machine is read.
       if ( 1 > version || IdentifyingInformationVersion < version ) {
          throw new IdentifyingInformationVersionException(
             "Unexpected IdentifyingInformationVersion for PlaceholderServerProcess: " + version );
       }
       
       Machine machine = Machine.findByIdentifyingInformation( modelGraph, input );
       // A version 1 record carries only a port number, so the first placeholder on the machine
       // with that port is returned even if several share it on different addresses; a miss raises
       // IOException.
       if (version == 1) {
           final int portNumber = input.readInt();
           for (Process process : machine.getAllProcesses()) {
               if (process instanceof PlaceholderServerProcess) {
                   PlaceholderServerProcess placeholderServerProcess = (PlaceholderServerProcess)process;
                   if (portNumber == placeholderServerProcess.ipPort.getPort()) {
                       return placeholderServerProcess;
                   }
               }
           }
           throw new IOException("Failed to locate PlaceholderServerProcess on machine " + machine.getName() + ", Port=" + portNumber);
       } else {
           // A version 2 record carries the full IpPort, and each placeholder's address is matched
           // with IpPort.equals.
           IpPort ipPortLocal = IpPort.findByIdentifyingInformation(input);
           for (Process process: machine.getAllProcesses()) {
               if (process instanceof PlaceholderServerProcess) {
                   PlaceholderServerProcess psp = (PlaceholderServerProcess) process;
                   if (ipPortLocal.equals(psp.ipPort)) {
                       return psp;
                   }
               }
           }
           throw new IOException("Failed to locate PlaceholderServerProcess on machine " + machine.getName() + ", Port=" + ipPortLocal);
       }
    }
    
    //
    // Accessors
    //

	public IpPort getIpPort() {
		return ipPort;
	}
}
