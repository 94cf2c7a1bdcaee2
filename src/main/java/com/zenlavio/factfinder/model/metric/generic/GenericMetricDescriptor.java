/*
 * Holds the ordered list of data point fields that defines a generic metric type. Fields are only
 * appended, each with an ordinal equal to its list position. Equality and hashing cover the whole
 * list, which lets GenericMetric canonicalize equal descriptors.
 */
package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.BlueSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the set of fields that define a generic metric type.
 */
public class GenericMetricDescriptor implements BlueSerializable {

	public static final long serialVersionUID = -7052387655699814900L;
	
	
	private final ArrayList<GenericDataPointField> fields = new ArrayList<GenericDataPointField>();
	
	
	
	public GenericMetricDescriptor()
	{ /* NOP */ }
	
	
	public void addField(String metricFieldName, String metricFieldUnit, RawDataPointField.NumType numType) {
		// The size before adding becomes the ordinal, so the third field added gets 2.
		int ordinal = fields.size();
		GenericDataPointField field = new GenericDataPointField(metricFieldName, metricFieldUnit, ordinal, numType);
		fields.add(field);
	}
	
	public List<GenericDataPointField> getFields() {
		// Callers get a read-only view; fields can only be added through addField.
		return BlueCollections.unmodifiableList(fields);
	}
	
	public List<MetricDisplayField> getMetricDisplayFields() {
		ArrayList<MetricDisplayField> list = new ArrayList<MetricDisplayField>();
		for(GenericDataPointField field : fields) {
			// Produces one display field per data point field, in ordinal order.
			MetricDisplayField displayField = MetricDisplayManager.getField(field);
			list.add(displayField);
		}
		return list;
	}
	

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof GenericMetricDescriptor))
			return false;
		GenericMetricDescriptor that = (GenericMetricDescriptor)obj;
		// List equality makes order significant: the same fields added in another order give
		// different ordinals and are not equal.
		return this.fields.equals(that.fields);
	}

	@Override
	public int hashCode() {
		return fields.hashCode();
	}

}
