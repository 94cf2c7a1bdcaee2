/*
 * Describes each field of a raw machine-storage data point: its numeric type, its name in the data
 * point's dictionary, its CSV name and how that column is aggregated, its units, and whether it
 * carries a maximum. Each constant overrides all six RawDataPointField methods, and each override
 * returns a fixed value. The static translator below maps display metric types onto these
 * constants, one field for a plain metric or a pair for a combined one. It also exposes the cached
 * constant array and the "StorageResource" CSV category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * Fields that can be found on a raw data point used for machine storage
 * calculations (queue length, bytes read/written, wait times, etc.)
 */
public enum MachineStorageDataPointField implements RawDataPointField {
    /**
     * QueueLength is the only constant in this enum whose CSV scalar is Average and whose max type
     * is USES_MAX; every other field here is summed and uses MaxType.NONE.
     */
    QueueLength {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "QueueLength";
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
            return "QueueLength";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.USES_MAX;
        }
    },
    /**
     * Byte counts and wait-time totals use LONG, while operation counts use INT. The dictionary
     * name BytesRead differs from the CSV name StorageBytesRead, so dictionary lookups and CSV
     * output must each go through their own getter.
     */
    DataReadBytes {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "BytesRead";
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
            return "StorageBytesRead";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    NumReads {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "NumCompletedReads";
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
            return "ReadCount";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Backs ReadWaitTime on its own and is also the first field of the TotalWaitTime pair, so
     * changing its type or units affects both metrics.
     */
    TotalReadWaitTime {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "TotalReadWaitTime";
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
            return "TotalReadTime";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * The CSV name StorageBytesWrite is emitted exactly as written, so renaming it changes the CSV
     * output for WriteRate.
     */
    DataWrittenBytes {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "BytesWritten";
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
            return "StorageBytesWrite";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Backs WriteCount on its own and is also the second field of the TotalReadWriteCount pair.
     */
    NumWrites {
        @Override
        public NumType numType() {
            return NumType.INT;
        }
        
        @Override
        public String getDictionaryName() {
            return "NumCompletedWrites";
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
            return "WriteCount";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    
    TotalWriteWaitTime {
        @Override
        public NumType numType() {
            return NumType.LONG;
        }
        
        @Override
        public String getDictionaryName() {
            return "TotalWriteWaitTime";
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
            return "TotalWriteTime";
        }
        
        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    };
    
    /**
     * Cached once because values() builds a new array on every call; the order is the constant
     * declaration order. It is declared before MyFieldTranslator, so it is already assigned while
     * the translator is being built.
     */
    public static final MachineStorageDataPointField[] Fields = MachineStorageDataPointField.values();
    /**
     * Anonymous translator whose instance initializer fills the metric-type table once, when the
     * enum class is initialized. By then every enum constant already exists, so none of the
     * references below is null.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<MachineStorageDataPointField>() {
        public static final long serialVersionUID = 7964460508824446728L;
        
        {
            // Single
            addSingle(MetricType.DiskQueue, MachineStorageDataPointField.QueueLength);
            // DiskQueue and QueueLength both resolve to the same field: several metric types may
            // share a field, and each metric type is registered only once in this table.
            addSingle(MetricType.QueueLength, MachineStorageDataPointField.QueueLength);
            addSingle(MetricType.ReadRate, MachineStorageDataPointField.DataReadBytes);
            addSingle(MetricType.ReadCount, MachineStorageDataPointField.NumReads);
            addSingle(MetricType.ReadWaitTime, MachineStorageDataPointField.TotalReadWaitTime);
            addSingle(MetricType.WriteRate, MachineStorageDataPointField.DataWrittenBytes);
            addSingle(MetricType.WriteCount, MachineStorageDataPointField.NumWrites);
            addSingle(MetricType.WriteWaitTime, MachineStorageDataPointField.TotalWriteWaitTime);
            
            // Double
            addDouble(MetricType.TotalWaitTime,
                      MachineStorageDataPointField.TotalReadWaitTime,
                      MachineStorageDataPointField.TotalWriteWaitTime);
            // Each double entry pairs one metric type with two fields in a fixed order. Both
            // entries put the read field before the write field.
            addDouble(MetricType.TotalReadWriteCount,
                      MachineStorageDataPointField.NumReads,
                      MachineStorageDataPointField.NumWrites);
        }
        
        // Returns the shared cached array rather than a fresh copy, in constant declaration order.
        @Override
        public MachineStorageDataPointField[] getFields() {
            return MachineStorageDataPointField.Fields;
        }
        
        // The same category is returned for every field of this enum.
        @Override
        public String getCsvCategory() {
            return "StorageResource";
        }
    };
}
