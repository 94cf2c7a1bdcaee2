/*
 * Keeps display settings by metric field name in a HashMap. addItem builds a MetricDisplayField
 * and replaces any earlier one with the same name, and findField returns null for unknown names.
 */
package com.zenlavio.data;

import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashMap;

public class MetricDisplayConfig implements XstreamSerializable {
	public static final long serialVersionUID = -60224828637817861L;
	private final HashMap<String, MetricDisplayField> map = new HashMap<>();

	public void addItem(final String name, final String label, final String units, final ScalarType type) {
		this.map.put(name, new MetricDisplayField(name, label, units, type));
	}

	public MetricDisplayField findField(final String name) {
		return this.map.get(name);
	}

}
