/*
 * Describes the raw fields of a server request data point and maps display metric types onto them.
 * Each enum constant supplies one field's settings through its own method bodies: number type, max
 * type, dictionary key, CSV name, CSV scalar and units. Static initialization first creates the
 * constants, then caches them in Fields, then builds MyFieldTranslator. The translator's getFields
 * returns that cache, and its instance initializer registers each metric type against a single
 * field under the CSV category "ProtocolHealth". Several metric types share one field, so the
 * translator's table is many-to-one.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * The constant name, getDictionaryName and getCsvName are three independent identifiers. Renaming
 * a constant changes neither string, and the two strings may differ from each other, as they do
 * for NumCompletedResponses and NumErrors.
 */
public enum ServerRequestDataPointField implements RawDataPointField
{
    /**
     * The summed response time in ms is held as LONG, while MaxResponseTime uses INT. The CSV
     * scalar Sum goes with MaxType NONE here, the same pairing used by every other total and count
     * in this enum.
     */
    TotalResponseTime
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        
        @Override
        public NumType numType()
        {
            return NumType.LONG;
        }

        
        @Override
        public String getDictionaryName()
        {
            return "TotalResponseTime";
        }
        
        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits()
        {
            return "ms";
        }
        
        @Override
        public String getCsvName()
        {
            return "TotalResponseTime";
        }
        
    },
    /**
     * The dictionary key is "NumCompletedResponses" but the CSV column is "ResponseCount", so a
     * lookup by one name will not match the other.
     */
    NumCompletedResponses
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        
        @Override
        public NumType numType()
        {
            return NumType.INT;
        }

        
        @Override
        public String getDictionaryName()
        {
            return "NumCompletedResponses";
        }
        
        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits()
        {
            return "responses";
        }
        
        @Override
        public String getCsvName()
        {
            return "ResponseCount";
        }
        
    },
    /**
     * This is the only field in this enum whose max type is DOWNSAMPLES_AS_MAX, and the only one
     * whose CSV scalar is Max rather than Sum; the two settings are kept together.
     */
    MaxResponseTime
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.DOWNSAMPLES_AS_MAX;
        }
        
        @Override
        public NumType numType()
        {
            return NumType.INT;
        }

        
        @Override
        public String getDictionaryName()
        {
            return "MaxResponseTime";
        }
        
        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Max;
        }
        
        @Override
        public String getUnits()
        {
            return "ms";
        }
        
        @Override
        public String getCsvName()
        {
            return "MaxResponseTime";
        }
        
    },
    /**
     * The byte total is held as LONG, and it backs every TotalBytes and NetworkIo metric type
     * registered in the translator below.
     */
    TotalBytes
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        
        @Override
        public NumType numType()
        {
            return NumType.LONG;
        }

        
        @Override
        public String getDictionaryName()
        {
            return "TotalBytes";
        }
        
        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits()
        {
            return "bytes";
        }
        
        @Override
        public String getCsvName()
        {
            return "TotalBytes";
        }
        
    },
    /**
     * The CSV column is "Errors", while the dictionary key and the constant name are both
     * "NumErrors".
     */
    NumErrors
    {    
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        
        @Override
        public NumType numType()
        {
            return NumType.INT;
        }

        
        @Override
        public String getDictionaryName()
        {
            return "NumErrors";
        }
        
        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits()
        {
            return "errors";
        }
        
        @Override
        public String getCsvName()
        {
            return "Errors";
        }
        
    };
    
    
    /**
     * Holds one cached result of values() in declaration order. Because values() builds a new
     * array on each call, getFields hands out this single shared array instead, and reordering the
     * constants changes the field order callers see.
     */
    public static final ServerRequestDataPointField[] Fields = ServerRequestDataPointField.values();
    /**
     * Static fields initialize in textual order, so Fields is already assigned when this
     * translator is constructed. Moving this declaration above Fields would make getFields return
     * null if it were called while the translator is being built.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<ServerRequestDataPointField>()
    {
        // This is the Java serialization version id; changing it stops instances serialized under
        // the old value from being read back.
        public static final long serialVersionUID = 4752046773521924582L;

        @Override
        public ServerRequestDataPointField[] getFields()
        {
            return Fields;
        }

        // This category string labels this translator's CSV output; the response and virtual
        // machine translators return different categories.
        @Override
        public String getCsvCategory()
        {
            return ("ProtocolHealth");
        }
        {
            // This instance initializer runs when the anonymous translator is constructed, after
            // the superclass constructor, and each call binds one metric type to one field. The
            // FrontEnd, BackEnd and Request variants of response time, load, max response time and
            // errors map to the same field as their base type. TotalBytes, TotalBytesRequest and
            // every NetworkIo variant all share the single TotalBytes field.
            addSingle(MetricType.ResponseTime, TotalResponseTime);
            addSingle(MetricType.ResponseTimeFrontEnd, TotalResponseTime);
            addSingle(MetricType.ResponseTimeBackEnd, TotalResponseTime);
            addSingle(MetricType.ResponseTimeRequest, TotalResponseTime);
            addSingle(MetricType.TotalResponseCount, NumCompletedResponses);
            addSingle(MetricType.Load, NumCompletedResponses);
            addSingle(MetricType.LoadFrontEnd, NumCompletedResponses);
            addSingle(MetricType.LoadBackEnd, NumCompletedResponses);
            addSingle(MetricType.LoadRequest, NumCompletedResponses);
            addSingle(MetricType.MaxResponseTime, MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeFrontEnd, MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeBackEnd, MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeRequest, MaxResponseTime);
            addSingle(MetricType.Errors, NumErrors);
            addSingle(MetricType.ErrorsFrontEnd, NumErrors);
            addSingle(MetricType.ErrorsBackEnd, NumErrors);
            addSingle(MetricType.ErrorsRequest, NumErrors);
            addSingle(MetricType.TotalBytes, TotalBytes);
            addSingle(MetricType.TotalBytesRequest, TotalBytes);
            addSingle(MetricType.NetworkIo, TotalBytes);
            addSingle(MetricType.NetworkIoFrontEnd, TotalBytes);
            addSingle(MetricType.NetworkIoBackEnd, TotalBytes);
        }
    };
}
