/*
 * Callback that turns a JDBC ResultSet into a collection of typed results.
 */
package com.zenlavio.export;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public interface ISqlResultSetHandler<T> {

  Collection<T> handleResultSet(ResultSet rs) throws SQLException;

}
