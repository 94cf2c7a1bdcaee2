/*
 * Defines four host-level readings: CPU and memory percentages plus sent and received network
 * rates. Each one answers the RawDataPointField accessors with a fixed storage type, dictionary
 * key, CSV reduction, units, CSV name and max handling. All four return ScalarType.Average and
 * MaxType.NONE. MyFieldTranslator maps each same-named display metric type to its own field and
 * ties NetworkIo to the sent and received pair together. It reports HostResource as the CSV
 * category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

public enum HostSystemDataPointField implements RawDataPointField {
    /**
     * Stored as INT here, whereas MachineResourceDataPointField.Cpu uses the same
     * AggregateCpuPercentage key with FIXED_POINT; the numeric type comes from the enum, not from
     * the key.
     */
    Cpu {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "AggregateCpuPercentage";
        }

        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }

        @Override
        public String getUnits() {
            return "%";
        }

        @Override
        public String getCsvName() {
            return "Cpu";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Same shape as Cpu: INT percentage under an Aggregate dictionary key, averaged for CSV.
     */
    Memory {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "AggregateMemoryPercentage";
        }

        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }

        @Override
        public String getUnits() {
            return "%";
        }

        @Override
        public String getCsvName() {
            return "Memory";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Rates are LONG, unlike the INT percentages, and are still reduced by Average, as is every
     * field in this enum.
     */
    SentNetworkKBps {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName() {
            return "TotalNetworkKBpsSent";
        }

        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }

        @Override
        public String getUnits() {
            return "KBps";
        }

        // CSV name NetKBpsSent differs from the dictionary key TotalNetworkKBpsSent; the received
        // field follows the same pattern.
        @Override
        public String getCsvName() {
            return "NetKBpsSent";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    ReceivedNetworkKBps {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName() {
            return "TotalNetworkKBpsReceived";
        }

        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Average;
        }

        @Override
        public String getUnits() {
            return "KBps";
        }

        @Override
        public String getCsvName() {
            return "NetKBpsReceived";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },;
    /**
     * Cached because values() allocates a fresh array per call; getFields returns this instance.
     */
    public static final HostSystemDataPointField[] Fields = values();
    /**
     * Built after the constants and Fields during class initialization, so the initializer block
     * can reference every constant.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<HostSystemDataPointField>() {

        // Explicit serialization identifier for this anonymous translator class.
        public static final long serialVersionUID = -3688217784497189547L;

        {
            // Each of the first four metric types maps to exactly one field of the same name.
            this.addSingle(MetricDisplayInformation.MetricType.Cpu, Cpu);
            this.addSingle(MetricDisplayInformation.MetricType.Memory, Memory);
            this.addSingle(MetricDisplayInformation.MetricType.SentNetworkKBps, SentNetworkKBps);
            this.addSingle(MetricDisplayInformation.MetricType.ReceivedNetworkKBps, ReceivedNetworkKBps);
            // NetworkIo is the only registration here naming two fields, sent then received. In
            // ClientRequestDataPointField, by contrast, the same metric type maps to a single
            // TotalBytes field.
            this.addDouble(MetricDisplayInformation.MetricType.NetworkIo, SentNetworkKBps, ReceivedNetworkKBps);
        }

        // Returns the shared cached array, not a copy.
        @Override
        public HostSystemDataPointField[] getFields() {
            return HostSystemDataPointField.Fields;
        }

        // CSV category name for this enum's fields.
        @Override
        public String getCsvCategory() {
            return "HostResource";
        }
    };
}
