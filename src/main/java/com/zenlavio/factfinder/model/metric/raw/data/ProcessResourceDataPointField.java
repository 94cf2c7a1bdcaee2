/*
 * Describes each field of a raw process-resource data point: numeric type, dictionary name, CSV
 * name and aggregation, units, and max behaviour. Each of the five constants returns fixed values
 * from the RawDataPointField methods. The static translator maps each supported display metric
 * type to exactly one of these fields and has no paired entries. It reports the fields through the
 * cached array under the "ProcessResource" CSV category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * Fields that can be found on a raw data point used for process resource
 * calculations (Cpu, Memory, pages in, process counts)
 */
public enum ProcessResourceDataPointField implements RawDataPointField {
    /**
     * Cpu and Memory are the only FIXED_POINT fields here and the only ones averaged in CSV, both
     * in "%". Their dictionary names carry an "Aggregate" prefix that their CSV names drop.
     */
    Cpu {
        @Override
        public NumType numType() {
            return NumType.FIXED_POINT;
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
    Memory {
        @Override
        public NumType numType() {
            return NumType.FIXED_POINT;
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
     * Pages read in are an INT count summed over the interval, unlike the averaged percentages
     * above.
     */
    PagesIn {
        @Override
        public NumType numType() {
            return NumType.INT;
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
    /**
     * The only constant here with Max as its CSV scalar, yet its max type is NONE. The CSV
     * aggregation and MaxType are set independently, so changing one does not change the other.
     */
    ProcessesLive {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "ProcessesLive";
        }
        
        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Max;
        }
        
        @Override
        public String getUnits() {
            return "count";
        }
        
        @Override
        public String getCsvName() {
            return "ProcessesLive";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Exited processes are summed in CSV, whereas live processes take the maximum.
     */
    ProcessesExited {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "ProcessesExited";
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
            return "ProcessesExited";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    };
    
    /**
     * Cached copy of values() in declaration order, assigned before MyFieldTranslator is built.
     */
    public static final ProcessResourceDataPointField[] Fields = ProcessResourceDataPointField.values();
    /**
     * Built once during enum class initialization, after all constants exist. Every mapping here
     * is a single field.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<ProcessResourceDataPointField>() {
        public static final long serialVersionUID = 431997457645813207L;
        
        {
            addSingle(MetricType.Cpu, ProcessResourceDataPointField.Cpu);
            addSingle(MetricType.Memory, ProcessResourceDataPointField.Memory);
            addSingle(MetricType.PagesIn, ProcessResourceDataPointField.PagesIn);
            // The metric type names differ from the field names: ProcessPoolCount reads
            // ProcessesLive, and ProcessExitedCount reads ProcessesExited.
            addSingle(MetricType.ProcessPoolCount, ProcessResourceDataPointField.ProcessesLive);
            addSingle(MetricType.ProcessExitedCount, ProcessResourceDataPointField.ProcessesExited);
        }
        
        // Hands out the shared cached array, not a copy.
        @Override
        public ProcessResourceDataPointField[] getFields() {
            return ProcessResourceDataPointField.Fields;
        }
        
        // Fixed CSV category for every field of this enum.
        @Override
        public String getCsvCategory() {
            return "ProcessResource";
        }
    };
}
