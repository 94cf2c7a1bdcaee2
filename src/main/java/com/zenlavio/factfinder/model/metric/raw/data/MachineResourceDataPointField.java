/*
 * Defines six operating-system resource readings: CPU and memory percentages, sent and received
 * network byte totals, and page-in and page-out counts. Each answers the RawDataPointField
 * accessors with constant values. Percentages are FIXED_POINT and averaged, byte totals are LONG
 * and page counts INT, both summed, and every field returns MaxType.NONE. MyFieldTranslator maps
 * display metric types to these fields, including rate-named types served by the byte fields and
 * two combined types that draw on both byte fields. It reports OsResource as the CSV category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

public enum MachineResourceDataPointField implements RawDataPointField {
    /**
     * Shares the AggregateCpuPercentage key with HostSystemDataPointField.Cpu but declares
     * FIXED_POINT rather than INT, so code reading this key must use the enum that matches its
     * source.
     */
    Cpu {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.FIXED_POINT;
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
     * FIXED_POINT and averaged, the same treatment as Cpu.
     */
    Memory {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.FIXED_POINT;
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
     * Unlike the KBps rate fields in HostSystemDataPointField, this is a LONG byte total reduced
     * by Sum, with units bytes and CSV name BytesSent.
     */
    SentNetworkBytes {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName() {
            return "TotalNetworkBytesSent";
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
    /**
     * Mirror of SentNetworkBytes for the received direction, written to CSV as BytesReceived.
     */
    ReceivedNetworkBytes {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName() {
            return "TotalNetworkBytesReceived";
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
     * Page counts are INT and summed. The dictionary keys PagesInput and PagesOutput differ from
     * the CSV names PagesIn and PagesOut.
     */
    PagesIn {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "PagesInput";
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
            return "PagesIn";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    PagesOut {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "PagesOutput";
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
            return "PagesOut";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },;
    /**
     * Cached because values() allocates a new array per call; getFields returns this instance.
     */
    public static final MachineResourceDataPointField[] Fields = values();
    /**
     * Initialized after every constant and Fields, so its initializer block sees all six fields.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<MachineResourceDataPointField>() {

        // Explicit serialization identifier for this anonymous translator class.
        public static final long serialVersionUID = -3558464522429935128L;

        {
            // Cpu, Memory and the two page metric types each map to exactly one field of the same
            // name.
            this.addSingle(MetricDisplayInformation.MetricType.Cpu, Cpu);
            this.addSingle(MetricDisplayInformation.MetricType.Memory, Memory);
            this.addSingle(MetricDisplayInformation.MetricType.PagesIn, PagesIn);
            this.addSingle(MetricDisplayInformation.MetricType.PagesOut, PagesOut);
            this.addSingle(MetricDisplayInformation.MetricType.SentNetworkBytes, SentNetworkBytes);
            // The rate-named SentNetworkKBps metric type resolves to the byte-total field, whose
            // units stay bytes; nothing in this enum converts bytes to KBps. ReceivedNetworkKBps
            // follows the same pattern below.
            this.addSingle(MetricDisplayInformation.MetricType.SentNetworkKBps, SentNetworkBytes);
            this.addSingle(MetricDisplayInformation.MetricType.ReceivedNetworkBytes, ReceivedNetworkBytes);
            this.addSingle(MetricDisplayInformation.MetricType.ReceivedNetworkKBps, ReceivedNetworkBytes);
            // TotalNetworkBytes and NetworkIo both register the same sent-then-received pair
            // through addDouble, so the two metric types draw on identical inputs.
            this.addDouble(MetricDisplayInformation.MetricType.TotalNetworkBytes, SentNetworkBytes, ReceivedNetworkBytes);
            this.addDouble(MetricDisplayInformation.MetricType.NetworkIo, SentNetworkBytes, ReceivedNetworkBytes);
        }

        // Returns the shared cached array, not a copy.
        @Override
        public MachineResourceDataPointField[] getFields() {
            return MachineResourceDataPointField.Fields;
        }

        // CSV category name for the operating-system resource fields.
        @Override
        public String getCsvCategory() {
            return "OsResource";
        }
    };
}
