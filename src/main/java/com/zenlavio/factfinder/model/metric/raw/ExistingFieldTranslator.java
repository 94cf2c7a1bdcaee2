/*
 * Holds a lookup from each display metric to the raw fields that feed it. Subclasses fill it
 * through addSingle or addDouble, and getField reads it, returning null for any metric never
 * registered. addDouble refuses a pair unless both fields agree on max type, numeric type, CSV
 * scalarization type and units, so a two-field entry can be summed and translated as one value.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ExistingFieldTranslator <T extends RawDataPointField> implements FieldTranslator<T> {
   public static final long serialVersionUID = 5769985292085877419L;

   /**
    * Registering the same key again replaces its earlier list.
    */
   private final HashMap<MetricDisplayInformation, List<T>> map = new HashMap<MetricDisplayInformation, List<T>>();

   public List<T> getField(MetricDisplayInformation metricScalar) {
      // Hands back the stored list itself, and single-field entries are immutable.
      final List<T> answer = map.get(metricScalar);
      return answer;
   }

   protected void addSingle(final MetricDisplayInformation first, T fieldFirst) {
      map.put(first, Collections.<T>singletonList(fieldFirst));
   }

   protected void addDouble(final MetricDisplayInformation first, final T fieldFirst, final T fieldSecond) {
      if (fieldFirst.getMaxType() != fieldSecond.getMaxType())
         throw new IllegalArgumentException("Fields must have the same MaxType " + fieldFirst + " " + fieldSecond);
      if (fieldFirst.numType() != fieldSecond.numType())
         throw new IllegalArgumentException("Fields must have the same NumType " + fieldFirst + " " + fieldSecond);
      if (fieldFirst.getCsvScalarType() != fieldSecond.getCsvScalarType())
         throw new IllegalArgumentException("Fields must have the same ScalarizationType " + fieldFirst + " " + fieldSecond);
      // StringUtils.equals counts two null units as equal.
      if (!StringUtils.equals(fieldFirst.getUnits(), fieldSecond.getUnits()))
         throw new IllegalArgumentException("Fields must have the same Units " + fieldFirst + " " + fieldSecond);

      final List<T> fields = new ArrayList<T>(2);
      fields.add(fieldFirst);
      fields.add(fieldSecond);
      map.put(first, fields);
   }
}
