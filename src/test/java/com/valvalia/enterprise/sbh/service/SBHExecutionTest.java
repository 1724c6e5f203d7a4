package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.TestDatabase;
import com.valvalia.enterprise.sbh.model.tasks.SBHValuesWriterImpl;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryHomeImpl;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.Status;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Busy hour execution through the session (SBHSessionBean.runSBH) on the sample network of the stand-in
 * database, whose busiest hours are known (see sample-network.sql).
 */
public class SBHExecutionTest {

	/** a peg determiner with a PCALC, a UDC and a peg value, calculated from 01/03/24 */
	private static final String KPI_DEFINITION = "<BusyHourDefinitionList>"
			+ "<BusyHourDefinition name=\"CellKpis\" focalEntity=\"CELL\" determinerType=\"MAX\">"
			+ "<BusyHourDeterminer entity=\"CELL\" fieldName=\"call_attempts\"/><BusyHourValues>"
			+ "<BusyHourValue entity=\"CELL\" fieldName=\"drop_rate\"/>"
			+ "<BusyHourValue entity=\"CELL\" fieldName=\"successful_calls\"/>"
			+ "<BusyHourValue entity=\"CELL\" fieldName=\"call_drops\"/></BusyHourValues>"
			+ "<BusyHourAttributes priority=\"1\" firstRequired=\"2024-03-01\"/>"
			+ "</BusyHourDefinition></BusyHourDefinitionList>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SBHSessionBean session;

	@Before
	public void setUp() throws Exception {
		// Reset first: bindDataAvailability wraps the SBHDataSource it finds in JNDI.
		TestDatabase.reset();
		bindDataAvailability();
		session = new SBHSessionBean();
	}

	/**
	 * Binds the data availability service as the host does, and drops the data availability access
	 * the factory keeps for the JVM (with the session it found), so that it looks the service up again.
	 */
	static void bindDataAvailability() throws Exception {
		InitialContext ctx = new InitialContext();
		ctx.rebind("DaSummarySession", new DaSummaryHomeImpl((DataSource) ctx.lookup("SBHDataSource")));
		// Clears the static field instance by reflection. Renaming that field makes this throw
		// NoSuchFieldException.
		Field instance = DataAvailabilityAccessFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown() {
		// test.now stands for "now" in one test. It is cleared so later tests use the real time.
		System.clearProperty("test.now");
	}

	private static SBHPeriod days(String from, String to) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
		// Normalised to whole days, from midnight of from to the end of to.
		return SBHPeriod.getNormalisedPeriod(format.parse(from), format.parse(to));
	}

