/*
 * Reads stored metric data for a time window from a storage directory and writes it as CSV,
 * gzipped unless asked otherwise. main and doMain validate the arguments and build a converter,
 * whose constructor opens the output and maps kept context columns to output positions. convert()
 * writes the header, then replays stored data through QdatModelRecreator into a ModelGraph built
 * with CsvMetricFactory. Buffers of the metrics created through that factory stamp each harvest
 * with a bucket time and call harvestValue. harvestValue merges values into rows held in at most
 * three open time buckets, writing the oldest when a fourth is needed.
 */
package com.zenlavio.ms.export;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelCreationParameters;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.model.metric.ScalarType;
import com.zenlavio.factfinder.model.metric.raw.FieldTranslator;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.Metric;
import com.zenlavio.factfinder.model.metric.raw.MetricFactory;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.factfinder.model.metric.raw.downsample.MaxDownsamplingMetricBuffer;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.CommandLineUtils;
import com.zenlavio.util.DateUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts stored FactFinder data into CSV.  Uses a QdatModelRecreator
 * to load a model graph from a data storage directory.  The metric buffers
 * created for that graph harvest their values into {@link CsvRecord}s,
 * which are grouped by time and written to the output file.
 */
public class CsvConverter extends ACsvConverter implements Closeable {
    /**
     * Field separator for header and rows; strip() turns commas inside values into spaces, so a
     * value never adds a field.
     */
    public static final String Delimeter = ",";
    /**
     * Pattern for the Timestamp column: date, 24-hour time to the second, and numeric zone offset.
     */
    public static final String TimestampFormat = "yyyy-MM-dd HH:mm:ss Z";
    /**
     * Command-line option names; -uncompressed takes no value, -suppressColumns takes a
     * comma-separated list of column names.
     */
    public static final String NoCompressionOption = "uncompressed";
    public static final String SuppressColumnsOption = "suppressColumns";

    /**
     * Names of the four fixed columns that follow the context-name columns; each can be suppressed
     * like a context column.
     */
    public static final String MeasurementCategory = "MeasurementCategory";
    public static final String MeasurementName = "MeasurementName";
    public static final String Value = "Value";
    public static final String Timestamp = "Timestamp";

    // The PrintWriter for the CSV file.  It is instantiated in the 
    // constructor but written in the convert() method.
    private final PrintWriter out;

    private final SimpleDateFormat timestampFormatter;

    /**
     * Requested window in epoch ms; harvestValue drops data at or before startTime and, for
     * periods of one hour or less, after endTime.
     */
    private final long startTime;
    private final long endTime;
    /**
     * Output row width in ms: 15 s times the downsample ratio, e.g. a 120 s period gives ratio 8
     * and 120000 ms.
     */
    private final long granularityMs;

    /**
     * Open time buckets: bucket start time to a map from row prefix (name tuple, category,
     * measurement name) to its record. The TreeMap keeps buckets in time order, so firstKey() is
     * the oldest and the final flush writes in time order.
     */
    private final TreeMap<Long, Map<String, CsvRecord>> time2id2record = new TreeMap<Long, Map<String, CsvRecord>>();

    /**
     * Names of the kept context columns in output order; its size is the length of every name
     * tuple.
     */
    private final ArrayList<String> contextNameColumns = new ArrayList<String>();
    /**
     * Maps a ContextName's CSV column index to its position among the kept columns; suppressed
     * columns have no entry.
     */
    private final HashMap<Integer, Integer> rawToShiftedIndexMap = new HashMap<Integer, Integer>();
    /**
     * Canonical names of the columns left out of both the header and the rows.
     */
    private final Set<String> columnSuppressions;

