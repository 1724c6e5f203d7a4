package com.valvalia.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * The Oracle SQL the code uses gives Oracle's results on H2 through the adapter.
 */
public class OracleSqlAdapterTest {

	private static final String MERGE = "MERGE INTO t_dbh dbh USING ( SELECT ? as instance_id, ? as key,"
			+ " to_date( ?, 'YYYY-MM-DD HH24:MI') as tstamp FROM DUAL ) t ON ( dbh.instance_id = t.instance_id"
			+ " AND dbh.tstamp = t.tstamp AND dbh.fdn = t.key ) WHEN MATCHED THEN UPDATE SET v = ?"
			+ " WHEN NOT MATCHED THEN INSERT ( dbh.instance_id, dbh.tstamp, dbh.fdn, dbh.v ) VALUES ( ?, to_date( ?, 'YYYY-MM-DD HH24:MI'), ?, ? )";

	@Test
	public void oracleConstructs() throws Exception {
		TestDatabase.reset();
		Connection conn = TestDatabase.open();
		try {
			Statement s = conn.createStatement();
			s.execute("CREATE TABLE t_bh (nc_id NUMBER, ts DATE) TABLESPACE users");
			s.execute("CREATE TABLE t_dbh (instance_id NUMBER, fdn VARCHAR2(20), tstamp DATE, v NUMBER) TABLESPACE users");
			// a Wednesday and a Sunday
			s.execute("INSERT INTO t_bh VALUES (1, to_date('2024-03-13 10:37', 'YYYY-MM-DD HH24:MI'))");
			s.execute("INSERT INTO t_bh VALUES (2, to_date('2024-03-10 10:00', 'YYYY-MM-DD HH24:MI'))");

			// MERGE with qualified INSERT columns: inserts, then updates the same row
			merge(conn, 1, "2024-03-13 10:37", 5);
			merge(conn, 1, "2024-03-13 10:37", 7);
			ResultSet rs = s.executeQuery("SELECT COUNT(*), MAX(v) FROM t_dbh");
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals(7, rs.getInt(2));

			// the outer join keeps the row without a match
			rs = s.executeQuery("SELECT sbh.nc_id, d.v FROM t_bh sbh, t_dbh d"
					+ " WHERE d.instance_id(+) = sbh.nc_id AND d.tstamp(+) = sbh.ts ORDER BY sbh.nc_id");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(2));
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertNull(rs.getObject(2));
			assertFalse(rs.next());

			// TRUNC to hour and month, NEXT_DAY (strictly after, time kept), 59/1440 of a day, a MONTH alias
			rs = s.executeQuery("SELECT to_char(TRUNC(ts, 'HH24'), 'YYYY-MM-DD HH24:MI'), to_char(TRUNC(ts , 'MM'), 'YYYY-MM-DD HH24:MI'),"
					+ " to_char(NEXT_DAY(ts, 'SUN'), 'YYYY-MM-DD HH24:MI'), to_char(trunc(NEXT_DAY(ts, 'SUN') - 7), 'YYYY-MM-DD HH24:MI'),"
					+ " to_char(ts + 59 / 1440, 'YYYY-MM-DD HH24:MI'), to_char(ts, 'MM')  MONTH FROM t_bh ORDER BY nc_id");
			rs.next();
			assertEquals("2024-03-13 10:00", rs.getString(1));
			assertEquals("2024-03-01 00:00", rs.getString(2));
			assertEquals("2024-03-17 10:37", rs.getString(3));
			assertEquals("2024-03-10 00:00", rs.getString(4));
			assertEquals("2024-03-13 11:36", rs.getString(5));
			assertEquals("03", rs.getString("MONTH"));
			rs.next();
			assertEquals("2024-03-17 10:00", rs.getString(3));
			assertEquals("2024-03-10 00:00", rs.getString(4));

			// the catalogue views
			rs = s.executeQuery("SELECT COUNT(*) FROM user_tables WHERE table_name = 'T_DBH'");
			rs.next();
			assertEquals(1, rs.getInt(1));
			rs = s.executeQuery("SELECT COUNT(*) FROM all_tab_columns c WHERE upper( c.table_name ) = 'T_DBH'");
			rs.next();
			assertEquals(4, rs.getInt(1));

			// a missing view gives Oracle's error code
			try {
				s.execute("DROP VIEW no_such_view");
				fail();
			} catch (SQLException e) {
				assertEquals(942, e.getErrorCode());
			}
			s.close();
			conn.commit();
		} finally {
			conn.close();
		}
	}

	private static void merge(Connection conn, int instance, String hour, double value) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(MERGE);
		ps.setInt(1, instance);
		ps.setString(2, "CELL-1");
		ps.setString(3, hour);
		ps.setDouble(4, value);
		ps.setInt(5, instance);
		ps.setString(6, hour);
		ps.setString(7, "CELL-1");
		ps.setDouble(8, value);
		ps.executeUpdate();
		ps.close();
	}
}
