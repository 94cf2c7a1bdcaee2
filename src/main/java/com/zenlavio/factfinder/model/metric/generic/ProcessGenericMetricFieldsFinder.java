/*
 * Finds alertable metric fields for one generic metric name across the process pools selected by a
 * ProcessOnMachinePolicy. findMetricFields walks every machine, filters machines and then process
 * pools with the policy, looks up each matching pool's store and the metric by name, and keeps a
 * MetricField wherever that metric has the requested field. wouldFind applies the policy and the
 * name test to a single source. Identifying-information lookups go through GenericMetric, and
 * equality uses the policy and the metric name.
 */
package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.ProcessMetricContextPanel;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ProcessGenericMetricFieldsFinder extends MetricFieldsFinder {

	public static final long serialVersionUID = -3115472919081978516L;

	
	private final ProcessOnMachinePolicy processOnMachinePolicy;
	private final String metricName;
	
	
	public ProcessGenericMetricFieldsFinder(ProcessOnMachinePolicy processOnMachinePolicy, String metricName)
	{
		this.processOnMachinePolicy = processOnMachinePolicy;
		this.metricName = metricName;
	}


	public ProcessOnMachinePolicy getProcessOnMachinePolicy() {
		return processOnMachinePolicy;
	}

	public String getMetricName() {
		return metricName;
	}
	
	
	@Override
	public Collection<MetricField> findMetricFields(ModelGraph modelGraph, MetricDisplayInformation mdf, boolean newAlertsOnly) {	
		// A wrong information type returns null with a warning, which differs from the empty list
		// returned when nothing matches.
		if(!(mdf instanceof MetricDisplayField)) {
			Globals.Log.warn("ProcessGenericMetricFieldsFinder requires a MetricDisplayField: "+mdf);
			return null;
		}
		MetricDisplayField field = (MetricDisplayField)mdf;
		ArrayList<MetricField> list = new ArrayList<MetricField>();
		for(Machine machine : modelGraph.getAllMachines()) {
			
			// Match the Machine
			boolean containsThisMachine = processOnMachinePolicy.matchesMachine(machine);
			if(containsThisMachine) {
				
				// Match the Processes and Zones
				for(com.zenlavio.factfinder.model.Process thisProcess : machine.getAllProcesses()) {
					// Only ProcessPool instances can hold a GenericMetricStore; any other process
					// type is skipped.
					if(thisProcess instanceof ProcessPool) {
						ProcessPool process = (ProcessPool)thisProcess;
					
						// Match the process and zone
						boolean containsThisProcess = processOnMachinePolicy.matchesProcessAndZone(thisProcess);
						if(containsThisProcess) {
							// We found a matching Process: look for its GenericMetricStore
							GenericMetricStore metricStore = process.findGenericMetricStore();
							if(metricStore != null) {
								// Name lookup yields at most one metric per store.
								GenericMetric metric = metricStore.findGenericMetric(metricName);
								if(metric != null) {
									// The GenericMetric may contain the DataPointField
									if(metric.hasField(field)) {
										// There is a matching field: instantiate the MetricField class
										list.add( new MetricField( metric.getMetric(), field ) );
									}
								}
							}
						}
					}
				}
			}
		}
		// Holds one MetricField per matching pool, so the same field on several pools gives
		// several entries.
		return list;
	}

	@Override
	public MetricSource findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream source) throws IOException
	{
		return GenericMetric.findByIdentifyingInformation(modelGraph, source);
	}
	
	@Override
	public boolean wouldFind(MetricSource metricSource) {
		// Anything other than a GenericMetric is never found by this finder.
		if(metricSource instanceof GenericMetric) {
			GenericMetric genericMetric = (GenericMetric)metricSource;
			ProcessPool owner = genericMetric.getOwner();
			// Uses the policy's single matches call on the owner, rather than the separate machine
			// and process checks used in findMetricFields.
			boolean processMatch = processOnMachinePolicy.matches(owner);
			boolean metricNameMatch = genericMetric.getMetricName().equals(metricName);
			return (processMatch && metricNameMatch);
		} else {
			return false;
		}
	}

	@Override
	public String getRuleName() {
		// Rule name combines the metric name with the policy's target name through
		// MetricDisplayManager.
		return MetricDisplayManager.getMetricDisplayName( getMetricName(), processOnMachinePolicy.getTargetName() );
	}
	
	@Override
	public String getRuleType() {
		return MetricDisplayManager.getMetricDisplayType( getMetricName() );
	}

	
	@Override
	public AMetricAlertContextPanel createContextPanel(MetricSource metricSource)
	{
		// The source must be a GenericMetric; any other type fails the cast with a
		// ClassCastException.
		return new ProcessMetricContextPanel(this, (GenericMetric)metricSource);
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ProcessGenericMetricFieldsFinder))
			return false;
		ProcessGenericMetricFieldsFinder that = (ProcessGenericMetricFieldsFinder)obj;
		// Both values must be non-null for equals and hashCode to work.
		return this.processOnMachinePolicy.equals(that.processOnMachinePolicy)
				&& this.metricName.equals(that.metricName);
	}

	@Override
	public int hashCode() {
		return this.processOnMachinePolicy.hashCode() ^ this.metricName.hashCode();
	}
	
}
