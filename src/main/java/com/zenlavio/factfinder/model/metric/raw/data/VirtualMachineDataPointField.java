/*
 * Describes the raw fields of a virtual machine data point and maps display metric types onto them
 * under the CSV category "VmResource". Each constant carries its own number type, max type,
 * dictionary key, CSV name, CSV scalar and units. Fields caches values() before MyFieldTranslator
 * is built, and the translator returns that cache from getFields. Unlike the two server enums,
 * this translator is typed as FieldTranslator<VirtualMachineDataPointField>, and Fields has
 * package visibility.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * The percentage and rate fields use the Average CSV scalar with MaxType NONE. BalloonMemory and
 * CpuReadyTime use Max with USES_MAX, so within this enum the scalar and the max type stay paired.
 */
public enum VirtualMachineDataPointField implements RawDataPointField
{
    /**
     * The dictionary key is "AggregateCpuPercentage" and the units are "%"; the value is stored as
     * INT and averaged in CSV output.
     */
    Cpu
     {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName()
        {
            return "AggregateCpuPercentage";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Average;
        }

        @Override
        public String getUnits()
        {
            return "%";
        }

        @Override
        public String getCsvName()
        {
            return "Cpu";
        }
        

    },
    /**
     * This follows the same pattern as Cpu: an INT percentage averaged in CSV output, under the
     * dictionary key "AggregateMemoryPercentage".
     */
    Memory
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName()
        {
            return "AggregateMemoryPercentage";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Average;
        }

        @Override
        public String getUnits()
        {
            return "%";
        }

        @Override
        public String getCsvName()
        {
            return "Memory";
        }
        

    },
    /**
     * The value is in KB under the dictionary key "VMMemCtlUsedInKB", and unlike Memory it is
     * reported as Max rather than Average.
     */
    BalloonMemory
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.USES_MAX;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName()
        {
            return "VMMemCtlUsedInKB";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Max;
        }

        @Override
        public String getUnits()
        {
            return "KB";
        }

        @Override
        public String getCsvName()
        {
            return "BalloonMemory";
        }

    },
    /**
     * The rate in KBps is held as LONG. Its CSV name "NetKBpsSent" differs from its dictionary key
     * "TotalNetworkKBpsSent".
     */
    SentNetworkKBps
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName()
        {
            return "TotalNetworkKBpsSent";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Average;
        }

        @Override
        public String getUnits()
        {
            return "KBps";
        }

        @Override
        public String getCsvName()
        {
            return "NetKBpsSent";
        }

    },
    /**
     * This mirrors SentNetworkKBps for received traffic, with the CSV name "NetKBpsReceived" and
     * the dictionary key "TotalNetworkKBpsReceived".
     */
    ReceivedNetworkKBps
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.NONE;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName()
        {
            return "TotalNetworkKBpsReceived";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Average;
        }

        @Override
        public String getUnits()
        {
            return "KBps";
        }

        @Override
        public String getCsvName()
        {
            return "NetKBpsReceived";
        }

    },
    /**
     * This percentage is held as LONG, unlike Cpu and Memory, which use INT. The metric type
     * CpuReady maps to this constant, even though the names differ.
     */
    CpuReadyTime
    {
        @Override
        public MaxType getMaxType()
        {
            return MaxType.USES_MAX;
        }

        @Override
        public RawDataPointField.NumType numType()
        {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName()
        {
            return "CpuReadyTimeInPercent";
        }

        @Override
        public ScalarType getCsvScalarType()
        {
            return ScalarType.Max;
        }

        @Override
        public String getUnits()
        {
            return "%";
        }

        @Override
        public String getCsvName()
        {
            return "CpuReadyTime";
        }
    };
    
    /**
     * This cache of values() has package-private visibility, unlike the public Fields in the two
     * server enums; getFields returns it in declaration order.
     */
    static final VirtualMachineDataPointField[] Fields = VirtualMachineDataPointField.values();
    /**
     * This is declared after Fields because static fields initialize in textual order, so Fields
     * is set before this translator's construction runs.
     */
    public static final FieldTranslator<VirtualMachineDataPointField> MyFieldTranslator = new ExistingFieldTranslator<VirtualMachineDataPointField>()
    {
        // This is the Java serialization version id; changing it stops instances serialized under
        // the old value from being read back.
        public static final long serialVersionUID = -8461364078896594742L;

        @Override
        public VirtualMachineDataPointField[] getFields()
        {
            return Fields;
        }

        @Override
        public String getCsvCategory()
        {
            return ("VmResource");
        }
        {
            // Each metric type here maps to the one field whose constant name matches it, except
            // CpuReady, which maps to CpuReadyTime.
            addSingle(MetricType.Cpu, Cpu);
            addSingle(MetricType.CpuReady, CpuReadyTime);
            addSingle(MetricType.Memory, Memory);
            addSingle(MetricType.BalloonMemory, BalloonMemory);
            addSingle(MetricType.SentNetworkKBps, SentNetworkKBps);
            addSingle(MetricType.ReceivedNetworkKBps, ReceivedNetworkKBps);
            // NetworkIo is bound to both rate fields, with sent first and received second. The
            // separate SentNetworkKBps and ReceivedNetworkKBps metric types above each read only
            // one of those fields.
            addDouble(MetricType.NetworkIo, SentNetworkKBps, ReceivedNetworkKBps);
        }

    };
}
