/*
 * Defines three link counters: live, established and terminated. Each is an INT count with units
 * "count", and its dictionary key and CSV name are the same string. MyFieldTranslator maps each
 * counter's display metric type, plus its FrontEnd and BackEnd variants, onto that one field. It
 * reports LinkState as the CSV category.
 */
package com.zenlavio.factfinder.model.metric.raw.data;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.ExistingFieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;

public enum LinkStateDataPointField implements RawDataPointField {
    /**
     * Reduced with ScalarType.Max while LinksEstablished and LinksTerminated use Sum. Its MaxType
     * is still NONE, so the CSV scalar and the max handling are chosen independently, unlike
     * MaxResponseTime in the client request fields, which sets both.
     */
    LinksLive {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "LinksLive";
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
            return "LinksLive";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    /**
     * Summed for CSV, as is LinksTerminated; only LinksLive differs in reduction.
     */
    LinksEstablished {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "LinksEstablished";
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
            return "LinksEstablished";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },
    LinksTerminated {

        @Override
        public RawDataPointField.NumType numType() {
            return RawDataPointField.NumType.INT;
        }

        @Override
        public String getDictionaryName() {
            return "LinksTerminated";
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
            return "LinksTerminated";
        }

        @Override
        public MaxType getMaxType() {
            return MaxType.NONE;
        }
    },;
    /**
     * Cached because values() returns a new array on each call; getFields hands out this one.
     */
    public static final LinkStateDataPointField[] Fields = values();
    /**
     * Created after all constants and Fields exist, since enum static fields initialize in textual
     * order after the constants.
     */
    public static final FieldTranslator MyFieldTranslator = new ExistingFieldTranslator<LinkStateDataPointField>() {

        // Explicit serialization identifier for this anonymous translator class.
        public static final long serialVersionUID = -4695945490112742035L;

        {
            // Each counter is registered three times, for its plain, FrontEnd and BackEnd metric
            // types, all resolving to the same field. Unlike the client request fields there is no
            // Request variant, and no addDouble pairs are used.
            this.addSingle(MetricDisplayInformation.MetricType.LinksLive, LinksLive);
            this.addSingle(MetricDisplayInformation.MetricType.LinksLiveFrontEnd, LinksLive);
            this.addSingle(MetricDisplayInformation.MetricType.LinksLiveBackEnd, LinksLive);
            this.addSingle(MetricDisplayInformation.MetricType.LinksEstablished, LinksEstablished);
            this.addSingle(MetricDisplayInformation.MetricType.LinksEstablishedFrontEnd, LinksEstablished);
            this.addSingle(MetricDisplayInformation.MetricType.LinksEstablishedBackEnd, LinksEstablished);
            this.addSingle(MetricDisplayInformation.MetricType.LinksTerminated, LinksTerminated);
            this.addSingle(MetricDisplayInformation.MetricType.LinksTerminatedFrontEnd, LinksTerminated);
            this.addSingle(MetricDisplayInformation.MetricType.LinksTerminatedBackEnd, LinksTerminated);
        }

        // Returns the shared cached array, not a copy.
        @Override
        public LinkStateDataPointField[] getFields() {
            return LinkStateDataPointField.Fields;
        }

        // CSV category name for the link counters.
        @Override
        public String getCsvCategory() {
            return "LinkState";
        }
    };
}