    /**
     * startTime and stopTime are epoch ms; downsampleRatio is the period in 15-second units.
     * Prints a message and throws UsageException when the storage directory has no data for the
     * window.
     */
    public CsvConverter(File storageDir, final long startTime,
            final long stopTime, final int downsampleRatio, File outFile, boolean doCompress, Set<String> columnSuppressions) throws Exception {
        // The time selection ends 15 s after stopTime, one 15-second sample past the requested
        // end; the anonymous subclass fixes the downsample ratio to the caller's value and turns
        // downsampling on.
        super(storageDir, new HistoricalTime(startTime, stopTime + 15L * 1000L) {
            public static final long serialVersionUID = 3663806000887743462L;

            @Override
            protected int calcDownsampleRatio() {
                return downsampleRatio;
            }

            @Override
            public int getNumDownsamples() {
                return 50;
            }

            @Override
            public boolean isDownsamplingEnabled() {
                return true;
            }
            
            @Override
            public boolean canDeferDisplayRulesApplication() {
                return false;
            }
        });

        this.startTime = startTime;
        this.endTime = stopTime;
        this.granularityMs = 15L * 1000L * (long)downsampleRatio;
        this.columnSuppressions = columnSuppressions;

        // Checked before the output stream is opened, so an empty window creates no output file.
        if (!storageDirHasDataForRequest()) {
            System.out.println("There is no data in "
                    + storageDir.getCanonicalPath()
                    + " for the requested time range");
            throw new UsageException();
        }

        this.timestampFormatter = new SimpleDateFormat(TimestampFormat);

        // With compression the gzip trailer is written only when the writer is closed, which
        // close() does.
        if (doCompress)
            out = new PrintWriter(new GZIPOutputStream(new FileOutputStream(outFile)));
        else
            out = new PrintWriter(new FileOutputStream(outFile));

        // Example: with context columns at raw indexes 0, 1 and 2 and the one at 1 suppressed, the
        // map becomes 0→0 and 2→1 and two names are kept.
        for (ContextName cname : ContextName.CsvColumns) {
            String cnameStr = cname.getCsvColumnName();
            if (!columnSuppressions.contains(cnameStr)) {
                int rawIndex = cname.getCsvColumnIndex();
                int shiftedIndex = this.contextNameColumns.size();
                rawToShiftedIndexMap.put(rawIndex, shiftedIndex);
                this.contextNameColumns.add(cnameStr);
            }
        }
    }

    /**
     * Call before close(); all rows go through out, which close() flushes and closes.
     */
    public void convert() throws Exception {
        // The empty graph carries a CsvMetricFactory, so metrics it creates while
        // QdatModelRecreator replays stored data are CSV metrics whose buffers call harvestValue.
        ModelGraph emptyModel = new ModelGraph(new ModelCreationParameters(),
                timeSelection, new CsvMetricFactory());
        // The header goes out first because harvestValue may already emit a bucket while find()
        // runs.
        emitHeader();

        TwoPassQueryParams queryParams = new TwoPassQueryParams(
                this.storageDir, this.timeSelection, new SubmodelQuery.WholeModel(),
                null, null, null, getCurrentHourFileOrNull(), null);

        QdatModelRecreator graphGen = new QdatModelRecreator(queryParams);
        graphGen.setStartingModelGraph(emptyModel);
        try {
            graphGen.find(null);
        } finally {
            // The finally block writes the buckets still open, oldest first, even when find()
            // throws, and then closes the recreator.
            for (Map.Entry<Long, Map<String, CsvRecord>> entry : this.time2id2record
                    .entrySet()) {
                this.emitAll(entry.getValue(), entry.getKey());
            }
            Closer.close(graphGen);
        }
    }

    /**
     * Writes a comment line stamped with the local short time and date, then the header: kept
     * context columns, then the fixed columns not suppressed, without a trailing delimiter.
     */
    private void emitHeader() {
        Date now = new Date(System.currentTimeMillis());
        String nowTime = SimpleDateFormat.getTimeInstance(
                SimpleDateFormat.SHORT).format(now);
        String nowDate = SimpleDateFormat.getDateInstance(
                SimpleDateFormat.SHORT).format(now);

        StringBuilder sb = new StringBuilder();
        for (String cn : contextNameColumns) {
            sb.append(cn).append(Delimeter);
        }
        includeColumnHeader(sb, MeasurementCategory);
        includeColumnHeader(sb, MeasurementName);
        includeColumnHeader(sb, Value);
        includeColumnHeader(sb, Timestamp);
        String headerLine = removeLastDelimeter(sb);

        out.println("# CSV Generated by ZenlaVio FactFinder at " + nowTime
                + " on " + nowDate);
        out.println(headerLine);
    }

