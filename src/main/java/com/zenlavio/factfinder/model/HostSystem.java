/*
 * Represents a host that contains virtual machines. It holds the VM set, a raw resource metric and
 * hardware sizes. VM membership is kept two-way through addVM and removeVM, and it drives both
 * fading and app association: a host with no VMs fades, and the host counts as part of an app when
 * any contained VM does. The host writes its name, prefixed by a version number, to a stream and
 * can later be found again in a graph by that name.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.HostSystemMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.HostSystemDataPointField;
import com.zenlavio.factfinder.model.policy.HostSystemMatchingPolicy;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueCollections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HostSystem extends ModelElement {
    
    public static final long serialVersionUID = -9217670920725953272L;

    private final ModelGraph modelGraph;
    
    private final String hostSystemName;
    
    /**
     * VMs on this host, kept in step with each Machine's host-system back-reference by addVM and
     * removeVM.
     */
    private final Set<Machine> containedVMs = new HashSet<Machine>();

    private final IRawMetric<HostSystemDataPointField> resourceMetric;
    
    /**
     * Hardware sizes set from outside; each stays 0 until it is set.
     */
    private int numCPUCores;
    private int MHz;
    private int memSize;
    
    /**
     * Written first by encodeIdentifyingInformation and checked on lookup; a different value makes
     * older encodings get rejected.
     */
    private static final int IdentifyingInformationVersion = 1;
    
    public HostSystem(final ModelGraph modelGraph, final String hostSystemName){
        this.modelGraph = modelGraph;
        this.hostSystemName = hostSystemName;
        
        // Registers with the graph, then creates the resource metric from the graph's metric
        // factory, tied to this host.
        modelGraph.createHostSystem(this);
        resourceMetric = modelGraph.getMetricFactory()
                                   .createRawMetric(HostSystemDataPointField.MyFieldTranslator, this);
    }

    public Set<Machine> getContainedVMs(){
        // Returns a read-only view, so membership changes go through addVM and removeVM.
        return BlueCollections.unmodifiableSet(containedVMs);
    }
    
    public void addVM(final Machine vm){
        containedVMs.add(vm);
        // Sets the back-reference so the VM points to this host.
        vm.setHostSystem(this);
    }
    
    public void removeVM(final Machine vm){
        containedVMs.remove(vm);
        // Clears the VM's back-reference even if the VM was not in the set.
        vm.setHostSystem(null);
    }
    
    @Override
    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    @Override
    public String getName() {
        return hostSystemName;
    }

    @Override
    public Map<ContextName, String> getNameTuples() {
        Map<ContextName,String> nameTuples = new HashMap<ContextName,String>();
        nameTuples.put(ContextName.Type, TypeName.HostSystem.getName());
        nameTuples.put(ContextName.HostSystem, hostSystemName);
        return nameTuples;
    }

    @Override
    protected void removeThyself() {
        // Unregisters from the graph before the base removal runs.
        modelGraph.removeHostSystem(this);
        super.removeThyself();
    }

    @Override
    protected boolean shouldBeFaded() {
        // Fades exactly when the host holds no VMs, whatever its metrics show.
        return containedVMs.isEmpty();
    }
    
    public IRawMetric<HostSystemDataPointField> getResourceMetric(){
        return resourceMetric;
    }

    /**
     * Only the resource metric is ticked; Fader calls this for every host system before it runs
     * fade work.
     */
    @Override
    public void tickMetrics(long currTimeIndexMillis) {
        resourceMetric.tick(currTimeIndexMillis);
    }

	@Override
	public void stasis() {
    	resourceMetric.stasis();
    }

    public void addResourceDataPoint(final IEventNode dataPoint, final long time){
        resourceMetric.addDataPoint(dataPoint, time);
    }

    public void setMemSize(int memSize) {
		this.memSize = memSize;
	}
    
    public int getMemSize() {
		return this.memSize;
	}

    public void setNumCPUCores(int numCPUCores) {
		this.numCPUCores = numCPUCores;
	}
    
    public int getNumCPUCores() {
		return this.numCPUCores;
	}

    /**
     * Replaces the stored value rather than adding to it.
     */
    public void addMHz(int MHz) {
		this.MHz = MHz;
	}

    public int getMHz() {
		return this.MHz;
	}
    
    @Override
    public Machine getMachine(){
        // A host system is not itself a machine, so there is none to return.
        return null;
    }
    
    @Override
    public MetricFieldsFinder getMetricsFinder() {
        return new HostSystemMetricFieldsFinder(new HostSystemMatchingPolicy(this));
    }
    
    @Override
    public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper modelMapper) {
        return BlueCollections.unmodifiableCollection(containedVMs);
    }
    
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields() {
        return MetricAlertRule.TypesForHostSystems;
    }

    @Override
    public boolean isAssociatedWithApp(final Application app) {
        for (final Machine machine : containedVMs){
            if (app.getAppContents().contains(machine)) return true;
        }
        return false;
    }
    
    @Override
	public boolean isAssociatedWithAppRightward(Application application) {
    	for (final Machine machine : containedVMs){
    		// Needs a single VM that is both in the app and to the right; a VM that is only in the
    		// app does not count.
    		if (application.getAppContents().contains(machine) && application.getAppContents().isToTheRight(machine)) return true;
   		}
   		return false;
	}

    @Override
    public boolean isAssociatedForMap(ModelElement thing) {
        // Only contained VMs are associated on the map.
        return containedVMs.contains(thing);
    }
    
    @Override
    public boolean isAssociatedForTable(ModelElement thing) {
    	// Never associated with anything in the table view.
    	return false;
    }

    @Override
    public void encodeIdentifyingInformation(DataOutputStream outputStream) throws IOException {
        // Writes an int version followed by the modified-UTF name; the static
        // findByIdentifyingInformation reads them in the same order.
        outputStream.writeInt(IdentifyingInformationVersion);
        outputStream.writeUTF(hostSystemName);
    }

    @Override
    public HostSystem findByIdentifyingInformation(DataInputStream inputStream) throws IOException {
        return findByIdentifyingInformation(getModelGraph(), inputStream);
    }

    /**
     * Finds the host by name in the graph's host-system map, so it succeeds only if a host with
     * that exact name is registered there. A version mismatch throws
     * IdentifyingInformationVersionException, and an unknown name throws IOException.
     */
    public static HostSystem findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream inputStream) throws IOException {
        final int identifyingInformationVersion = inputStream.readInt();
        if (identifyingInformationVersion != IdentifyingInformationVersion){
            throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for HostSystem: " + identifyingInformationVersion);
        }
        String hostSystemName = inputStream.readUTF();
        HostSystem hostSystem = modelGraph.getHostSystemMap().get(hostSystemName);
        if (hostSystem == null) {
            throw new IOException("Failed to locate HostSystem: "+hostSystemName);
        }
        return hostSystem;
    }

    @Override
    public MetricField getMetricField(MetricDisplayInformation metricDisplayInfo) {
        // Each call wraps the same resource metric in a new MetricField.
        return new MetricField<>(resourceMetric, metricDisplayInfo);
    }

}
