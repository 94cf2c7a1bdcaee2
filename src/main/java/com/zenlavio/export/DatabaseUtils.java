/*
 * Wraps one JDBC connection and runs table creation, size queries, statement execution and batched
 * commits against it. The constructor reads the driver's type list into two maps, used to
 * translate between vendor type names and java.sql.Types names, and records the connection's
 * autocommit flag. Every statement made here is put in a shared set so that dispose can close it.
 * In autocommit mode insert runs at once; after startBatch it queues statements instead, and
 * commitBatch runs the queue, commits or rolls back, and always returns to autocommit. dispose
 * should come last, because it closes and drops the connection.
 */
package com.zenlavio.export;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DateUtils;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Database helper functions.
 */
public class DatabaseUtils {
    /** Map of all JDBC types */
    private static final Map<Integer, String> jdbcTypeNameMap = new HashMap<Integer, String>();
    static {
        // The public fields of java.sql.Types are all int constants, so get(null) yields the boxed
        // value. The map is keyed by that value, so the VARCHAR constant maps to "VARCHAR"; if two
        // fields share a value, the later one wins.
        Field[] sqlTypeFields = Types.class.getFields();
        try {
            for (int i = 0; i < sqlTypeFields.length; i++) {
                String typeName = sqlTypeFields[i].getName();
                @SuppressWarnings("unchecked")
                Integer typeId = (Integer) sqlTypeFields[i].get(null);
                jdbcTypeNameMap.put(typeId, typeName);
            }
        } catch (IllegalAccessException e) {
        }
    }

    /** Set of unclosed prepared statements */
    private final HashSet<PreparedStatement> preparedStatements = new HashSet<PreparedStatement>();
    /** Statements queued up for batched commit */
    private final Set<PreparedStatement> batcher = new LinkedHashSet<PreparedStatement>();
    /** Map of db specific type names to jdbc types */
    private final Map<String,String> dbType2jdbcTypeName = new HashMap<String,String>();
    /** Map of jdbc types to db specific type names */
    private final Map<Integer,Set<String>> jdbcType2dbTypes = new HashMap<Integer,Set<String>>();

    /**
     * Set to null by dispose, after which hasValidConnection reports false.
     */
    private Connection connection;
    /**
     * Mirrors the connection's autocommit flag and decides whether insert and executeOrBatch run
     * at once or queue into batcher.
     */
    private boolean autoCommitMode;

    /**
     * The type maps are built before the autocommit flag is read; an SQLException from the
     * metadata calls stops construction.
     */
    public DatabaseUtils(Connection connection) throws SQLException {
        // Save the connection wrapped
        this.connection = connection;
        // Determine the database specific type mappings
        buildDbSpecificTypeMap();
        // Save the autocommit mode
        autoCommitMode = connection.getAutoCommit();
    }

    /** Build the type info for this db */
    private void buildDbSpecificTypeMap() throws SQLException {
        // Each row of getTypeInfo is one vendor type. Several vendor names can share one JDBC
        // type, so the reverse map holds a set per type, kept in the order the driver lists them.
        ResultSet rs = connection.getMetaData().getTypeInfo();
        while(rs.next()) {
            String typeName = rs.getString("TYPE_NAME");
            Integer jdbcType = rs.getInt("DATA_TYPE");
            if (typeName.equals("name")) {
                // Skip the "name" type
                continue;
            }
            // JDBC ids not found in Types are stored as "unknownType=<id>".
            dbType2jdbcTypeName.put(typeName, getJdbcTypeName(jdbcType));
            // Add to the map that contains type names of each type
            if (!jdbcType2dbTypes.containsKey(jdbcType)) {
                jdbcType2dbTypes.put(jdbcType, new LinkedHashSet<String>());
            }
            jdbcType2dbTypes.get(jdbcType).add(typeName);
        }
        rs.close();
    }

    /** Return the jdbc type name for the given type id */
    public String getJdbcTypeName(int typeId) {
        // For example, an id of 9999 that no Types field has gives "unknownType=9999".
        return jdbcTypeNameMap.containsKey(typeId) ? jdbcTypeNameMap.get(typeId) : "unknownType=" + typeId;
    }

    /** Return the valid Db Specific names for a given jdbcType */
    public Set<String> getDbSpecificTypes(int jdbcType) {
        // Returns null when the driver listed no vendor type for that JDBC type; the set returned
        // is the one held in the map.
        return jdbcType2dbTypes.get(jdbcType);
    }

