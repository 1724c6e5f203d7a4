/*
 * The stand-in database's loader (part of the Oracle stand-in): fills a new database with the platform's
 * content, standin/platform.sql then standin/sample-network.sql (when present) from the class path,
 * and the stored busy hour schema of UpdateService. In the .sql files a statement ends with ';' at
 * the end of a line and lines starting with '--' are comments.
 */
package com.valvalia.standin;

import com.valvalia.util.uuid.impl.UpdateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class StandInDatabase {

	private StandInDatabase() {
	}

	public static void load(Connection conn) throws SQLException {
		run(conn, "standin/platform.sql", true);
		run(conn, "standin/sample-network.sql", false);
		UpdateService service = new UpdateService(conn);
		service.createSBHSchema();
		service.applySBHConstraints();
		conn.commit();
	}

	private static void run(Connection conn, String resource, boolean required) throws SQLException {
		InputStream in = StandInDatabase.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			if (required)
				throw new SQLException("Missing stand-in database resource " + resource);
			return;
		}
		Statement stmt = conn.createStatement();
		StringBuilder sql = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.trim().startsWith("--"))
					continue;
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String text = sql.toString().trim();
					stmt.execute(text.substring(0, text.length() - 1));
					sql.setLength(0);
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new SQLException("Could not read " + resource, e);
		} catch (SQLException e) {
			throw new SQLException(resource + ": " + e.getMessage() + " in: " + sql, e.getSQLState(), e.getErrorCode(), e);
		} finally {
			stmt.close();
		}
	}
}
