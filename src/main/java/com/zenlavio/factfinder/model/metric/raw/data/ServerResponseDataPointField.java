/*
 * Describes the raw fields of a server response data point and maps display metric types onto them
 * for the CSV category "ProcessIpPortHealth". Each constant answers the RawDataPointField queries
 * for one field: number type, max type, dictionary key, CSV name, CSV scalar and units. Fields
 * caches values() and is initialized before MyFieldTranslator, whose getFields returns it. The
 * translator's instance initializer binds most metric types to one field with addSingle. It binds
 * the combined network metrics to the sent and received byte fields together with addDouble.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * TotalResponseTime, NumCompletedResponses and MaxResponseTime repeat the names, number types,
 * units and CSV settings used in ServerRequestDataPointField. They are still separate constants of
 * a separate enum, so a change to one enum does not carry over to the other.
 */
public enum ServerResponseDataPointField implements RawDataPointField  
{
    /**
     * The summed response time in ms is held as LONG, with the CSV scalar Sum and MaxType NONE.
     */
    TotalResponseTime
    {
        @Override
        public RawDataPointField.MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        @Override
        public RawDataPointField.NumType numType()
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
     * The CSV column "ResponseCount" differs from the dictionary key "NumCompletedResponses".
     */
    NumCompletedResponses
    {
        @Override
        public RawDataPointField.MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        @Override
        public RawDataPointField.NumType numType()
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
     * The constant name differs from its dictionary key and CSV name, which are both "BytesSent".
     */
    SentNetworkBytes
    {
        @Override
        public RawDataPointField.MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        @Override
        public RawDataPointField.NumType numType()
        {
            return NumType.LONG;
        }

        @Override
        public String getDictionaryName()
        {
            return "BytesSent";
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
            return "BytesSent";
        }

    },
    /**
     * This mirrors SentNetworkBytes, with "BytesReceived" as both the dictionary key and the CSV
     * name. Both byte fields are LONG sums.
     */
    ReceivedNetworkBytes
    {
        @Override
        public RawDataPointField.MaxType getMaxType()
        {
            return MaxType.NONE;
        }
        @Override
        public RawDataPointField.NumType numType()
        {
            return NumType.LONG;
        }

        @Override
        public String getDictionaryName()
        {
            return "BytesReceived";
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
            return "BytesReceived";
        }

    },
    /**
     * This is the only field in this enum with DOWNSAMPLES_AS_MAX, and it is matched by the Max
     * CSV scalar; the rest use NONE with Sum.
     */
    MaxResponseTime
    {
        @Override
        public RawDataPointField.MaxType getMaxType()
        {
            return MaxType.DOWNSAMPLES_AS_MAX;
        }
        @Override
        public RawDataPointField.NumType numType()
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

    };
    /**
     * Holds a cached copy of values() that getFields returns to every caller; its order follows
     * the constant declarations above.
     */
    public static final ServerResponseDataPointField[] Fields = ServerResponseDataPointField.values();
    /**
     * This is declared after Fields because static fields initialize in textual order. If the
     * order were swapped, getFields would see a null Fields during the translator's construction.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<ServerResponseDataPointField>()
    {
        // This is the Java serialization version id; changing it stops instances serialized under
        // the old value from being read back.
        public static final long serialVersionUID = 4121416099211894535L;

        @Override
        public ServerResponseDataPointField[] getFields()
        {
            return Fields;
        }

        @Override
        public String getCsvCategory()
        {
            return ("ProcessIpPortHealth");
        }
        {
            // Response time, load and max response time each cover their base, BackEnd and
            // FrontEnd metric types with one field apiece. Unlike the request translator, this one
            // registers no Request variants.
            addSingle(MetricType.ResponseTime, TotalResponseTime);
            addSingle(MetricType.ResponseTimeBackEnd, TotalResponseTime);
            addSingle(MetricType.ResponseTimeFrontEnd, TotalResponseTime);
            addSingle(MetricType.TotalResponseCount, NumCompletedResponses);
            addSingle(MetricType.Load, NumCompletedResponses);
            addSingle(MetricType.LoadBackEnd, NumCompletedResponses);
            addSingle(MetricType.LoadFrontEnd, NumCompletedResponses);
            addSingle(MetricType.MaxResponseTime, MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeFrontEnd, MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeBackEnd, MaxResponseTime);
            // NetworkIoFromFrontEnd and NetworkIoToBackEnd both read ReceivedNetworkBytes.
            // NetworkIoToFrontEnd and NetworkIoFromBackEnd, registered just below, both read
            // SentNetworkBytes. Each group also includes its plain directional metric type.
            addSingle(MetricType.NetworkIoFromFrontEnd, ReceivedNetworkBytes);
            addSingle(MetricType.NetworkIoToBackEnd, ReceivedNetworkBytes);
            addSingle(MetricType.ReceivedNetworkBytes, ReceivedNetworkBytes);
            addSingle(MetricType.NetworkIoToFrontEnd, SentNetworkBytes);
            addSingle(MetricType.NetworkIoFromBackEnd, SentNetworkBytes);
            addSingle(MetricType.SentNetworkBytes, SentNetworkBytes);
            // Each addDouble call binds one metric type to two fields, with sent bytes always
            // first and received bytes second. NetworkIo here uses both byte fields, whereas the
            // request translator binds NetworkIo to its single TotalBytes field.
            addDouble(MetricType.TotalNetworkBytes, SentNetworkBytes, ReceivedNetworkBytes);
            addDouble(MetricType.NetworkIo, SentNetworkBytes, ReceivedNetworkBytes);
            addDouble(MetricType.NetworkIoBackEnd, SentNetworkBytes, ReceivedNetworkBytes);
            addDouble(MetricType.NetworkIoFrontEnd, SentNetworkBytes, ReceivedNetworkBytes);
        }
    };
    
}
