/*
 * Supplies the component metrics that a rollup combines; implementations are also
 * BlueSerializable.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Collection;

public interface RollupMetricFinder extends BlueSerializable {
	public Collection<? extends IMetric> getRollupComponents();
}
