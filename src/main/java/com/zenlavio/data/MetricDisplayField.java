/*
 * Immutable display description of one metric field: a name, one label that serves as both the
 * short and the long name, one units string that serves as both unit names, and a scalar type.
 * Equality and hashing use all four values.
 */
package com.zenlavio.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ScalarType;

import java.awt.Color;

import org.apache.commons.lang3.ObjectUtils;

public class MetricDisplayField implements MetricDisplayInformation {
	public static final long serialVersionUID = 6909021411613891660L;

	private final String fieldName;
	private final String fieldLabel;
	private final String fieldUnits;
	private final ScalarType scalarType;

	public MetricDisplayField(final String fieldName, final String fieldLabel, final String fieldUnits, final ScalarType scalarType) {
		super();
		this.fieldName = fieldName;
		this.fieldLabel = fieldLabel;
		this.fieldUnits = fieldUnits;
		this.scalarType = scalarType;
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public String getShortName() {
		return this.fieldLabel;
	}
	@Override
	public String getLongName() {
		return this.fieldLabel;
	}

	@Override
	public String getShortUnitsName() {
		return this.fieldUnits;
	}

	@Override
	public String getLongUnitsName() {
		return this.fieldUnits;
	}

	@Override
	public ScalarType getScalarType() {
		return this.scalarType;
	}

	public ScalarType getCsvScalarType() {
		return this.scalarType;
	}

	/**
	 * Only the exact units string "%" counts as a 0 to 100 scale; null units give false.
	 */
	@Override
	public boolean isZeroToHundred() {
		return "%".equals(this.fieldUnits);
	}

	/**
	 * No colour is ever set.
	 */
	@Override
	public Color getColor() {
		return null;
	}

	@Override
	public String toString() {
		return this.fieldLabel;
	}

	/**
	 * fieldName and fieldLabel must be non-null on this object, units may be null on either side,
	 * and scalar types are compared by identity.
	 */
	@Override
	public boolean equals(final Object o) {
		if(!(o instanceof MetricDisplayField)) return false;
		final MetricDisplayField field = (MetricDisplayField)o;
		return this.fieldName.equals(field.fieldName) &&
				this.fieldLabel.equals(field.fieldLabel) &&
				ObjectUtils.equals(this.fieldUnits, field.fieldUnits) &&
				this.scalarType == field.scalarType;
	}

	/**
	 * Matches equals, because each of the four values feeds the XOR; only the units may be null.
	 */
	@Override
	public int hashCode() {
		return this.fieldName.hashCode() ^ this.fieldLabel.hashCode() ^ ObjectUtils.hashCode(this.fieldUnits) ^ this.scalarType.hashCode();
	}
}
