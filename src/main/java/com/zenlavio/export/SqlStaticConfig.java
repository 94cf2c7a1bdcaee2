/*
 * Resolves the export's SQL settings once, during class initialization: the commit batch size, the
 * updater switch and seven SQL strings, each read from a config key with a built-in default.
 * Statements are logged only when overridden, while the two scalar settings are always logged.
 * Static initializers run in textual order, so CommitBatchSize is already set when the static
 * block logs it.
 */
package com.zenlavio.export;

import com.zenlavio.ms.server.Globals;

import org.apache.commons.lang3.StringUtils;

public class SqlStaticConfig {
    /**
     * Upper bound on items per transaction in SqlEmitter.run(), and also the queue size above
     * which OfflineExporter flushes.
     */
    private static final int COMMIT_BATCH_SIZE_DEFAULT = 10000;
    private static final String COMMIT_BATCH_SIZE = "zenlavio.export.sql.commitbatchsize";
    public static final int CommitBatchSize = Globals.getConfigInt(COMMIT_BATCH_SIZE, COMMIT_BATCH_SIZE_DEFAULT);

    private static final boolean SUPPRESS_UPDATER_DEFAULT = false;
    private static final String SUPPRESS_UPDATER = "zenlavio.export.sql.suppressupdater";
    public static final boolean SuppressUpdater;

    static {
        Globals.Log.info(COMMIT_BATCH_SIZE + "=" + CommitBatchSize);
        SuppressUpdater = Globals.getConfigBoolean(SUPPRESS_UPDATER, SUPPRESS_UPDATER_DEFAULT);
        Globals.Log.info(SUPPRESS_UPDATER + "=" + SuppressUpdater);
    }

    private static final String INSERT_EXPORT_METADATA_TBL_DEFAULT = "INSERT INTO export_metadata_tbl (" +
            "metric_id, end_time, granularity) VALUES(?, ?, ?)";
    private static final String INSERT_EXPORT_METADATA_TBL = "zenlavio.export.sql.insert_export_metadata_tbl";
    public static final String InsertExportMetadataTbl = getStatement(INSERT_EXPORT_METADATA_TBL, INSERT_EXPORT_METADATA_TBL_DEFAULT);

    /**
     * A guarded insert: request_id is bound at parameters 1 and 3, and a row is added only when
     * that id is not yet stored, so repeated ids are skipped.
     */
    private static final String INSERT_REQUEST_PATTERN_TBL_DEFAULT = "INSERT INTO request_pattern_tbl " +
            "(request_id, request_pattern) SELECT ?, ? WHERE NOT EXISTS" +
            " (SELECT 1 FROM request_pattern_tbl WHERE request_id=?)";
    private static final String INSERT_REQUEST_PATTERN_TBL = "zenlavio.export.sql.insert_request_pattern_tbl";
    public static final String InsertRequestPatternTbl = getStatement(INSERT_REQUEST_PATTERN_TBL, INSERT_REQUEST_PATTERN_TBL_DEFAULT);

    /**
     * SqlEmitter binds these 18 parameters by position, so an override must keep this column order
     * and count.
     */
    private static final String INSERT_METRIC_TBL_DEFAULT = "INSERT INTO metric_tbl (metric_id, end_time, metric_type"
            + ", metric_category, machine, container, process, process_group, disk, ip, port, transport"
            + ", server_machine, server_container, server_process, server_process_group, protocol"
            + ", request_id"
            + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_METRIC_TBL = "zenlavio.export.sql.insert_metric_tbl";
    public static final String InsertMetricTbl = getStatement(INSERT_METRIC_TBL, INSERT_METRIC_TBL_DEFAULT);

    private static final String INSERT_FIELD_TBL_DEFAULT = "INSERT INTO field_tbl " +
            "(metric_id, field_name, field_count, field_sum, field_max) VALUES(?, ?, ?, ?, ?)";
    private static final String INSERT_FIELD_TBL = "zenlavio.export.sql.insert_field_tbl";
    public static final String InsertFieldTbl = getStatement(INSERT_FIELD_TBL, INSERT_FIELD_TBL_DEFAULT);

    /**
     * Run once for every emitted item, sentinels included, to get its metric id.
     */
    private static final String NEXT_METRIC_ID_SEQ_DEFAULT = "SELECT nextval('metric_id_seq')";
    private static final String NEXT_METRIC_ID_SEQ = "zenlavio.export.sql.next_metric_id_seq";
    public static final String NextMetricIdSeq = getStatement(NEXT_METRIC_ID_SEQ, NEXT_METRIC_ID_SEQ_DEFAULT);
    
    /**
     * SqlUpdater runs this after a sentinel's batch commits, and runs AgeOutLiveData after it.
     */
    private static final String UPDATE_HISTORICAL_DATA_DEFAULT = "SELECT update_historical_data();";
    private static final String UPDATE_HISTORICAL_DATA = "zenlavio.export.sql.update_historical_data";
    public static final String UpdateHistoricalData = getStatement(UPDATE_HISTORICAL_DATA, UPDATE_HISTORICAL_DATA_DEFAULT);
    
    private static final String AGE_OUT_LIVE_DATA_DEFAULT = "SELECT age_out_live_data();";
    private static final String AGE_OUT_LIVE_DATA = "zenlavio.export.sql.age_out_live_data";
    public static final String AgeOutLiveData = getStatement(AGE_OUT_LIVE_DATA, AGE_OUT_LIVE_DATA_DEFAULT);

    private static String getStatement(String name, String defaultStatement) {
        String result = Globals.getConfigString(name, defaultStatement);
        // The check compares against the default, so an override that equals the default is not
        // logged.
        if (!StringUtils.equals(result, defaultStatement)) {
            Globals.Log.info(name + "=" + result);
        }
        return result;
    }
}
