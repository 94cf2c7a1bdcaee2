/*
 * Runs the two post-export database functions on a single-thread executor. Each update() call
 * queues one task, so runs never overlap and follow call order. The task keeps its own autocommit
 * connection in conn, opens it lazily and reuses it across runs. Any failure discards the
 * connection, so the next run reconnects.
 */
package com.zenlavio.export;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueExecutors;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;

/**
 * Connects to the database on its own connection in its own thread, in order to execute
 * the update_historical_data() and age_out_live_data() statements.
 */
public class SqlUpdater {
    /**
     * Only tasks on this single executor thread read or write conn.
     */
    private final ExecutorService thread = BlueExecutors.newSingleThreadExecutor("Updater");
    private final ExportConfiguration config;
    private Connection conn;

    public SqlUpdater(ExportConfiguration config) {
        this.config = config;
    }

    public void update() {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    long start, middle, end;
                    Statement updateStmt = null, ageOutStmt = null;
                    Globals.Log.info("Starting SqlUpdater...");
                    try {
                        if (!DatabaseUtils.hasValidConnection(conn)) {
                            Globals.Log.info("Attempting SqlUpdater connection to Database Server over JDBC using URL '" + config.jdbcUrl + "'...");
                            conn = DriverManager.getConnection(config.jdbcUrl, config.getJdbcAuthentication());
                            // With autocommit, each function call commits on its own, apart from
                            // SqlEmitter's batched transaction.
                            conn.setAutoCommit(true);
                        }
                        start = System.currentTimeMillis();
                        updateStmt = conn.createStatement();
                        // The historical update runs before age-out; if it throws, age-out is
                        // skipped for that run.
                        updateStmt.execute(SqlStaticConfig.UpdateHistoricalData);
                        middle = System.currentTimeMillis();
                        ageOutStmt = conn.createStatement();
                        ageOutStmt.execute(SqlStaticConfig.AgeOutLiveData);
                        end = System.currentTimeMillis();
                        // Logs both durations; for example, 1200ms/300ms means the update took
                        // 1200 ms and age-out took 300 ms.
                        Globals.Log.info("Finished SqlUpdater, took " + (middle - start) + "ms/" + (end - middle) + "ms");
                    }
                    catch (Exception e) {
                        Globals.Log.warn("Error in SqlUpdater: " + e, e);
                        DatabaseUtils.close(conn);
                        conn = null;
                    }
                    finally {
                        DatabaseUtils.close(updateStmt);
                        DatabaseUtils.close(ageOutStmt);
                    }
                }
            };
            thread.submit(task);
        }
        catch (Exception e) {
            Globals.Log.warn("Error during SqlUpdater update() " + e, e);
        }
    }
}
