/*
 * Writes queued MetricEmitData to the database in batches, either from a background thread through
 * run() or on the caller's thread through emitAllAvailableData(). connectToDatabase() must run
 * first: it opens the connection, wraps it in DatabaseUtils and prepares the sequence query and
 * the four insert statements that emit() binds by position. Each item gets a fresh id from the
 * sequence. An end-of-walk sentinel becomes an export_metadata_tbl row and sets a flag that, after
 * the next successful commit, hands work to the SqlUpdater. Two atomic counters record dequeued
 * and committed items for whoever polls them.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.server.Globals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dequeues MetricEmitData from a queue, emits the raw data to the database and, once an export
 * walk has been committed, triggers the SqlUpdater. Can be started in its own thread to handle
 * data continuously as it comes out of the queue.
 */
public class SqlEmitter implements Runnable {
    /**
     * Parameters 1 to 4 are metric_id, end_time, metric_type and metric_category, so slot 1 of the
     * name-tuple array maps to JDBC parameter 5.
     */
    private static final int CSV_COLUMN_OFFSET = 4; // Offset from array index (of nameTuples) to JDBC column index (of metric_tbl)

    /**
     * These are atomic so they can be read and reset while another thread emits.
     * numDequeuedMetrics grows for every non-empty batch attempted, and numExportedMetrics only
     * after its commit succeeds, so a gap between the two means batches failed.
     */
    private final AtomicInteger numExportedMetrics = new AtomicInteger();
    private final AtomicInteger numDequeuedMetrics = new AtomicInteger();
    private final ExportConfiguration config;

    private final BlockingQueue<MetricEmitData> queue;
    private final SqlUpdater sqlUpdater;

    /**
     * Set by emit() on a sentinel and cleared only after a later commit succeeds, so a sentinel in
     * a failed batch still triggers the updater after the next good commit.
     */
    private boolean needToExecuteDbFunctionAfterCommit;
    private DatabaseUtils dbUtils;
    private SequenceGetter metricIdSequence;
    private PreparedStatement insertMetricStmt, insertFieldStmt, insertRequestPatternStmt, insertExportMetadataStmt;
    private Thread thread;

    public SqlEmitter(ExportConfiguration config, BlockingQueue<MetricEmitData> queue) {
        this.config = config;
        this.queue = queue;
        // Null when SuppressUpdater is set; the commit path checks for null before calling
        // update().
        this.sqlUpdater = SqlStaticConfig.SuppressUpdater ? null : new SqlUpdater(config);
    }

    public void connectToDatabase() throws SQLException {
        Globals.Log.info("Attempting connection to Database Server over JDBC using URL '" + config.jdbcUrl + "'...");
        Connection conn = DriverManager.getConnection(config.jdbcUrl, config.getJdbcAuthentication());
        Globals.Log.info("DB Connection ProductName=" + conn.getMetaData().getDatabaseProductName() + " version="
                + conn.getMetaData().getDatabaseProductVersion());

        // Reconnecting disposes the previous DatabaseUtils first. Every statement below is then
        // prepared again on the new connection, so none of them still belongs to the old one.
        if (dbUtils != null) {
            dbUtils.dispose();
        }
        dbUtils = new DatabaseUtils(conn);

        metricIdSequence = dbUtils.createSequenceGetter(SqlStaticConfig.NextMetricIdSeq);
        insertMetricStmt = dbUtils.createPreparedStatement(SqlStaticConfig.InsertMetricTbl);
        insertFieldStmt = dbUtils.createPreparedStatement(SqlStaticConfig.InsertFieldTbl);
        insertRequestPatternStmt = dbUtils.createPreparedStatement(SqlStaticConfig.InsertRequestPatternTbl);
        insertExportMetadataStmt = dbUtils.createPreparedStatement(SqlStaticConfig.InsertExportMetadataTbl);
    }

    /**
     * Throws on a second call, so at most one emitter thread is created per instance.
     */
    public void startEmitterThread() {
        if (thread != null) {
            throw new IllegalStateException("SqlEmitter's thread should only be started once.");
        }
        thread = new Thread(this, "Emitter");
        thread.start();
    }