    /**
     * Accumulates every value that lands on one row, meaning one time bucket and one row prefix,
     * and writes that row when its bucket is emitted.
     */
    private class CsvRecord {
        private final RawDataPointField field;
        /**
         * Starts Empty; each add folds a new Downsample into it, so repeated harvests for the same
         * row combine.
         */
        private Downsample currentState = Downsample.Empty;

        public CsvRecord(RawDataPointField field) {
            this.field = field;
        }

        /**
         * Fields that MetricUtils reports as downsampling by max keep only the maximum; others
         * keep sum and maximum. The bit set marks which samples had data and later gives the point
         * count for averages.
         */
        public void add(long sum, long maximum, BitSet bs) {
            Downsample nextState;
            if (MetricUtils.downsamplesAsMax(this.field)) {
                nextState = new Downsample.MaxDS(maximum, bs);
            } else {
                nextState = new Downsample.DoubleDS(sum, maximum, bs);
            }
            currentState = currentState.add(nextState);
        }

        /**
         * firstPart already ends with a delimiter, so Value and Timestamp are appended after it
         * and the single trailing delimiter is removed.
         */
        public void emitState(String firstPart, String time) {
            // The number of set presence bits is passed as the count of data points used for
            // averaging.
            double value = CsvConverter.getRawValue(field,
                    currentState.getTotalAsdouble(),
                    currentState.getMaxAsdouble(), currentState.getDataPresence().cardinality());

            // Two decimals, e.g. 1.5 becomes 1.50.
            String valueStr = String.format("%.2f", value);

            StringBuilder sb = new StringBuilder();
            sb.append(firstPart);
            includeColumnContent(sb, Value, valueStr);
            includeColumnContent(sb, Timestamp, time);
            String line = removeLastDelimeter(sb);
            out.println(line);
        }
    }

    /**
     * Called by a CSV metric buffer for each harvested field; timestamp is the bucket time that
     * buffer computed.
     */
    private void harvestValue(Metric<?> metric, RawDataPointField field,
            long sum, long maximum, BitSet bs, long timestamp) {
        // Fields without a CSV name produce no row.
        if (field.getCsvName() == null) // there's no reason to write it
            return;

        // Buckets stamped at or before startTime are dropped, so no row carries the start time
        // itself.
        if (timestamp <= this.startTime)
            return;

        // Skip buckets past the end time when granularity is 1h or below
        if (timestamp > endTime && isForceGranularityAlignment(this.granularityMs))
            return;

        // The category is stripped and quoted like the context columns; the measurement name is
        // written as given.
        String categoryType = stripAndWrap(metric.getCsvCategory());
        String measurementName = field.getCsvName();

        StringBuilder sb = new StringBuilder();
        // The prefix key combines context columns, category and name: fields differing in any of
        // these get separate rows, while matching ones in the same bucket merge into one record.
        String[] nameTuple = getNameTuple(metric.getSource());
        for (String name : nameTuple) {
            sb.append(name).append(Delimeter);
        }
        includeColumnContent(sb, MeasurementCategory, categoryType);
        includeColumnContent(sb, MeasurementName, measurementName);
        String firstPart = sb.toString();

        // At most three time buckets are kept open; when a new one is
        // needed, the oldest is written out first.
        Map<String, CsvRecord> bucket = time2id2record.get(timestamp);
        if (bucket == null) {
            // The oldest bucket is removed before it is emitted, so the final flush in convert()
            // cannot write it a second time.
            if (time2id2record.size() == 3) {
                Long firstKey = time2id2record.firstKey();
                Map<String, CsvRecord> oldestBucket = time2id2record
                        .remove(firstKey);
                emitAll(oldestBucket, firstKey);
            }

            // A TreeMap orders a bucket's rows by prefix string, so rows for one time come out
            // sorted by their leading columns.
            bucket = new TreeMap<String, CsvRecord>();
            time2id2record.put(timestamp, bucket);
        }

        CsvRecord record = bucket.get(firstPart);
        if (record == null) {
            // The record keeps the field from the first harvest for this row; later adds use that
            // field's max-or-sum choice and scalar type.
            record = new CsvRecord(field);
            bucket.put(firstPart, record);
        }

        record.add(sum, maximum, bs);
    }

