/*
 * Describes one field of a generic metric (a name, a unit, a position and a numeric type) as a
 * RawDataPointField whose name serves as both its dictionary name and its CSV name. The CSV scalar
 * type is looked up through MetricDisplayManager with the field itself as the key, so that lookup
 * depends on the equals and hashCode defined here. The name is interned on construction and again
 * after deserialization.
 */
package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

import java.io.IOException;
import java.io.ObjectInputStream;

public class GenericDataPointField implements RawDataPointField
{
	public static final long serialVersionUID = 3170679761401257961L;
	
	/**
	 * Not final, because readObject must replace the deserialized string with its interned copy.
	 */
	private String metricFieldName;
	private final String metricFieldUnit;
	/**
	 * Position within the owning descriptor's field list; GenericMetricDescriptor.addField sets it
	 * to the list size before appending, so the first field is 0.
	 */
	private final int ordinal;
	private final NumType numType;
	
	
	
	public GenericDataPointField(String metricFieldName, String metricFieldUnit, int ordinal, NumType numType) {
		this.metricFieldName = metricFieldName.intern();
		this.metricFieldUnit = metricFieldUnit;
		this.ordinal = ordinal;
		this.numType = numType;
	}

	
	@Override
	public String getUnits() {
		return metricFieldUnit;
	}
	
	@Override
	public int ordinal() {
		return ordinal;
	}
	
	@Override
	public MaxType getMaxType() {
		return MaxType.NONE;
	}
	
	@Override
	public NumType numType() {
		return numType;
	}
	
	@Override
	public ScalarType getCsvScalarType() {
		return MetricDisplayManager.getField(this).getCsvScalarType();
	}
	
	@Override
	public String getDictionaryName() {
		return metricFieldName;
	}
	
	@Override
	public String getCsvName() {
		return metricFieldName;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof GenericDataPointField))
			return false;
		GenericDataPointField that = (GenericDataPointField)obj;
		// All four values must match, so two fields with the same name and unit but different
		// ordinals are distinct.
		return this.ordinal == that.ordinal && this.numType == that.numType
				&& this.metricFieldName.equals(that.metricFieldName)
				&& this.metricFieldUnit.equals(that.metricFieldUnit);
	}
	
	@Override
	public int hashCode() {
		// XOR of the same four values that equals compares, which keeps equal fields hashing
		// alike.
		return metricFieldName.hashCode() ^ metricFieldUnit.hashCode() ^ ordinal ^ numType.hashCode();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Only "copy" String if we read the object from a stream (deserialize)
		metricFieldName = metricFieldName.intern();
	}
	
}
