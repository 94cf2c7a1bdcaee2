/*
 * Describes one field of a raw data point: its units, its dictionary and CSV names, its numeric
 * type, how maxima are handled and its CSV scalar type. The nested enums parse the text forms of
 * the numeric and max types. AllFieldTranslators gathers the translators of the ten listed
 * data-point field categories in one array.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.data.ClientRequestDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.HostSystemDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.MachineResourceDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.MachineStorageDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ProcessResourceDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ReadWaitDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ServerResponseDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.VirtualMachineDataPointField;
import com.zenlavio.util.io.BlueSerializable;

/**
 * A field of a raw data point.  Each category of fields supplies a FieldTranslator, listed in AllFieldTranslators.
 */
public interface RawDataPointField extends BlueSerializable
    {
    /**
     * A translator appears here only if its category is listed, so a new field category must be
     * added to this array to be included when the array is walked.
     */
    public static final FieldTranslator<?>[] AllFieldTranslators =
            {
            ClientRequestDataPointField.MyFieldTranslator,
            HostSystemDataPointField.MyFieldTranslator,
            LinkStateDataPointField.MyFieldTranslator,
            MachineResourceDataPointField.MyFieldTranslator,
            MachineStorageDataPointField.MyFieldTranslator,
            ProcessResourceDataPointField.MyFieldTranslator,
            ReadWaitDataPointField.MyFieldTranslator,
            ServerRequestDataPointField.MyFieldTranslator,
            ServerResponseDataPointField.MyFieldTranslator,
            VirtualMachineDataPointField.MyFieldTranslator
            };

    public String getUnits();

    public String getDictionaryName();

    public String getCsvName();

    public NumType numType();

    public MaxType getMaxType();

    public ScalarType getCsvScalarType();

    /**
     * An enum that implements this interface meets this method through its built-in ordinal(),
     * which gives the constant's position in its declaration.
     */
    public int ordinal();

    /**
     * Text forms handled by parse map only to DOWNSAMPLES_AS_MAX and NONE; USES_MAX exists as a
     * constant but parse never returns it.
     */
    public static enum MaxType
        {
                NONE,
                DOWNSAMPLES_AS_MAX,
                USES_MAX;

        /**
         * Case-insensitive, so "MAX" gives DOWNSAMPLES_AS_MAX and "Sum" gives NONE. Any other
         * text, including null, throws IllegalArgumentException, because equalsIgnoreCase returns
         * false for null.
         */
        public static MaxType parse(String maxType)
            {
            if ("max".equalsIgnoreCase(maxType))
                return DOWNSAMPLES_AS_MAX;
            if ("sum".equalsIgnoreCase(maxType))
                return NONE;
            throw new IllegalArgumentException("Unexpected type " + maxType);
            }
        }

    public static enum NumType
        {
            INT
                    {
                    @Override
                    public String getMetricFieldValueType()
                        {
                        return "int";
                        }
                    },
            LONG
                    {
                    @Override
                    public String getMetricFieldValueType()
                        {
                        return "long";
                        }
                    },
            FIXED_POINT
                    {
                    @Override
                    public String getMetricFieldValueType()
                        {
                        return "fixedpoint";
                        }
                    };

        /**
         * Returns the lower-case text of the type, which is the same text parse accepts, so
         * parse(t.getMetricFieldValueType()) returns t for each of the three constants.
         */
        public abstract String getMetricFieldValueType();

        /**
         * Matching ignores case, so "LONG" gives LONG and "FixedPoint" gives FIXED_POINT. Unknown
         * text or null throws IllegalArgumentException.
         */
        public static NumType parse(String numType)
            {
            if ("int".equalsIgnoreCase(numType))
                return INT;
            if ("long".equalsIgnoreCase(numType))
                return LONG;
            if ("fixedpoint".equalsIgnoreCase(numType))
                return FIXED_POINT;
            throw new IllegalArgumentException("Unexpected type " + numType);
            }
        }
    }