    public boolean hasValidConnection() {
        return dbUtils != null && dbUtils.hasValidConnection();
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Returns the count since the previous call and resets it to zero. For example, after 300
     * commits a call returns 300, and the next call with no new commits returns 0.
     */
    public int getAndClearNumExportedMetrics() {
        return numExportedMetrics.getAndSet(0);
    }

    public int getAndClearNumDequeuedMetrics() {
        return numDequeuedMetrics.getAndSet(0);
    }

    @Override
    public void run() {
        //noinspection InfiniteLoopStatement
        while (true) {
            try {
                while (queue.isEmpty()) {
                    Thread.sleep(2000);
                }

                // A failed connect waits a minute and restarts the loop without draining, so
                // queued items wait for the database instead of being dropped.
                if (!hasValidConnection()) {
                    try {
                        connectToDatabase();
                    }
                    catch (Exception ex) {
                        Globals.Log.error("Unable to connect to Database Server: " + ex, ex);
                        DatabaseUtils.waitOneMinute();
                        continue;
                    }
                }

                ArrayList<MetricEmitData> batch = new ArrayList<MetricEmitData>();
                // At most CommitBatchSize items go into each transaction here. For example, with
                // 25000 queued and the default of 10000, three passes commit 10000, 10000 and
                // 5000.
                queue.drainTo(batch, SqlStaticConfig.CommitBatchSize);
                emitBatchAndTriggerSqlUpdater(batch);
            }
            catch (InterruptedException e) {
                Globals.Log.error("SqlEmitter Unexpected interruption " + e, e);
            }
            catch (ExportException e) {
                Globals.Log.error("SqlEmitter ExportException " + e, e);
            }
            catch (Exception e) {
                Globals.Log.error("SqlEmitter Exception " + e, e);
            }
        }
    }

    public void emitAllAvailableData() throws ExportException {
        ArrayList<MetricEmitData> batch = new ArrayList<MetricEmitData>();
        // Drains everything with no size cap, so a single transaction here can exceed
        // CommitBatchSize.
        queue.drainTo(batch);
        emitBatchAndTriggerSqlUpdater(batch);
    }

    private void emitBatchAndTriggerSqlUpdater(ArrayList<MetricEmitData> batch) throws ExportException {
        long nowMs = System.currentTimeMillis();
        int batchSize = batch.size();
        if (batchSize == 0) {
            Globals.Log.info("Skipping batch of 0 metrics...");
            return;
        }

        // Counted before the attempt, so items put back on the queue after a lost connection are
        // counted again when drained later.
        numDequeuedMetrics.addAndGet(batchSize);

        try {
            Globals.Log.info("Starting batch of " + batchSize + " metrics...");
            dbUtils.startBatch();
            for (MetricEmitData emitData : batch) {
                emit(emitData);
            }
            dbUtils.commitBatch();
        }
        catch (ExportException e) {
            // A failed batch keeps none of its rows. When the connection was lost with it, its
            // items go back on the queue, which run() drains again once it has reconnected.
            if (hasValidConnection()) {
                dbUtils.cancelBatch();
            }
            else {
                queue.addAll(batch);
            }
            throw e;
        }
        finally {
            // The exception still propagates, and the counters and updater are skipped.
            long elapsed = System.currentTimeMillis() - nowMs;
            Globals.Log.info("SQL Commit of " + batchSize + " metrics elasped time: " + elapsed);
        }

        numExportedMetrics.addAndGet(batchSize);

        // The updater runs only after the sentinel's metadata row is committed. The flag is
        // cleared first, so several sentinels in one batch still produce a single update.
        if (needToExecuteDbFunctionAfterCommit) {
            needToExecuteDbFunctionAfterCommit = false;
            if (sqlUpdater != null) {
                sqlUpdater.update();
            }
        }
    }

    public void emit(MetricEmitData d) throws ExportException {
        // The id is taken before the sentinel check, so sentinels also consume sequence values,
        // and their metadata row is keyed by one.
        long metricId = metricIdSequence.next();

        if (d.isEndOfWalkSentinel()) {
            System.out.println("END of walk sentinel, ID=" + metricId);
            try {
                insertExportMetadataStmt.setLong(1, metricId);
                insertExportMetadataStmt.setTimestamp(2, new java.sql.Timestamp(d.emitTime));
                // Granularity is stored in seconds; for example, 15 minutes becomes 900.
                insertExportMetadataStmt.setInt(3, config.granularityInMinutes * 60);
            }
            catch (SQLException e) {
                throw new ExportException("Couldn't bind parameters for export_metadata_tbl", e);
            }
            dbUtils.insert(insertExportMetadataStmt);

            needToExecuteDbFunctionAfterCommit = true;
            return;
        }

        for (int fieldIndex = 0; fieldIndex < d.fields.length; fieldIndex++) {
            Downsample sample = d.getDownsample(fieldIndex);
            if (sample != null) {
                String fieldName = d.fields[fieldIndex].getCsvName();
                // count is the number of set bits in the presence bitset, meaning how many slots
                // held data. Fields with no downsample get no row at all.
                int count = sample.getDataPresence().cardinality();
                double sum = sample.getTotalAsdouble();
                double max = sample.getMaxAsdouble();
                try {
                    insertFieldStmt.setLong(1, metricId);
                    insertFieldStmt.setString(2, fieldName);
                    insertFieldStmt.setInt(3, count);
                    insertFieldStmt.setDouble(4, sum);
                    insertFieldStmt.setDouble(5, max);
                }
                catch (SQLException e) {
                    throw new ExportException("Couldn't bind parameters for field_tbl", e);
                }
                dbUtils.insert(insertFieldStmt);
            }
        }

        if (d.isRequestMetric()) {
            try {
                // request_id is bound twice because the statement's NOT EXISTS clause repeats it;
                // a pattern already stored for that id inserts nothing.
                insertRequestPatternStmt.setLong(1, d.requestId);
                insertRequestPatternStmt.setString(2, d.requestPattern);
                insertRequestPatternStmt.setLong(3, d.requestId);
            }
            catch (SQLException e) {
                throw new ExportException("Couldn't bind parameters for request_pattern_tbl", e);
            }

            dbUtils.insert(insertRequestPatternStmt);
        }

        try {
            insertMetricStmt.setLong(1, metricId);
            insertMetricStmt.setTimestamp(2, new java.sql.Timestamp(d.emitTime));
            insertMetricStmt.setString(3, d.nameTuples.get(ContextName.Type));
            insertMetricStmt.setString(4, d.metricCategory);
            String[] otherColumns = new String[15]; // All columns from Machine to Protocol on metric_tbl. We can't guarantee nameTuple order!
            // Each tuple lands in the slot named by its column index, so map order does not
            // matter, and -1 means no column. An index outside 0 to 14 would throw
            // ArrayIndexOutOfBoundsException, which the SQLException catch does not handle.
            for (Map.Entry<ContextName, String> entry : d.nameTuples.entrySet()) {
                int idx = entry.getKey().getCsvColumnIndex();
                if (idx != -1) {
                    otherColumns[idx] = entry.getValue();
                }
            }
            
            // With the default statement, i from 1 to 13 binds parameters 5 to 17, and slots 0 and
            // 14 are skipped.
            for (int i = 1; i < otherColumns.length - 1; i++) { // Bind the machine through protocol columns, NULL where no value is present
                String column = otherColumns[i];
                int columnIndex = i + CSV_COLUMN_OFFSET; // skip the 4 columns set before this loop
                if (column == null) {
                    insertMetricStmt.setNull(columnIndex, Types.VARCHAR);
                }
                else {
                    insertMetricStmt.setString(columnIndex, column);
                }
            }
            
            // The request id's position comes from the RequestPattern tuple's column index.
            // Metrics that are not request metrics store SQL NULL there.
            int columnIndex = ContextName.RequestPattern.getCsvColumnIndex() + CSV_COLUMN_OFFSET;
            if (d.isRequestMetric()) {
                insertMetricStmt.setLong(columnIndex, d.requestId);
            }
            else {
                insertMetricStmt.setNull(columnIndex, Types.BIGINT);
            }
        }
        catch (SQLException e) {
            throw new ExportException("Couldn't bind parameters for metric_tbl", e);
        }
        dbUtils.insert(insertMetricStmt);
    }
}