    /**
     * Writes every row of one bucket with the same formatted timestamp; the parameter shadows the
     * startTime field.
     */
    private void emitAll(Map<String, CsvRecord> bucket, long startTime) {
        String time = timestampFormatter.format(new Date(startTime));
        for (Map.Entry<String, CsvRecord> entry : bucket.entrySet()) {
            CsvRecord rec = entry.getValue();
            rec.emitState(entry.getKey(), time);
        }
    }

    /**
     * Chooses by the field's CSV scalar type: Average divides total by point count, Max uses the
     * maximum, Sum uses the total.
     */
    private static double getRawValue(RawDataPointField field,
            double totalAsDouble, double maxAsDouble, int numDataPoints) {
        double ret;
        switch (field.getCsvScalarType()) {
        // Unknown logs an error and, having no break, falls through to Average.
        case Unknown:
            Globals.Log.error("Using Average for unknown ScalarizationType: "
                    + field.getCsvScalarType() + " for " + field);
        case Average:
            // Double division: with zero points the result is NaN or Infinity rather than an
            // exception.
            ret = totalAsDouble / (double) numDataPoints;
            break;
        case Max:
            ret = maxAsDouble;
            break;
        case Sum:
            ret = totalAsDouble;
            break;
        default:
            throw new IllegalStateException("Unknown ScalarizationType: "
                    + field.getCsvScalarType());
        }

        // Fixed-point values carry 16 fractional bits, so dividing by 65536 gives the real value,
        // e.g. 98304 becomes 1.5.
        if (field.numType() == RawDataPointField.NumType.FIXED_POINT) {
            ret /= 65536.0;
        }
        return ret;
    }

    /**
     * Metric whose buffers pass harvested values to the enclosing converter as rows.
     */
    private class CsvMetric<T extends RawDataPointField> extends Metric<T> {
        public static final long serialVersionUID = -335172675118289711L;
        /**
         * Holds this metric so the anonymous buffer below can hand it to harvestValue.
         */
        private Metric weirdCompilerBug = this;

        private CsvMetric(FieldTranslator<T> translator, MetricSource source
                ) {
            super(translator, source);
        }

        /**
         * Returns a max-downsampling buffer that records the start of the period it sees and
         * stamps each harvest relative to that start.
         */
        @Override
        protected IMetricBuffer<T> createDataBuffer(final T[] dps,
        		final long seconds) {
            return new MaxDownsamplingMetricBuffer<T>(dps, timeSelection, seconds) {
                public static final long serialVersionUID = 4499675235623721972L;

                private long firstObservedTime;
                private int harvestsSinceConstruction;

                @Override
                protected boolean usesMax(T dp) {
                    // Fields with the Max scalar type downsample by maximum.
                    return dp.getCsvScalarType() == ScalarType.Max;
                }

                // Stores the normalized period start for timestamps, then returns the slot of the
                // 15 s sample within the period; e.g. ratio 8 and 135000 ms give 9 % 8 = 1, and
                // with a 120000 ms width the stored start is 120000.
                @Override
                protected int getIndexInDownsample(
                        long firstObservedTimeInThisDownsample,
                        TimeSelection timeSelection) {
                    this.firstObservedTime = normalize(firstObservedTimeInThisDownsample);

                    return (int) ((firstObservedTimeInThisDownsample / 15000L) 
                            % timeSelection.getDownsampleRatio());
                }

                /**
                 * Needed to update harvestsSinceConstruction
                 */
                @Override
                protected void harvest() {
                    // The count rises before super.harvest() runs, so any harvestReal reached from
                    // that call sees the new count.
                    this.harvestsSinceConstruction++;
                    super.harvest();
                }

                @Override
                protected void harvestReal(T dp, long sum, long maximum,
                        BitSet bs) {
                    long downsamplePeriodMs = CsvConverter.this.timeSelection
                            .getDownsampleWidthMs();

                    // Bucket time is the stored period start plus harvest count times the
                    // downsample width; e.g. start 120000, width 120000 and count 2 give 360000.
                    long time = this.firstObservedTime + this.harvestsSinceConstruction
                            * downsamplePeriodMs;

                    harvestValue(weirdCompilerBug, dp, sum, maximum, bs, time);
                }

                // Left empty, so this buffer makes no change to the final bit sets.
                @Override
                protected void manipulateFinalBitSets() {
                }

                @Override
                public IMetricBuffer<T> stasis() {
                    // Harvests whatever data is still pending and returns this same buffer.
                    harvestAnyRemainingData();
                    return this;
                }
            };
        }
    }

