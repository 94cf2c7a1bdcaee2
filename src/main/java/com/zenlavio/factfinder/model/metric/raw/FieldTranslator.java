package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.util.io.BlueSerializable;

import java.util.List;

/**
 * Each MetricScalar may have 0, 1, or multiple corresponding RawFields. All metrics
 * from the same source must have the same RawFields in EventNodes.
 * 
 * <p>Each Source and Scalar pair has the same RawFields.
 */
public interface FieldTranslator <T extends RawDataPointField> extends BlueSerializable {
   /**
    * All fields this translator can map to. Metric uses them to build its buffer and to answer
    * hasData().
    */
   public T[] getFields();

   /**
    * The field may be null
    * @return null if the metricScalar does not exist
    */
   public List<T> getField(MetricDisplayInformation metricScalar);

   /**
    * Returns the category for raw CSV
    */
   public String getCsvCategory();
}
