package com.valvalia.enterprise.sbh.model.persist;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Hands out direct (non-transactional) connections to the SBH database, from the DataSource the
 * application server binds in JNDI under "SBHDataSource".
 */
public class ConnectionProvider {

	private static final Logger logger = LogHelper.getLogger(ConnectionProvider.class);

	public static final String DATASOURCE_NAME = "SBHDataSource";

	/**
	 * @return a new connection with auto-commit off; the caller commits, rolls back and releases it
	 * @throws LocalizedException if the DataSource cannot be found or gives no connection
	 */
	public static Connection getDirectConnection() throws LocalizedException {
		try {
			Context ctx = new InitialContext();
			DataSource ds;
			try {
				// The context is closed in finally even when the lookup fails. The DataSource is
				// used after the close, because only the lookup needs the context.
				ds = (DataSource) ctx.lookup(DATASOURCE_NAME);
			} finally {
				ctx.close();
			}
			Connection conn = ds.getConnection();
			// Auto-commit is off, so the caller's statements form one transaction that the caller
			// commits or rolls back.
			conn.setAutoCommit(false);
			return conn;
		} catch (NamingException e) {
			// A naming failure and an SQL failure both become "general.database.error", with the
			// cause's message as argument and the cause kept.
			throw new LocalizedException("general.database.error", new Object[] { e.getMessage() }, e);
		} catch (SQLException e) {
			throw new LocalizedException("general.database.error", new Object[] { e.getMessage() }, e);
		}
	}

	/**
	 * Closes the connection quietly; null is accepted.
	 */
	public static void releaseConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// A close failure is only logged, so a release in a finally block never hides the
				// exception that got there first.
				logger.warn("Failed to close a connection: " + e.getMessage());
			}
		}
	}
}