    /**
     * Request variant; the source handed to the superclass is the request manager, and getSource
     * builds the per-request source from it.
     */
    private class CsvRequestMetric<T extends RawDataPointField> extends
            CsvMetric<T> implements IRequestMetric<T> {

        public static final long serialVersionUID = -5400780826289801711L;

        private final long requestId;

        public CsvRequestMetric(
                FieldTranslator<T> translator,
                RequestMetricManager context, long requestId) {
            super(translator, context);
            this.requestId = requestId;
        }

        @Override
        public RequestMetricSource getSource() {
            // A new RequestMetricSource is built on each call from the manager and request id.
            return new RequestMetricSource(getRequestMetricManager(),
                    requestId);
        }

        @Override
        public RequestMetricManager getRequestMetricManager() {
            // The cast holds because the constructor passes a RequestMetricManager as the source.
            return (RequestMetricManager) this.source;
        }

        @Override
        public long getRequestId() {
            return requestId;
        }
    }

    /**
     * Given to the ModelGraph in convert(), so each raw or request metric created through it feeds
     * rows into this converter.
     */
    private class CsvMetricFactory implements MetricFactory {
        public static final long serialVersionUID = 4989412194182132993L;

        @Override
        public <T extends RawDataPointField> IRawMetric<T> createRawMetric(
                FieldTranslator<T> translator, MetricSource source) {
            return new CsvMetric<T>(translator, source);
        }

        @Override
        public <T extends RawDataPointField> IRequestMetric<T> createRequestMetric(
                FieldTranslator<T> translator,
                RequestMetricManager<T> requestMetricManager, long id) {
            return new CsvRequestMetric<T>(translator, requestMetricManager, id);
        }
    }

    /**
     * Builds one source's context-column values in kept-column order; a column the source does not
     * name stays an empty string and is then written as two quotes.
     */
    public String[] getNameTuple(MetricSource ms) {
        String[] ret = new String[this.contextNameColumns.size()];
        // Missing names start as empty strings so every row has the same number of columns.
        Arrays.fill(ret, "");

        for (Map.Entry<ContextName, String> entry : ms.getNameTuples().entrySet()) {
            int index = getShiftedColumnIndex(entry.getKey());
            // Suppressed columns are skipped; a null value for a kept column throws with the key
            // and source name.
            if (index == -1) {
                continue;
            } else if (entry.getValue() == null) {
                throw new NullPointerException(
                        "Unexpected null value for key=" + entry.getKey()
                                + " and MS=" + ms.getName());
            } else {
                ret[index] = entry.getValue();
            }
        }

        // Strip and wrap in quotes, except for ip, port, type. They must be left clean
        for (int ii=0; ii<ret.length; ++ii) {
            // If Type, Ip or Port is suppressed its index is -1, which matches no position, so
            // that name exempts nothing.
            if ((ii != getShiftedColumnIndex(ContextName.Type))
                    && (ii != getShiftedColumnIndex(ContextName.Ip))
                    && (ii != getShiftedColumnIndex(ContextName.Port))) {
                ret[ii] = stripAndWrap(ret[ii]);
            }
        }

        return ret;
    }

    /**
     * val must be non-null, since strip calls replace on it; e.g. a,b becomes "a b" with the
     * quotes.
     */
    public static String stripAndWrap(String val) {
        return "\"" + strip(val) + "\"";
    }

    private static String strip(String val) {
        // Backslash, comma, double and single quote, newline, carriage return and tab each become
        // a space, so a quoted value cannot end its field or line early.
        return val.replace('\\', ' ').replace(',', ' ').replace('"', ' ')
                .replace('\'', ' ').replace('\n', ' ').replace('\r', ' ')
                .replace('\t', ' ');
    }

    @Override
    public void close() {
        Closer.close(this.out);
    }

