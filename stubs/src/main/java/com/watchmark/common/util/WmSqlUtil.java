/*
 * Stand-in for the platform's WmSqlUtil: quiet, null-safe closing and rollback of JDBC resources.
 */
package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class WmSqlUtil {

	private WmSqlUtil() {
	}

	public static void close(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					// closing quietly
				}
			}
		}
	}

	public static void close(Statement statement) {
		close(new AutoCloseable[] { statement });
	}

	public static void close(ResultSet resultSet) {
		close(new AutoCloseable[] { resultSet });
	}

	public static void closeStatement(Statement statement) {
		close(statement);
	}

	public static void closeConnection(Connection connection) {
		close(new AutoCloseable[] { connection });
	}

	/** Rolls back quietly and leaves the connection open. */
	public static void rollback(Connection connection) {
		if (connection != null) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				// rolling back quietly
			}
		}
	}
}
