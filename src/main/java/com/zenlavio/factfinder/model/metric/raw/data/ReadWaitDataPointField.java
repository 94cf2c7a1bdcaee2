/*
 * Describes each field of a raw data point used for response, pending-read, stall and network-byte
 * figures, with the same six fixed properties per constant as the other field enums. The static
 * translator maps many display metric types onto few fields. Plain, front-end and back-end
 * variants of one metric share a single field, and four combined network metrics each pair the
 * sent-byte and received-byte fields. The translator reports the cached constant array under the
 * "DependencyHealth" CSV category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * Fields that can be found on a raw data point used for Resource Read/Wait
 * calculations (NET IO Bytes, latency, etc.)
 */
public enum ReadWaitDataPointField implements RawDataPointField {
    /**
     * A LONG millisecond total summed in CSV. It is the one field behind ResponseTime and its
     * front-end and back-end variants.
     */
    TotalResponseTime {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "TotalResponseTime";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits() {
            return "ms";
        }
        
        @Override
        public String getCsvName() {
            return "TotalResponseTime";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * The only field in these enums with the units "responses". It backs four metric types:
     * TotalResponseCount, Load, LoadBackEnd and LoadFrontEnd.
     */
    NumCompletedResponses {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "NumCompletedResponses";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits() {
            return "responses";
        }
        
        @Override
        public String getCsvName() {
            return "ResponseCount";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Averaged in CSV with USES_MAX, the same pairing QueueLength uses for machine storage; every
     * other field here except the two stall and pending counts uses a different MaxType.
     */
    NumPendingReads {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "NumPendingReads";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }
        
        @Override
        public String getUnits() {
            return "count";
        }
        
        @Override
        public String getCsvName() {
            return "PendingReads";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.USES_MAX;
        }
    },
    /**
     * The CSV name HungTransactions shares no wording with the dictionary name NumStalledReads, so
     * searching CSV output for "Stalled" will not find this field.
     */
    NumStalledReads {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "NumStalledReads";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }
        
        @Override
        public String getUnits() {
            return "count";
        }
        
        @Override
        public String getCsvName() {
            return "HungTransactions";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.USES_MAX;
        }
    },
    /**
     * Sent and received byte counts are LONG sums. They are used singly, by direction, and
     * together in every paired network metric below.
     */
    SentNetworkBytes {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "BytesSent";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits() {
            return "bytes";
        }
        
        @Override
        public String getCsvName() {
            return "BytesSent";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    ReceivedNetworkBytes {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "BytesReceived";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits() {
            return "bytes";
        }
        
        @Override
        public String getCsvName() {
            return "BytesReceived";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Failed connection attempts are an INT count summed in CSV and shared by the plain, front-end
     * and back-end metrics.
     */
    ConnectsFailed {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "ConnectsFailed";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }
        
        @Override
        public String getUnits() {
            return "count";
        }
        
        @Override
        public String getCsvName() {
            return "ConnectsFailed";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * The only field in this enum with DOWNSAMPLES_AS_MAX and the only one with Max as its CSV
     * scalar. It is declared INT, whereas the TotalResponseTime total is LONG.
     */
    MaxResponseTime {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "MaxResponseTime";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Max;
        }
        
        @Override
        public String getUnits() {
            return "ms";
        }
        
        @Override
        public String getCsvName() {
            return "MaxResponseTime";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.DOWNSAMPLES_AS_MAX;
        }
    };
    
    /**
     * Cached result of values(), in declaration order; it is assigned before the translator below
     * is created.
     */
    public static final ReadWaitDataPointField[] Fields = ReadWaitDataPointField.values();
    /**
     * Built once during enum class initialization. It registers 25 single mappings and 4 paired
     * mappings.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<ReadWaitDataPointField>() {
        public static final long serialVersionUID = 9191436088821511562L;
        
        {
            // Single
            addSingle(MetricType.ResponseTime, ReadWaitDataPointField.TotalResponseTime);
            // Front-end and back-end variants register against the same field as the unqualified
            // metric, so the field alone does not tell which variant was asked for.
            addSingle(MetricType.ResponseTimeBackEnd, ReadWaitDataPointField.TotalResponseTime);
            addSingle(MetricType.ResponseTimeFrontEnd, ReadWaitDataPointField.TotalResponseTime);
            addSingle(MetricType.TotalResponseCount, ReadWaitDataPointField.NumCompletedResponses);
            addSingle(MetricType.Load, ReadWaitDataPointField.NumCompletedResponses);
            addSingle(MetricType.LoadBackEnd, ReadWaitDataPointField.NumCompletedResponses);
            addSingle(MetricType.LoadFrontEnd, ReadWaitDataPointField.NumCompletedResponses);
            addSingle(MetricType.MaxResponseTime, ReadWaitDataPointField.MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeFrontEnd, ReadWaitDataPointField.MaxResponseTime);
            addSingle(MetricType.MaxResponseTimeBackEnd, ReadWaitDataPointField.MaxResponseTime);
            addSingle(MetricType.FailedConnections, ReadWaitDataPointField.ConnectsFailed);
            addSingle(MetricType.FailedConnectionsFrontEnd, ReadWaitDataPointField.ConnectsFailed);
            addSingle(MetricType.FailedConnectionsBackEnd, ReadWaitDataPointField.ConnectsFailed);
            // Direction follows the data flow: bytes going to the back end and bytes from the
            // front end both read SentNetworkBytes. Bytes from the back end and bytes to the front
            // end read ReceivedNetworkBytes.
            addSingle(MetricType.NetworkIoToBackEnd, ReadWaitDataPointField.SentNetworkBytes);
            addSingle(MetricType.NetworkIoFromFrontEnd, ReadWaitDataPointField.SentNetworkBytes);
            addSingle(MetricType.SentNetworkBytes, ReadWaitDataPointField.SentNetworkBytes);
            addSingle(MetricType.NetworkIoFromBackEnd, ReadWaitDataPointField.ReceivedNetworkBytes);
            addSingle(MetricType.NetworkIoToFrontEnd, ReadWaitDataPointField.ReceivedNetworkBytes);
            addSingle(MetricType.ReceivedNetworkBytes, ReadWaitDataPointField.ReceivedNetworkBytes);
            addSingle(MetricType.PendingReads, ReadWaitDataPointField.NumPendingReads);
            addSingle(MetricType.PendingReadsBackEnd, ReadWaitDataPointField.NumPendingReads);
            addSingle(MetricType.PendingReadsFrontEnd, ReadWaitDataPointField.NumPendingReads);
            addSingle(MetricType.Stalls, ReadWaitDataPointField.NumStalledReads);
            addSingle(MetricType.StallsBackEnd, ReadWaitDataPointField.NumStalledReads);
            addSingle(MetricType.StallsFrontEnd, ReadWaitDataPointField.NumStalledReads);
            
            // Double
            addDouble(MetricType.TotalNetworkBytes,
                      ReadWaitDataPointField.SentNetworkBytes,
                      ReadWaitDataPointField.ReceivedNetworkBytes);
            // All four paired network metrics list the same two fields in the same order, sent
            // before received. They differ only in the metric type they register.
            addDouble(MetricType.NetworkIo,
                      ReadWaitDataPointField.SentNetworkBytes,
                      ReadWaitDataPointField.ReceivedNetworkBytes);
            addDouble(MetricType.NetworkIoBackEnd,
                      ReadWaitDataPointField.SentNetworkBytes,
                      ReadWaitDataPointField.ReceivedNetworkBytes);
            addDouble(MetricType.NetworkIoFrontEnd,
                      ReadWaitDataPointField.SentNetworkBytes,
                      ReadWaitDataPointField.ReceivedNetworkBytes);
        }
        
        // Returns the shared cached array, not a copy, so every caller sees the same instance.
        @Override
        public ReadWaitDataPointField[] getFields() {
            return ReadWaitDataPointField.Fields;
        }
        
        // Every field in this enum reports this single category, whichever metric type it backs.
        @Override
        public String getCsvCategory() {
            return "DependencyHealth";
        }
    };
}
