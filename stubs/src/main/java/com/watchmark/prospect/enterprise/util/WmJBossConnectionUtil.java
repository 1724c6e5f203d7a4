/*
 * Stand-in for the platform's WmJBossConnectionUtil, which unwraps the application server's
 * connection wrapper to the Oracle connection. The stand-in database's connections are not wrapped
 * by a server, so the connection is its own native connection.
 */
package com.watchmark.prospect.enterprise.util;

import java.sql.Connection;

public final class WmJBossConnectionUtil {

	private WmJBossConnectionUtil() {
	}

	public static Connection getNativeConnection(Connection conn) {
		return conn;
	}
}