    /**
     * Always ends by throwing UsageException, which main turns into a quiet exit with status 1, so
     * callers never continue past it.
     */
    private static void usage() {
        System.out.println();
        System.out.println("Usage:");
        System.out.println("FactFinderCSV [options] <storage_dir> <start_time> <end_time> <data_period> <out_file>");
        System.out.println("    [-" + NoCompressionOption + "]  Used to write raw CSV. Omit this option for gzipped CSV.");
        System.out.println("    [-" + SuppressColumnsOption + "=Ip,Transport,etc]  Comma separated list of excluded column names.");
        System.out.println("    The storage_dir should be the path to FactFinder's storage directory.");
        System.out.println("    The times should be in the form YYYY/MM/DD or YYYY/MM/DD-hh:mm");
        System.out.println("       (The hh should be in the form 0-23)");
        System.out
                .println("    The data period is specified in seconds and must be a multiple of 15.");
        System.out
                .println("        E.g., for records that are 2 minutes wide specify 120.");
        System.out
                .println("    The directory for the output file must already be created.");
        System.out.println();
        throw new UsageException();
    }

    /**
     * When time is off the period grid, prints the grid point at or before it and exits through
     * usage(); e.g. a 300000 ms period and a time of 420000 ms suggest 300000.
     */
    private static void checkTimeAgainstGranularity(String msg, long time, long granularityMs) {
        if (time % granularityMs != 0) {
            long nextIntervalGridPoint = (time / granularityMs) * granularityMs;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm");

            System.out
                    .println(msg + " time is out of alignment with data period, instead use e.g. "
                            + sdf.format(new Date(nextIntervalGridPoint)));
            usage();
        }
    }

    /**
     * True for periods of one hour (3600000 ms) or less; only these require aligned start and end
     * times and drop buckets after the end.
     */
    private static boolean isForceGranularityAlignment(long granularityMs)
    {
        final long OneHourMs = 60*60*1000;
        return granularityMs <= OneHourMs; // i.e., granularity is 1h or anything below
    }

    // Rounds a time down to the start of its downsample period
    private long normalize(long time) {
        // e.g. width 120000 and time 125000 give 120000; integer division rounds down for
        // non-negative times.
        return time / timeSelection.getDownsampleWidthMs() * timeSelection.getDownsampleWidthMs();
    }

    private boolean includeColumn(String colName) {
        return !columnSuppressions.contains(colName);
    }

    /**
     * Header and row builders use the same check, so suppressing a fixed column removes both its
     * header and its values and the columns stay aligned.
     */
    private void includeColumnHeader(StringBuilder sb, String colName) {
        if (includeColumn(colName)) {
            sb.append(colName).append(Delimeter);
        }
    }
    
    private void includeColumnContent(StringBuilder sb, String colName, String colValue) {
        if (includeColumn(colName)) {
            sb.append(colValue).append(Delimeter);
        }
    }

    /**
     * Removes one trailing delimiter only; a string without one is returned unchanged.
     */
    private String removeLastDelimeter(StringBuilder sb)
    {
        return StringUtils.removeEnd(sb.toString(), Delimeter);
    }

    /**
     * Returns the kept-column position of cn, or -1 when that column is suppressed.
     */
    private int getShiftedColumnIndex(ContextName cn)
    {
        Integer rawIndex = rawToShiftedIndexMap.get(cn.getCsvColumnIndex());
        return rawIndex == null ? -1 : rawIndex;
    }

    /**
     * Times the whole run, prints elapsed whole seconds, and exits with status 0 on success or 1
     * on any exception.
     */
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();

        try {
            // Unless the enable.logging system property is already set, logging is turned off and
            // a timer prints a progress dot every 3 s, with a line break after 80 dots.
            if (System.getProperty("enable.logging") == null) {
                System.setProperty("enable.logging", "false");

                BlueTimer progressTimer = new BlueTimer("CSV output");
                TimerTask progressTask = new TimerTask() {
                    int count = 0;

                    @Override
                    public void run() {
                        System.out.print(".");
                        ++count;

                        if (count == 80) {
                            count = 0;
                            System.out.println();
                        }
                    }
                };

                long period = 3 * 1000;
                progressTimer.scheduleAtFixedRate(progressTask, period, period);
            }

            // Global rules and property keys are loaded before any converter is built.
            Globals.loadRulesAndPropertyMapKeysAndAppList(false);

            doMain(args);
        } catch (Exception e) {
            // A UsageException has already printed its message, so only other errors get a stack
            // trace.
            if (!(e instanceof UsageException)) {
                System.err.println();
                System.err.println("Error converting csv: " + e);
                e.printStackTrace();
            }
            System.exit(1);
        }
        
