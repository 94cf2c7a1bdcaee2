/*
 * Wraps another metric data object, reuses its time selection and, when enabled, converts each y
 * value through a UnitConverter.
 */
package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.model.metric.units.UnitConverter;

public class ScalingMetricData extends FrozenMetricData {
   private final UnitConverter unitConverter;
   private boolean scaledData;

   public ScalingMetricData(AMetricData base, UnitConverter unitConverter) {
      super(base.getTimeSelection(), base);
      this.unitConverter = unitConverter;
   }

   public void setScaling(boolean enabled) {
      this.scaledData = enabled;
   }

   @Override
   public double getYValue(int index) {
      double value = super.getYValue(index);
      // Scaling stays off until setScaling(true); NaN gaps bypass the converter and remain NaN.
      if (scaledData && !Double.isNaN(value)) {
         final double scaledValue = unitConverter.convert(value).doubleValue();
         return scaledValue;
      } else {
         return value;
      }
   }


}
