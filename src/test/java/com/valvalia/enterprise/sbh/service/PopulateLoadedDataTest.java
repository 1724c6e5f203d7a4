package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;

import com.valvalia.enterprise.sbh.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.h2.tools.Server;
import org.junit.Test;

/**
 * PopulateLoadedData's command line against the test database, served as the Oracle database "vtdb" on
 * this machine's port 1521 where the program looks for it.
 */
public class PopulateLoadedDataTest {

	/**
	 * Every column of every row is joined by ',', with no row separator.
	 */
	private static String query(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		StringBuilder row = new StringBuilder();
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(row.length() > 0 ? "," : "").append(rs.getString(i));
		return row.toString();
	}

	/**
	 * A loaded period is recorded for the traffic table (its table and entity, 30 percent), and the
	 * listed columns of the table are multiplied by 10 within the period only.
	 */
	@Test
	public void recordsLoadedPeriodAndScalesColumns() throws Exception {
		Connection conn = TestDatabase.open();
		// Serves the in-memory database under the key vtdb on port 1521, so the program's own
		// connection sees the test data.
		Server server = Server.createTcpServer("-tcpPort", "1521", "-key", "vtdb", "mem:sbhtest").start();
		// Cleared in finally so other tests do not see it.
		System.setProperty("comnitel.env.HOSTNAME", "localhost");
		try {
			PopulateLoadedData.main(new String[] {"-table", "CELL_TAB", "-columns", "TP_CELL_DRP",
				"-datastart", "04/03/24 00:00", "-dataend", "04/03/24 00:15", "-loadedtime", "05/03/24 02:30"});

			assertEquals("12,2,Key,2024-03-04 00:00:00,2024-03-04 00:15:00,30", query(conn,
					"SELECT table_id, entity_id, nc_key, data_start, data_end, percentage FROM da_loaded_tables"
					+ " WHERE loaded_time = TIMESTAMP '2024-03-05 02:30:00'"));
			// Only the row at the start time is scaled (1 to 10). The row at the end time stays 2,
			// so the end is exclusive.
			assertEquals("10,2", query(conn, "SELECT tp_cell_drp FROM cell_tab WHERE instance_id = 1001"
					+ " AND tstamp IN (TIMESTAMP '2024-03-04 00:00:00', TIMESTAMP '2024-03-04 00:15:00') ORDER BY tstamp"));

			// neither -columns nor -noupdate: the period is recorded and no column changes
			PopulateLoadedData loader = new PopulateLoadedData();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm");
			loader.setTableName("CELL_TAB");
			loader.setDataStart(format.parse("07/03/24 00:00"));
			loader.setDataEnd(format.parse("08/03/24 00:00"));
			loader.setLoadedTime(format.parse("08/03/24 01:00"));
			// With no columns set, only the period is recorded.
			loader.update();
			assertEquals("1", query(conn, "SELECT COUNT(*) FROM da_loaded_tables WHERE loaded_time = TIMESTAMP '2024-03-08 01:00:00'"));
		} finally {
			// The database outlives the test. The rows are removed and the scaling undone by
			// dividing by 10, so other tests see the original data.
			conn.createStatement().executeUpdate("DELETE FROM da_loaded_tables WHERE loaded_time IN (TIMESTAMP '2024-03-05 02:30:00',"
					+ " TIMESTAMP '2024-03-08 01:00:00')");
			conn.createStatement().executeUpdate("UPDATE cell_tab SET tp_cell_drp = tp_cell_drp / 10"
					+ " WHERE tstamp = TIMESTAMP '2024-03-04 00:00:00'");
			conn.commit();
			conn.close();
			System.clearProperty("comnitel.env.HOSTNAME");
			// Stopped last, after the connection is closed.
			server.stop();
		}
	}
}
