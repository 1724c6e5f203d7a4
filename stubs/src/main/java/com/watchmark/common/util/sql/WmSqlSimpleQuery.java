/*
 * Stand-in for the platform's WmSqlSimpleQuery: runs one query on the caller's connection and
 * returns the first column of the first row.
 */
package com.watchmark.common.util.sql;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WmSqlSimpleQuery {

	private final String sql;

	public WmSqlSimpleQuery(String sql) {
		this.sql = sql;
	}

	/**
	 * @return the first column of the first row as an int, or defaultValue when there is no row
	 * @throws IllegalStateException when the query fails
	 */
	public int executeForInt(Connection c, int defaultValue) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery(sql);
			return rs.next() ? rs.getInt(1) : defaultValue;
		} catch (SQLException e) {
			throw new IllegalStateException("Query failed: " + sql, e);
		} finally {
			WmSqlUtil.close(rs, stmt);
		}
	}
}
