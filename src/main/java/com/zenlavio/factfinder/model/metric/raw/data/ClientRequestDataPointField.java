/*
 * Describes five raw per-request measurements and how each one is stored, keyed, reduced for CSV
 * output and labelled: summed response time, completed-response count, worst response time, byte
 * total and error count. It also maps display metric types onto them. Each enum constant overrides
 * the six RawDataPointField accessors with constant answers: numeric storage type, dictionary key,
 * CSV scalar reduction, units, CSV column name and max handling. MyFieldTranslator registers each
 * display metric type this category answers, most as plain, front-end, back-end and request
 * variants of one field. It also reports the field list and the CSV category name.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

/**
 * Declaration order fixes the ordinals and the order of Fields, so inserting or moving a constant
 * changes both. Dictionary keys and CSV names are separate strings and need not match.
 */
public enum ClientRequestDataPointField implements RawDataPointField {
    /**
     * Held as LONG while the count, maximum and error fields are INT, giving this summed
     * millisecond value a wider range.
     */
    TotalResponseTime {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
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
     * Read under the dictionary key NumCompletedResponses but written to CSV as ResponseCount, so
     * renaming one does not rename the other.
     */
    NumCompletedResponses {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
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
     * The only field in this enum reduced with ScalarType.Max and flagged DOWNSAMPLES_AS_MAX; the
     * other four return Sum and NONE.
     */
    MaxResponseTime {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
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
    },
    /**
     * LONG like TotalResponseTime, and both its dictionary key and CSV name are TotalBytes.
     */
    TotalBytes {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.LONG;
        }

        @Override
        public String getDictionaryName() {
            return "TotalBytes";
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
            return "TotalBytes";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * CSV column is Errors, shorter than the NumErrors dictionary key.
     */
    NumErrors {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "NumErrors";
        }

        @Override
        public ScalarType getCsvScalarType() {
            return ScalarType.Sum;
        }

        @Override
        public String getUnits() {
            return "errors";
        }

        @Override
        public String getCsvName() {
            return "Errors";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },;
    /**
     * Cached once because values() builds a new array on every call; getFields hands out this same
     * array instance each time.
     */
    public static final ClientRequestDataPointField[] Fields = values();
    /**
     * Initialized during enum class initialization, after all constants and Fields, so the
     * constant references in its initializer block and the array returned by getFields are
     * non-null by the time this runs.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<ClientRequestDataPointField>() {

        // Explicit identifier that Java serialization reads for this anonymous class instead of
        // computing one from its structure.
        public static final long serialVersionUID = 8484818028718645217L;

        {
            // Instance initializer run once when the translator is built: all four response-time
            // metric types resolve to the single TotalResponseTime field, so the front-end,
            // back-end and request views share one raw value here.
            this.addSingle(MetricDisplayInformation.MetricType.ResponseTime, TotalResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.ResponseTimeFrontEnd, TotalResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.ResponseTimeBackEnd, TotalResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.ResponseTimeRequest, TotalResponseTime);
            // TotalResponseCount and the four Load variants all read NumCompletedResponses.
            this.addSingle(MetricDisplayInformation.MetricType.TotalResponseCount, NumCompletedResponses);
            this.addSingle(MetricDisplayInformation.MetricType.Load, NumCompletedResponses);
            this.addSingle(MetricDisplayInformation.MetricType.LoadFrontEnd, NumCompletedResponses);
            this.addSingle(MetricDisplayInformation.MetricType.LoadBackEnd, NumCompletedResponses);
            this.addSingle(MetricDisplayInformation.MetricType.LoadRequest, NumCompletedResponses);
            // All four max-response-time metric types read the one MaxResponseTime field.
            this.addSingle(MetricDisplayInformation.MetricType.MaxResponseTime, MaxResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd, MaxResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd, MaxResponseTime);
            this.addSingle(MetricDisplayInformation.MetricType.MaxResponseTimeRequest, MaxResponseTime);
            // All four error metric types read NumErrors.
            this.addSingle(MetricDisplayInformation.MetricType.Errors, NumErrors);
            this.addSingle(MetricDisplayInformation.MetricType.ErrorsFrontEnd, NumErrors);
            this.addSingle(MetricDisplayInformation.MetricType.ErrorsBackEnd, NumErrors);
            this.addSingle(MetricDisplayInformation.MetricType.ErrorsRequest, NumErrors);
            // TotalBytes, TotalBytesRequest and the three NetworkIo variants all resolve to the
            // TotalBytes field, so in this category network I/O and byte total come from the same
            // number.
            this.addSingle(MetricDisplayInformation.MetricType.TotalBytes, TotalBytes);
            this.addSingle(MetricDisplayInformation.MetricType.TotalBytesRequest, TotalBytes);
            this.addSingle(MetricDisplayInformation.MetricType.NetworkIo, TotalBytes);
            this.addSingle(MetricDisplayInformation.MetricType.NetworkIoFrontEnd, TotalBytes);
            this.addSingle(MetricDisplayInformation.MetricType.NetworkIoBackEnd, TotalBytes);
        }

        // Returns the shared cached array, not a copy.
        @Override
        public ClientRequestDataPointField[] getFields() {
            return ClientRequestDataPointField.Fields;
        }

        // Category name reported alongside these fields for CSV output.
        @Override
        public String getCsvCategory() {
            return "ProtocolHealth";
        }
    };
}