        long endTime = System.currentTimeMillis();

        System.out.println();
        System.out.println("CSV generation complete in "
                + (endTime - startTime) / 1000 + " seconds");
        // System.exit ends the JVM regardless of other running threads, such as the progress
        // timer.
        System.exit(0);
    }

    /**
     * Parses options and five positional arguments (storage dir, start, end, period in seconds,
     * output file), calling usage() on the first invalid one, then runs the conversion and always
     * closes the converter.
     */
    public static void doMain(String[] args) throws Exception {
        Options clOptions = new Options();
        clOptions.addOption(NoCompressionOption, false, "The output file will not be compressed");
        clOptions.addOption(SuppressColumnsOption, true, "The indicated columns will be excluded from CSV");
        GnuParser clParser = new GnuParser();

        CommandLine cmd;
        try {
            cmd = clParser.parse(clOptions, args);
        } catch (ParseException e) {
            usage();
            return;
        }

        // Gzip is the default; -uncompressed turns it off.
        boolean doCompress = !cmd.hasOption(NoCompressionOption);
       
        HashSet<String> suppressedColumns = new HashSet<String>();

        // The default empty string splits to an empty array, so without the option nothing is
        // suppressed; names match case-insensitively and are stored in canonical spelling.
        String[] reqCurrentDirs = StringUtils.split(cmd.getOptionValue(SuppressColumnsOption, ""), ',');
        if (reqCurrentDirs != null) {
            for (String reqDirName : reqCurrentDirs) {
                String validName = getValidColumnName(reqDirName);
                // An unknown name prints the full list of valid columns and stops.
                if (validName == null) {
                    System.out.println("\"" + reqDirName + "\" is not a valid column name for suppression. Valid column names:");
                    System.out.println(getFullCsvHeader());
                    usage();
                } else {
                    suppressedColumns.add(validName);
                }
            }
        }

        List<?> clArgs = cmd.getArgList();

        if (clArgs.size() != 5)
            usage();

        // First argument is the input directory
        File storageDir = new File((String) clArgs.get(0));
        if (!storageDir.isDirectory()) {
            System.out.println(storageDir.getCanonicalPath()
                    + " is not a directory.");
            usage();
        }

        if (!storageDir.canRead()) {
            System.out.println("Do not have permission to read "
                    + storageDir.getCanonicalPath() + ".");
            usage();
        }

        // Second and third arguments are the start and end time
        String startTimeStr = (String) clArgs.get(1);
        // A null result from the date parser is treated as a parse failure.
        Date startDate = CommandLineUtils.parseStartDate(startTimeStr);
        if (startDate == null) {
            System.out.println("Failed to parse the start date.");
            usage();
        }

        long startTime = startDate.getTime();
        // Both times must fall on whole minutes.
        if (startTime % DateUtils.OneMinuteInMillis != 0) {
            System.out.println("Start time should not include seconds: "
                    + startTime);
            usage();
        }

        String endTimeStr = (String) clArgs.get(2);
        Date endDate = CommandLineUtils.parseEndDate(endTimeStr);
        if (endDate == null) {
            System.out.println("Failed to parse the end date.");
            usage();
        }

        long stopTime = endDate.getTime();
        if (stopTime % DateUtils.OneMinuteInMillis != 0) {
            System.out.println("End time should not include seconds: "
                    + stopTime);
            usage();
        }

        // The start must be strictly before the end.
        if (startTime == stopTime) {
            System.out
                    .println("Cannot specify an end date equal to the start date.");
            usage();
        }

        if (startTime > stopTime) {
            System.out
                    .println("Cannot specify an end date before the start date.");
            usage();
        }

        // A fourth argument is the data period
        int period = 0;
        try {
            period = Integer.parseInt((String) clArgs.get(3));

        } catch (NumberFormatException e) {
            System.out.println("Cannot parse data granularity \""
                    + (String) clArgs.get(3) + "\" as a number.");
            usage();
        }

        // The period must be a positive multiple of 15 s, since it becomes a count of 15 s
        // samples; e.g. 120 gives ratio 8.
        if ((period <= 0) || (period % 15 != 0)) {
            System.out
                    .println("Data granularity must be a positive multiple of 15 seconds (e.g., 45, 120, or 300).");
            usage();
        }
        
        long granularityMs = 1000 * (long)period;
        // The window must hold at least one full period; e.g. a 300 s period with the end 240 s
        // after the start is rejected.
        if (startTime + granularityMs > stopTime) {
            System.out
                    .println("Cannot specify an end date so close to the start date with specified data granularity "
                            + period);
            usage();
        }
        
        // Check alignment of start and end times
        if (isForceGranularityAlignment(granularityMs))
        {
            // For periods of one hour or less, start and end must lie on the period grid counted
            // from epoch time.
            checkTimeAgainstGranularity("Start", startTime, granularityMs);
            checkTimeAgainstGranularity("End", stopTime, granularityMs);
        }

        // A fifth argument is the output file
        String outFileName = (String) clArgs.get(4);

        // The expected extension depends on compression and the check ignores case, e.g. out
        // becomes out.csv.gz while OUT.CSV.GZ is kept as is.
        String ext = ".csv" + (doCompress ? ".gz" : "");
        if (!outFileName.toLowerCase().endsWith(ext)) {
            System.out.println("Appending \"" + ext + "\" to requested output file name \""
                    + outFileName + "\"");
            outFileName += ext;
        }

        File outFile = new File(outFileName);
        // The canonical form is used so a bare relative file name still has a parent directory to
        // check.
        File outFileParentDir = outFile.getCanonicalFile().getParentFile();
        if (!outFileParentDir.isDirectory()) {
            System.out.println(outFileParentDir.getCanonicalPath()
                    + " is not a directory or does not exist.");
            usage();
        }

        if (!outFileParentDir.canWrite()) {
            System.out
                    .println("Do not have permission to write "
                            + outFile.getCanonicalPath() + ".");
            usage();
        }

        // An existing file is never overwritten.
        if (outFile.exists()) {
            System.out
                    .println("File " + outFile.getCanonicalPath()
                            + " already exists, not overwriting.");
            usage();
        }

        System.out.println("Converting data in " + storageDir
                + " from " + startTimeStr + " to " + endTimeStr
                + ", writing records every " + period + " seconds to "
                + outFile);

        if (!suppressedColumns.isEmpty())
        {
            System.out.println("Excluding specified columns from output: "
                               + CollectionUtils.toSimpleCommaSeparatedList(suppressedColumns));
        }
        
        // The ratio period / 15 is exact because the period was checked to be a multiple of 15.
        CsvConverter converter = new CsvConverter(storageDir, startTime,
                stopTime, period / 15, outFile, doCompress, suppressedColumns);
        
        try {
            converter.convert();
        } finally {
            // Closing runs even when convert() throws, so the writer is flushed and any gzip
            // stream finished.
            Closer.close(converter);
        }
    }
    
    /**
     * Context columns are checked before the fixed columns; returns the canonical spelling, or
     * null when nothing matches.
     */
    private static String getValidColumnName(String potentialCsvName)
    {
        for (ContextName cname : ContextName.CsvColumns)
        {
            String csvName = cname.getCsvColumnName();
            if (csvName.equalsIgnoreCase(potentialCsvName))
                return csvName;
        }
        
        if (MeasurementCategory.equalsIgnoreCase(potentialCsvName))
            return MeasurementCategory;
        else if (MeasurementName.equalsIgnoreCase(potentialCsvName))
            return MeasurementName;
        else if (Value.equalsIgnoreCase(potentialCsvName))
            return Value;
        else if (Timestamp.equalsIgnoreCase(potentialCsvName))
            return Timestamp;
        else
            return null;
    }
    
    /**
     * Lists every column in output order regardless of suppression and without a trailing
     * delimiter; shown when a suppression name is invalid.
     */
    private static String getFullCsvHeader()
    {
        String sepChar = Delimeter;
        StringBuilder sb = new StringBuilder();

        for (ContextName cname : ContextName.CsvColumns)
        {
            sb.append(cname.getCsvColumnName()).append(sepChar);
        }
        
        sb.append(MeasurementCategory).append(sepChar)
          .append(MeasurementName).append(sepChar)
          .append(Value).append(sepChar)
          .append(Timestamp);

        return sb.toString();
    }
}
