/*
 * Stand-in for the platform's WmSqlUpdate: runs one insert, update or delete on the caller's
 * connection, leaving the commit to the caller.
 */
package com.watchmark.common.util.sql;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class WmSqlUpdate {

	private final String sql;

	public WmSqlUpdate(String sql) {
		this.sql = sql;
	}

	/**
	 * @return the number of rows changed
	 * @throws IllegalStateException when the statement fails
	 */
	public int execute(Connection c) {
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			return stmt.executeUpdate(sql);
		} catch (SQLException e) {
			throw new IllegalStateException("Update failed: " + sql, e);
		} finally {
			WmSqlUtil.close(stmt);
		}
	}
}