    /** Returns true if we have a connection and it is not closed */
    public boolean hasValidConnection() {
    	return hasValidConnection(connection);
    }
    /** Returns true if we have a connection and it is not closed */
    public static boolean hasValidConnection(Connection connection) {
    	try {
    		// A null connection gives false without any call, and any exception from isClosed also
    		// gives false.
    		return connection != null && !connection.isClosed();
    	} catch (Exception e) {
    		return false;
    	}
    }
    /** Create a table based upon the column descriptors */
    public void createTable(String tableName, DatabaseColumn[] columns) throws ExportException {
        // TODO: control over naming conventions of table/columns
        StringBuilder sb = new StringBuilder("CREATE TABLE " + tableName + " (");
        boolean firstColumn = true;
        for (DatabaseColumn c : columns) {
            if (!firstColumn) {
                sb.append(", ");
            }
            firstColumn = false;
            // Each column adds "name type", with the type taken from the column's
            // getDbSpecificType given this helper. Columns id and label give "CREATE TABLE t (id
            // A, label B)".
            sb.append(c.getName() + " " + c.getDbSpecificType(this));
        }
        sb.append(")");
        // The full statement is echoed to standard output before it runs.
        System.out.println(sb.toString());
        Statement s = null;
        try {
            s = connection.createStatement();
            s.execute(sb.toString());
        } catch (SQLException e) {
            // Failure is wrapped in ExportException; the statement is closed in the finally either
            // way.
            throw new ExportException("Create table failed", e);
        } finally {
            close(s);
        }
    }
    public int getTableSize(String table) {
        try {
            // Only a product name of "postgresql", in any case, is measured. Other databases, a
            // metadata error, a query error or an empty result all give -1.
            if (!connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) {
                return -1;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            return -1;
        }
        int size = -1;
        Statement s = null;
        ResultSet rs1 = null;
        try {
            s = connection.createStatement();
            // ANALYZE runs on the same statement before the size query, which reuses that
            // statement.
            s.execute("ANALYZE " + table);
            // Now query the table size
            rs1 = s.executeQuery("SELECT pg_table_size from pg_table_size('" +  table + "')");
            if (rs1.next()) {
                size = rs1.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(rs1);
            close(s);
        }
        return size;
    }
    /**
     * Measures index bytes with pg_indexes_size, under the same PostgreSQL check and -1 results as
     * getTableSize, but without running ANALYZE first.
     */
    public int getTableIndexSize(String table) {
        try {
            if (!connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("postgresql")) {
                return -1;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            return -1;
        }
        int size = -1;
        Statement s = null;
        ResultSet rs1 = null;
        try {
            s = connection.createStatement();
            rs1 = s.executeQuery("SELECT pg_indexes_size from pg_indexes_size('" + table + "')");
            if (rs1.next()) {
                size = rs1.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(rs1);
            close(s);
        }
        return size;
    }
    public void deleteAllDataFromTables(String[] tables) {
        deleteAllDataFromTables(tables, false);
    }
    /**
     * Tables are handled in array order, each truncated and then, if asked, dropped. The first
     * SQLException ends the loop, leaving the later tables untouched, and is printed rather than
     * thrown.
     */
    public void deleteAllDataFromTables(String[] tables, boolean andDropTables) {
        Statement s = null;
        try {
            s = connection.createStatement();
            for (String table : tables) {
                s.executeUpdate("TRUNCATE TABLE " + table);
                if (andDropTables) {
                    s.executeUpdate("DROP TABLE " + table);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close(s);
        }
    }
    /**
     * The new statement is added to the shared set, under its lock, so that dispose closes it. On
     * failure the error is printed and null is returned.
     */
    public PreparedStatement createPreparedStatement(String statement) {
        PreparedStatement rv = null;
        try {
            rv = connection.prepareStatement(statement);
            synchronized (preparedStatements) {
                preparedStatements.add(rv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rv;
    }
    /**
     * Callable statements go in the same set as prepared ones, so dispose closes them too; null on
     * failure.
     */
    public CallableStatement createCallableStatement(String statement) {
        CallableStatement rv = null;
        try {
            rv = connection.prepareCall(statement);
            synchronized (preparedStatements) {
                preparedStatements.add(rv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rv;
    }
    /**
     * Array index i binds JDBC parameter i+1. Null entries are skipped, so that parameter stays
     * unset after clearParameters.
     */
    public static void clearAndBindParameters(PreparedStatement pstmt, Object[] params) throws SQLException {
        pstmt.clearParameters();
        for (int i=0; i < params.length; ++i) {
            if (params[i] != null) {
                pstmt.setObject(i+1, params[i]);
            }
        }
    }
    /** Executes or batches statement and returns number of rows affected (0 if batched) */
    public int insert(PreparedStatement pstmt) throws ExportException {
        try {
            int rows = 0;
            if (this.autoCommitMode) {
                rows += pstmt.executeUpdate();
            } else {
                synchronized (batcher) {
                    batcher.add(pstmt);
                    pstmt.addBatch();
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new ExportException("Insert failed", e);
        }
    }
    /** Executes or batches statement and returns number of rows affected (0 if batched) */
    public int insert(PreparedStatement pstmt, Object[] params) throws ExportException {
        try {
            if (params != null) {
                clearAndBindParameters(pstmt, params);
            }
            int rows = 0;
            if (this.autoCommitMode) {
                rows += pstmt.executeUpdate();
            } else {
                synchronized (batcher) {
                    batcher.add(pstmt);
                    pstmt.addBatch();
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new ExportException("Insert failed", e);
        }
    }
    /** Binds the parameters and runs the query; returns null on failure */
    public ResultSet query(PreparedStatement pstmt, Object[] params) {
        ResultSet rv = null;
        try {
            if (params != null) {
                clearAndBindParameters(pstmt, params);
            }
            rv = pstmt.executeQuery();
        } catch (SQLException e) {
        }
        return rv;
    }
    /** Returns true if the prepared statement returns any row */
    public boolean exists(PreparedStatement pstmt, Object[] params) {
        boolean rv = false;
        ResultSet rs = null;
        try {
            if (params != null) {
                clearAndBindParameters(pstmt, params);
            }
            rs = pstmt.executeQuery();
            rv = rs.next();
        } catch (SQLException e) {
            // Ignore to be treated as false
        } finally {
            close(rs);
        }
        return rv;
    }
    public void dispose() {
        dispose(true);  // by default, commit any pending before cleaning up
    }
    /**
     * Errors from the final commit are dropped. Statements are then closed, the set is emptied and
     * the connection is closed, so this instance is not usable afterwards.
     */
    public void dispose(boolean commitBeforeDispose) {
        // Commit any pending
        if (commitBeforeDispose && !batcher.isEmpty()) {
            try {
                commitBatch();
            } catch (ExportException e) {
            }
        }
        // Close all the prepared statements
        synchronized (preparedStatements) {
            for (PreparedStatement pstmt : preparedStatements) {
                close(pstmt);
            }
            preparedStatements.clear();
        }
        // Close up the connection
        close(connection);
        connection = null;
    }
    /** Query by handing off to handler to create rv */
    public <T> Collection<T> query(PreparedStatement pstmt, Object[] params, ISqlResultSetHandler<T> handler) {
        ResultSet rs = null;
        Collection<T> rv = null;
        try {
            if (params != null) {
                clearAndBindParameters(pstmt, params);
            }
            rs = pstmt.executeQuery();
            rv = handler.handleResultSet(rs);
        } catch (SQLException e) {
        } finally {
            close(rs);
        }
        return rv;
    }
    /** Query by handing off to handler to create rv */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> query(String query, ISqlResultSetHandler handler) {
        ResultSet rs = null;
        Statement s = null;
        Collection<T> rv = null;
        try {
            s = connection.createStatement();
            rs = s.executeQuery(query);
            rv = handler.handleResultSet(rs);
        } catch (SQLException e) {
        } finally {
            close(rs);
            close(s);
        }
        return rv;
    }
    /** Execute a dml/ddl statement and return its result, or false on failure */
    public boolean execute(String statement) {
        Statement s = null;
        try {
            s = connection.createStatement();
            return s.execute(statement);
        } catch (SQLException e) {
            return false;
        } finally {
            close(s);
        }
    }
    /** Start a batch of statements (turns off autocommit) */
    public boolean startBatch() throws ExportException {
        try {
            synchronized (batcher) {
                if (autoCommitMode || connection.getAutoCommit()) {
                    autoCommitMode = false;
                    connection.setAutoCommit(autoCommitMode);
                }
            }
            return true;
        } catch (SQLException e) {
        	throw new ExportException("Unable to start batching", e);
        }
    }
    /** Cancel a batch of statements and reset to autoCommit */
    public void cancelBatch() throws ExportException {
        synchronized (batcher) {
            try {
                if (!batcher.isEmpty()) {
                    // Rollback the transaction
                    connection.rollback();
                }
            } catch (SQLException e) {
            	throw new ExportException("Unable to cancel batch via rollback", e);
            } finally {
                try {
                    batcher.clear();
                    autoCommitMode = true;
                    connection.setAutoCommit(autoCommitMode);
                } catch (SQLException e) {
                }
            }
        }
    }
    /** Execute all the sequenced statements and return the number of rows inserted/updated */
    public int commitBatch() throws ExportException {
        int rows = 0;
        synchronized (batcher) {
            try {
                for (PreparedStatement pstmt : batcher) {
                    int subRows = 0;
                    for (int rowCount : pstmt.executeBatch()) {
                        subRows += rowCount;
                    }
                    rows += subRows;
                }
                // Ok...all the statements succeeded
                connection.commit();
            } catch (SQLException e) {
                try {
                    connection.rollback();
                    // The message comes from the first SQLException, which also becomes the cause.
                    throw new ExportException("Rolled back failed batch commit: " + e.getMessage(), e);
                } catch (SQLException f) {
                    // If the rollback itself fails, its exception replaces the original one.
                    throw new ExportException("Unable to rollback failed batch commit: " + f.getMessage(), f);
                }
            } finally {
                // The queue is cleared and autocommit restored whether or not the commit
                // succeeded, so startBatch must be called again before more rows can be queued.
                try {
                    batcher.clear();
                    autoCommitMode = true;
                    connection.setAutoCommit(autoCommitMode);
                } catch (SQLException e) {
                }
            }
        }
        return rows;
    }
    /** Executes the prepared statement once */
    public void execute(CallableStatement cstmt) throws ExportException {
        try {
            cstmt.execute();
        } catch (SQLException e) {
        	throw new ExportException("Execute failed", e);
        }
    }
    /** Executes the statement, or batches it when not in autocommit mode */
    public void executeOrBatch(CallableStatement cstmt) throws ExportException {
        try {
            if (this.autoCommitMode) {
                cstmt.execute();
            } else {
                synchronized (batcher) {
                    batcher.add(cstmt);
                    cstmt.addBatch();
                }
            }
        } catch (SQLException e) {
            throw new ExportException("Execute failed", e);
        }
    }
    /**
     * The getter uses this helper's connection, and its statement is put in the shared set so
     * dispose closes it. On failure the error is printed and null is returned.
     */
    public SequenceGetter createSequenceGetter(String name) {
        SequenceGetter rv = null;
        try {
            rv = new BlockSequenceGetter(connection, name);
            synchronized (preparedStatements) {
                preparedStatements.add(rv.getPreparedStatement());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rv;
    }
    /**
     * These close helpers accept null and drop any SQLException.
     */
    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
            }
        }
    }
    public static void close(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException e) {
            }
        }
    }
    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
            }
        }
    }
    /**
     * Sizes are measured at construction.
     */
    public DatabaseUsage getDatabaseUsage(String[] tables) {
		return new DatabaseUsage(tables);
	}
	/**
	 * Keeps per-table table and index sizes, in the order of the names given, measured through the
	 * outer instance. On a non-PostgreSQL database every value is -1, so each delta is -1 minus
	 * -1, which is 0.
	 */
	public class DatabaseUsage {
		public final String[] tableNames;
		public final int[] tableSizes;
		public final int[] indexSizes;
		DatabaseUsage(String[] tables) {
			this.tableNames = tables;
			this.tableSizes = new int[tables.length];
			this.indexSizes = new int[tables.length];
			reset();
		}
		public void reset() {
			for (int i=0; i < tableNames.length; i++) {
				tableSizes[i] = getTableSize(tableNames[i]);
				indexSizes[i] = getTableIndexSize(tableNames[i]);
			}
		}
		public int[] getDeltas() {
			int[] deltas = new int[tableNames.length];
			for (int i=0; i < tableNames.length; i++) {
				// Only table bytes are compared, not index bytes. A stored 8192 against a current
				// 16384 gives 8192.
				deltas[i] = getTableSize(tableNames[i]) - tableSizes[i];
			}
			return deltas;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i < tableNames.length; i++) {
				sb.append("Table " + tableNames[i] + " bytes=" + tableSizes[i]);
				sb.append(" index_bytes=" + indexSizes[i] + "\n");
			}
			return sb.toString();
		}
		public String toStringWithDeltas() {
			StringBuilder sb = new StringBuilder();
			int[] deltas = getDeltas();
			for (int i=0; i < tableNames.length; i++) {
				// The stored size plus the delta equals the size read just now in getDeltas.
				sb.append("Table " + tableNames[i] + " bytes=" + (tableSizes[i]+deltas[i]) + " delta=" + deltas[i] + "\n");
			}
			return sb.toString();
		}
	}
    /**
     * Sleeps for DateUtils.OneMinuteInMillis. If interrupted, it logs a warning and returns early.
     */
    static public void waitOneMinute() {
        try {
            Globals.Log.info("Waiting one minute before retrying the connection...");
            Thread.sleep(DateUtils.OneMinuteInMillis);
        } catch (Exception e) {
            Globals.Log.warn("Interrupted while waiting to retry connection: " + e, e);
        }
    }
    /**
     * A null connection or a metadata error gives false. Otherwise the product name must equal
     * "Oracle" in any case.
     */
    static public boolean isOracle(Connection connection) {
    	try {
    		return "Oracle".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName());
    	} catch (Exception e) {
    		return false;
    	}
    }
}
