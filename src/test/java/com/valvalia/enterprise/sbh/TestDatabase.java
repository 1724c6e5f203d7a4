package com.valvalia.enterprise.sbh;

import com.valvalia.standin.StandInDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import oracle.jdbc.pool.OracleDataSource;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 * Shared test helper: one in-memory stand-in database per JVM, loaded like a new host database
 * (StandInDatabase), reached through the Oracle stand-in and bound in an in-VM JNDI as
 * "SBHDataSource" for ConnectionProvider.
 */
public final class TestDatabase {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; without it H2
	 * drops the database when the last connection closes.
	 */
	public static final String URL = "jdbc:h2:mem:sbhtest;MODE=Oracle;DB_CLOSE_DELAY=-1";

	/** the tables of the SBH schema whose rows reset() deletes */
	private static final String[] SBH_TABLES = { "sbh_definition", "sbh_history", "sbh_busy_hour_daily", "sbh_busy_hour_weekly",
		"sbh_busy_hour_monthly", "sbh_field_mapping", "sbh_entity_mapping", "sbh_entity_table_counter", "sbh_uuid_cache" };

	/**
	 * "VIEW" sorts after "BASE TABLE", so DESC puts views first, and reset() drops views before
	 * the tables they read.
	 */
	private static final String OBJECTS_SQL = "SELECT table_name, table_type FROM information_schema.tables"
			+ " WHERE table_schema = SCHEMA() ORDER BY table_type DESC";

	private static OracleDataSource dataSource;

	/** the tables and views of the loaded database */
	private static Set<String> loaded;

	private TestDatabase() {
	}

	/**
	 * @return a new connection to the test database (auto-commit off); the first call creates and
	 *         loads the database and binds the DataSource
	 */
	public static synchronized Connection open() throws Exception {
		if (dataSource == null) {
			OracleDataSource ds = new OracleDataSource();
			ds.setURL(URL);
			Connection conn = ds.getConnection();
			try {
				conn.setAutoCommit(false);
				StandInDatabase.load(conn);
				// A snapshot of the loaded objects, so reset() can tell which tables and views
				// were made later.
				loaded = new HashSet<String>(objects(conn));
			} finally {
				conn.close();
			}
			// The in-VM naming server must be installed before the InitialContext is made, or the
			// bind has no local server.
			NamingContext.setLocal(new NamingServer());
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
			Context ctx = new InitialContext();
			ctx.bind("SBHDataSource", ds);
			ctx.close();
			// Assigned last, so if loading or binding throws, the next open() starts over.
			dataSource = ds;
		}
		Connection conn = dataSource.getConnection();
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Empties the SBH tables and the loaded busy hour tables (names ending in _DBH, _WBH, _MBH,
	 * _LTM), and drops the tables and views made since the load.
	 */
	public static void reset() throws Exception {
		Connection conn = open();
		try {
			Statement stmt = conn.createStatement();
			for (String object : objects(conn)) {
				// The type comes before the first ':' and the name after it.
				String name = object.substring(object.indexOf(':') + 1);
				if (!loaded.contains(object))
					stmt.execute((object.startsWith("VIEW") ? "DROP VIEW " : "DROP TABLE ") + name + " CASCADE");
				else if (object.startsWith("BASE TABLE") && name.matches(".*_(DBH|WBH|MBH|LTM)"))
					stmt.execute("DELETE FROM " + name);
			}
			for (String table : SBH_TABLES)
				stmt.execute("DELETE FROM " + table);
			stmt.close();
			// Auto-commit is off, so the drops and deletes must be committed.
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/** the tables and views of the schema as "TYPE:NAME", views first */
	private static List<String> objects(Connection conn) throws SQLException {
		List<String> objects = new ArrayList<String>();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(OBJECTS_SQL);
		while (rs.next())
			objects.add(rs.getString(2) + ":" + rs.getString(1));
		stmt.close();
		return objects;
	}
}