	/** the rows of the query, columns joined by ',' and rows by ' ' */
	private static String query(String sql) throws Exception {
		Connection conn = TestDatabase.open();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					rows.append(i > 1 ? "," : rows.length() > 0 ? " " : "").append(rs.getString(i));
			}
			return rows.toString();
		} finally {
			conn.close();
		}
	}

	private Status status(String name, BusyHourInterval interval) throws Exception {
		BusyHourDefinition def = session.listSBH(0, name).getBusyHourDefinition(0);
		return SBHStatusHelper.getStatus(interval, def);
	}

	/**
	 * A peg definition run over the sample days stores, per cell and day, its three busiest hours, the
	 * peak hour 8 + 2 * cell + day first, then 23:00 and 22:00; per week and month the three busiest of
	 * the daily ones; the values at those hours; and the run in the status the listing shows.
	 */
	@Test
	public void pegDefinitionStoresBusiestHoursPerDayWeekAndMonth() throws Exception {
		session.createSBH(0, FileUtil.fileToString("sample-definitions.xml"), "sample-definitions.xml");
		session.runSBH("CellCallAttempts", days("04/03/24", "06/03/24"));

		// 4 cells * 3 days * 3 ranks = 36.
		assertEquals("36", query("SELECT COUNT(*) FROM sbh_busy_hour_daily"));
		for (int cell = 1; cell <= 4; cell++) {
			for (int day = 0; day <= 2; day++) {
				// For example, cell 2 on the third day peaks at 8 + 4 + 2 = 14, with 4 * (10 + 14)
				// + 400 * 2 = 896.
				int hour = 8 + 2 * cell + day;
				String date = "2024-03-0" + (4 + day) + " ";
				// Ranks 2 and 3 fit 4 * (10 + hour) without the cell term: 4 * 33 = 132 and 4 * 32
				// = 128.
				assertEquals("1," + date + hour + ":00:00," + (4 * (10 + hour) + 400 * cell) + " 2," + date
						+ "23:00:00,132 3," + date + "22:00:00,128",
						query("SELECT bh_rank, bh_busy_hour, bh_value FROM sbh_busy_hour_daily WHERE bh_key = 'CELL-"
								+ cell + "' AND TRUNC(bh_busy_hour) = DATE '" + date.trim() + "' ORDER BY bh_rank"));
			}
		}
		// The three daily peaks of CELL-1 (hours 10, 11, 12, with values 480, 484, 488), highest
		// first. The late hours at 132 fall out.
		String cell1Peaks = "1,2024-03-06 12:00:00,488 2,2024-03-05 11:00:00,484 3,2024-03-04 10:00:00,480";
		assertEquals(cell1Peaks, query("SELECT bh_rank, bh_busy_hour, bh_value FROM sbh_busy_hour_weekly"
				+ " WHERE bh_key = 'CELL-1' ORDER BY bh_rank"));
		assertEquals(cell1Peaks, query("SELECT bh_rank, bh_busy_hour, bh_value FROM sbh_busy_hour_monthly"
				+ " WHERE bh_key = 'CELL-1' ORDER BY bh_rank"));
		// Row of CELL-1 at its first busy hour, holding the values' columns.
		assertEquals("10,12", query("SELECT tp_cell_drp, tp_cell_tch FROM cell_dbh"
				+ " WHERE instance_id = 1001 AND tstamp = TIMESTAMP '2024-03-04 10:00:00'"));
		assertEquals("10,12", query("SELECT tp_cell_drp, tp_cell_tch FROM cell_wbh"
				+ " WHERE instance_id = 1001 AND tstamp = TIMESTAMP '2024-03-04 10:00:00'"));

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		Status daily = status("CellCallAttempts", BusyHourInterval.DAILY);
		assertEquals("04/03/24 00:00:00", format.format(daily.getFirstAvailable()));
		// The last available time is the end of the last day run.
		assertEquals("06/03/24 23:59:59", format.format(daily.getLastAvailable()));
		assertEquals("1", daily.getLastRun().getResult());
		// 3 periods, one per day.
		assertEquals("Success: 3 periods, 36 busy hours", daily.getLastRun().getResulttxt());
		// Weekly and monthly last available times are the end of the week and the end of the month
		// holding the days run, although only three days were calculated.
		assertEquals("10/03/24 23:59:59", format.format(status("CellCallAttempts", BusyHourInterval.WEEKLY).getLastAvailable()));
		assertEquals("31/03/24 23:59:59", format.format(status("CellCallAttempts", BusyHourInterval.MONTHLY).getLastAvailable()));
	}

	/**
	 * A PCALC determiner (drop_rate, MIN) gets its busy hours from the report service: the lowest drop
	 * rate is in each cell's busiest call attempts hour.
	 */
	@Test
	public void pcalcDeterminerGetsBusiestHourThroughReportService() throws Exception {
		session.createSBH(0, FileUtil.fileToString("sample-definitions.xml"), "sample-definitions.xml");
		session.runSBH("CellDropRate", days("05/03/24", "05/03/24"));

		// MIN picks each cell's lowest drop rate, which falls in its call attempts peak of the
		// second day: hour 9 + 2 * cell.
		assertEquals("CELL-1,104,1,2024-03-05 11:00:00,2.07 CELL-2,104,1,2024-03-05 13:00:00,1.12"
				+ " CELL-3,104,1,2024-03-05 15:00:00,0.77 CELL-4,104,1,2024-03-05 17:00:00,0.59",
				query("SELECT bh_key, field_id, bh_rank, bh_busy_hour, ROUND(bh_value, 2) FROM sbh_busy_hour_daily"
						+ " ORDER BY bh_key"));
		// 4 * (10 + 11) + 400 * 1 = 484, CELL-1 at its busy hour.
		assertEquals("484", query("SELECT tp_cell_att FROM cell_dbh WHERE instance_id = 1001"));
	}

	/**
	 * A report service failure other than no data (here: no such definition) fails the busy hour and
	 * the value calculation.
	 */
	@Test
	public void reportFailureOtherThanNoDataIsPassedOn() throws Exception {
		ReportingPipelineAccessImpl access = new ReportingPipelineAccessImpl();
		Connection conn = TestDatabase.open();
		try {
			access.init(conn);
			WmBusyHour unknown = new WmBusyHour("NoSuchDefinition", null, 1, true, 2700);
			SBHPeriod day = days("05/03/24", "05/03/24");
			try {
				// Both calls must throw ReportException.
				access.calculateBusyHour("CELL", new ArrayList(), day, unknown);
				fail("busy hour");
			} catch (ReportException e) {
				// expected
			}
			try {
				access.calculateSBHValues("CELL", new ArrayList(), Arrays.asList(day), unknown);
				fail("values");
			} catch (ReportException e) {
				// expected
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * A disabled definition is not calculated and gets no run history.
	 */
	@Test
	public void disabledDefinitionIsNotRun() throws Exception {
		session.createSBH(0, FileUtil.fileToString("sample-definitions.xml"), "sample-definitions.xml");
		session.disableSBH("CellCallAttempts");
		session.runSBH("CellCallAttempts", days("04/03/24", "06/03/24"));

		assertEquals("0", query("SELECT COUNT(*) FROM sbh_busy_hour_daily"));
		// A disabled definition does not get a history row either.
		assertEquals("0", query("SELECT COUNT(*) FROM sbh_history"));
	}

	/**
	 * Without dates, the days come from data availability: only days over by "now" (test.now), then on
	 * a later run the days loaded since, with the week once it is over. A run that fails is recorded
	 * and leaves the last available day where it was.
	 */
	@Test
	public void runWithoutDatesCalculatesTheLoadedDaysThatAreOver() throws Exception {
		session.createSBH(0, KPI_DEFINITION, "kpis");
		bindDataAvailability();
		// The factory was just cleared, so the lookup fails. The first run is recorded as failed
		// and has no last available day.
		new InitialContext().unbind("DaSummarySession");
		session.runSBH("CellKpis", null);
		Status daily = status("CellKpis", BusyHourInterval.DAILY);
		assertTrue(daily.getLastRun().getResulttxt(), daily.getLastRun().getResulttxt().startsWith("Failed: "));
		assertNull(daily.getLastAvailable());

		bindDataAvailability();
		// At noon of the third day only the first two days are over.
		System.setProperty("test.now", "06-03-2024-12-00");
		session.runSBH("CellKpis", null);
		assertEquals("2024-03-04 00:00:00 2024-03-05 00:00:00", query("SELECT DISTINCT TRUNC(bh_busy_hour)"
				+ " FROM sbh_busy_hour_daily ORDER BY 1"));
		// The week is not over yet, so it has no rows.
		assertEquals("0", query("SELECT COUNT(*) FROM sbh_busy_hour_weekly"));

		System.setProperty("test.now", "11-03-2024-00-00");
		session.runSBH("CellKpis", null);
		// 4 cells * 3 days, with one rank each, since the definition sets no rankCount.
		assertEquals("12", query("SELECT COUNT(*) FROM sbh_busy_hour_daily"));
		// One weekly busy hour per cell once the week is over.
		assertEquals("4", query("SELECT COUNT(*) FROM sbh_busy_hour_weekly"));
		assertEquals("Success: 3 periods, 12 busy hours",
				status("CellKpis", BusyHourInterval.DAILY).getLastRun().getResulttxt());
	}

	/**
	 * Value export writes a CSV file with its header and, per busy hour of the days asked for, the
	 * determiner's and the values' values (from traffic pegs and from the report service).
	 */
	@Test
	public void valueExportWritesBusyHoursAsCsv() throws Exception {
		session.createSBH(0, KPI_DEFINITION, "kpis");
		session.runSBH("CellKpis", days("04/03/24", "06/03/24"));
		File file = new File(tmp.getRoot(), "values.csv");
		session.exportSBHValue(0, "CellKpis", BusyHourInterval.DAILY, days("05/03/24", "05/03/24"),
				new SBHValuesWriterImpl(file.getPath()));

		// Lines end with '\n' only.
		String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
		assertEquals("CELL,RANK,BUSY_HOUR,BUSY_VALUE,DROP_RATE,SUCCESSFUL_CALLS,CALL_DROPS", lines[0]);
		// The header plus one line per cell: one busy hour each on the one day asked for.
		assertEquals(5, lines.length);
		for (int cell = 1; cell <= 4; cell++) {
			// Second day peaks: cell 1 is at hour 11 with 4 * 21 + 400 = 484 attempts.
			int hour = 9 + 2 * cell;
			int attempts = 4 * (10 + hour) + 400 * cell;
			String line = lines[cell];
			assertTrue(line, line.startsWith("CELL-" + cell + ",1,2024-03-05 " + hour + ":00:00," + attempts + ","));
			// successful_calls is attempts - 10 and call_drops is 10. The drop_rate column between
			// them is not checked.
			assertTrue(line, line.endsWith("," + (attempts - 10) + ",10"));
		}
	}
}
