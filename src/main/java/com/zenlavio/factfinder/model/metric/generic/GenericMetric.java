/*
 * Represents one named generic metric held by a process pool's GenericMetricStore, as a model
 * element that passes machine, graph and association questions to that owning ProcessPool. Its
 * field layout comes from a descriptor canonicalized through a shared weak map, so equal
 * descriptors share one instance. It acts as the FieldTranslator for the raw metric that the model
 * graph's metric factory builds for it, matching display fields to data point fields by dictionary
 * name. It persists itself as a version, the owner's type and identifying data, then its metric
 * name, and the static finder reads that same sequence back.
 */
package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.TypeName;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.WeakCanonicalMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GenericMetric extends ModelElement
		implements FieldTranslator
{
	public static final long serialVersionUID = -3805741230574227775L;
	/**
	 * Separator between name segments, used by getRightmostName.
	 */
	public static final String Delimiter = ":";
	
	/**
	 * Shared by all instances; equal descriptors map to one held instance, so each metric keeps
	 * the canonical copy rather than the one passed in.
	 */
	private static final WeakCanonicalMap<GenericMetricDescriptor> CanonicalMap = new WeakCanonicalMap<GenericMetricDescriptor>();
	
	
	private final GenericMetricStore metricStore;
	private final GenericMetricDescriptor descriptor;
	private final String metricName;
	
	private final IRawMetric<GenericDataPointField> metric;
	
	
	public GenericMetric(GenericMetricStore metricStore, GenericMetricDescriptor descriptor, String metricName) {
		this.metricStore = metricStore;
		this.descriptor = CanonicalMap.getCanonicalValue(descriptor);
		this.metricName = metricName;
		// Must stay after metricStore is assigned, because getOwner reads the store; descriptor
		// and metricName are also set first, since this object is handed to the factory as the
		// translator while still being constructed.
		this.metric = getOwner().getModelGraph().getMetricFactory().createRawMetric(this, this);
	}

	
	public GenericMetricDescriptor getDescriptor() {
		return descriptor;
	}
	
	public String getMetricName() {
		return metricName;
	}
	
	public String getOwnerName() {
		return getOwner().getName();
	}
	
	public String getMetricNameWithOwner() {
		return MetricDisplayManager.getMetricDisplayName( getMetricName(), getOwnerName() );
	}
	
	public String getMetricDisplayType() {
		return MetricDisplayManager.getMetricDisplayType( getMetricName() );
	}
	
	public Collection<String> getSearchStrings() {
		// Splits on the same ":" as Delimiter, so "disk:sda" yields "disk" and "sda"; String.split
		// drops trailing empty segments.
		return Arrays.asList(metricName.split(":"));
	}
	
	
	public ProcessPool getOwner() {
		return metricStore.getOwner();
	}
	
	public IRawMetric<GenericDataPointField> getMetric() {
		return metric;
	}
	
	
	/**
	 * Descriptor equality compares the full field lists, including order, units and numeric types.
	 */
	public boolean matches(GenericMetricDescriptor descriptor, String metricName) {
		return (descriptor.equals(this.descriptor) && metricName.equals(this.metricName));
	}
	
	public boolean hasField(MetricDisplayInformation information) {
		return metric.hasField(information);
	}
	
	
	public String getRightmostName() {
		// StringUtils returns the text after the last ":", so "a:b:c" gives "c"; a name with no
		// ":" gives an empty string.
		return StringUtils.substringAfterLast(metricName, Delimiter);
	}

	
	@Override
	public String getCsvCategory() {
		return getMetricName();
	}

	@Override
	public GenericDataPointField[] getFields() {
		List<GenericDataPointField> list = descriptor.getFields();
		return list.toArray( new GenericDataPointField[list.size()] );
	}

	@Override
	public List<GenericDataPointField> getField(MetricDisplayInformation information) {
		// Only a MetricDisplayField can match; any other information type, or no field with that
		// dictionary name, yields null rather than an empty list. The first matching field is
		// returned.
		if(information instanceof MetricDisplayField) {
			MetricDisplayField internalField = (MetricDisplayField)information;
			List<GenericDataPointField> fields = descriptor.getFields();
			for(GenericDataPointField field : fields) {
				if(field.getDictionaryName().equals(internalField.getFieldName())) {
					// There is a match
					return Collections.singletonList(field);
				}
			}
		}
		return null;
	}
	
	
	@Override
	public MetricFieldsFinder getMetricsFinder() {
		// Builds a new finder on each call from the owner's policy and this metric's name.
		return new ProcessGenericMetricFieldsFinder( getOwner().getProcessOnMachinePolicy(), getMetricName() );
	}
	
	@Override
	public MetricField getMetricField(MetricDisplayInformation information) {
		// Wraps the raw metric with the given information without checking that the metric has
		// that field.
		return new MetricField<>(metric, information);
	}
	
	
	@Override
	public String getName() {
		return getMetricName();
	}

	@Override
	public Map<ContextName, String> getNameTuples() {
		// Starts from the owner's name tuples and adds, or overwrites, the MeasurementCategory
		// entry with this metric's name.
		Map<ContextName, String> rv = getOwner().getNameTuples();
		rv.put(ContextName.MeasurementCategory, getMetricName());
		return rv;
	}

	@Override
	public ModelGraph getModelGraph() {
		return getOwner().getModelGraph();
	}
	
	@Override
	public Machine getMachine() {
		return getOwner().getMachine();
	}
	
	@Override
	public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
		return getOwner().getAssociatedMachinesOrLink(mapper);
	}
	
	@Override
	public boolean isAssociatedWithApp(Application app) {
		return getOwner().isAssociatedWithApp(app);
	}
	
	@Override
	public boolean isAssociatedWithAppRightward(Application app) {
		return getOwner().isAssociatedWithAppRightward(app);
	}
	
	@Override
	public boolean isAssociatedForMap(ModelElement modelElement) {
		return getOwner().isAssociatedForMap(modelElement);
	}
	
	@Override
	public boolean isAssociatedForTable(ModelElement modelElement) {
		return getOwner().isAssociatedForTable(modelElement);
	}

	
	@Override
	public MetricDisplayInformation[] getPossibleAlertFields() {
		List<MetricDisplayField> list = descriptor.getMetricDisplayFields();
		// One display field per descriptor field, in ordinal order.
		return list.toArray( new MetricDisplayInformation[list.size()] );
	}
	
	
	@Override
	protected boolean shouldBeFaded() {
		// Faded when the raw metric reports no recent data.
		return !metric.hasRecentData();
	}
	
	@Override
	protected void removeThyself() {
		// Remove the owning GenericMetricStore map entry...
		metricStore.removeMetric(this);
		
		// ...and remove us from the ModelGraph HashMap
		super.removeThyself();
	}
	

	
	
	/*============*
	 * Persistence
	 *============*/
	
	private static final int IdentifyingInformationVersion = 1;
	
	/**
	 * The write order here (version, owner type, owner data, metric name) must match the read
	 * order in the static findByIdentifyingInformation.
	 */
	@Override
	public void encodeIdentifyingInformation(DataOutputStream dout)
			throws IOException
	{
		// Unique identifier
		dout.writeInt(IdentifyingInformationVersion);
		
		// Locate our owner
		dout.writeUTF( TypeName.Process.getName() );
		getOwner().encodeIdentifyingInformation(dout);
		
		// Finally, us
		dout.writeUTF( getMetricName() );
	}

	@Override
	public GenericMetric findByIdentifyingInformation(DataInputStream din)
			throws IOException
	{
		return findByIdentifyingInformation( getModelGraph(), din );
	}
	
	public static GenericMetric findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream din)
			throws IOException
	{
		// Unique identifier
		final int version = din.readInt();
		// Any version other than 1 is rejected before the rest of the stream is read.
		if(version != IdentifyingInformationVersion) throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for GenericMetric: "+version);
		
		// Process
		final String ownerType = din.readUTF();
		if(!TypeName.Process.getName().equals(ownerType))  throw new IOException("Unexpected owner type for GenericMetric: "+ownerType);
		// Consumes the owner's identifying bytes that encodeIdentifyingInformation wrote through
		// getOwner().
		ProcessPool process = ProcessPool.findByIdentifyingInformation(modelGraph, din);
		
		// Finally locate us
		final String metricName = din.readUTF();
		// The metric is found by name, not by GUID, so if several map entries share a name, the
		// first one found in the store's map iteration is returned.
		GenericMetricStore metricStore = process.findGenericMetricStore();
		// Both a missing store and a missing metric are reported as IOExceptions naming the
		// process, its machine and the metric.
		if(metricStore == null)  throw new IOException("Failed to locate GenericMetricStore: "+process.getName()+" on "+process.getMachine().getName()+" "+metricName);
		GenericMetric metric = metricStore.findGenericMetric(metricName);
		if(metric == null)  throw new IOException("Failed to locate GenericMetric: "+process.getName()+" on "+process.getMachine().getName()+" "+metricName);
		return metric;
	}
	
	
}
