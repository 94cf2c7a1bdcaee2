/*
 * Wraps one prepared query, built once from the given connection, that yields a single long per
 * call; next() runs it again on every call and reads column 1 of the first row.
 */
package com.zenlavio.export;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceGetter {

    private final PreparedStatement preparedStatement;

    public SequenceGetter(Connection conn, String sqlQuery) throws SQLException {
        preparedStatement = conn.prepareStatement(sqlQuery);
    }

    /**
     * Runs the sequence query and returns the first column of its first row.
     */
    public long next() throws ExportException {
        try {
            ResultSet resultSet = preparedStatement.executeQuery();
            // An empty result is an error rather than a default value, so callers never receive a
            // made-up id.
            if (!resultSet.next()) {
                throw new ExportException("SequenceGetter doesn't have next");
            }
            return resultSet.getLong(1);
        }
        catch (SQLException e) {
            throw new ExportException("SequenceGetter error: " + e, e);
        }
    }

    public PreparedStatement getPreparedStatement() {
        return preparedStatement;
    }
}
