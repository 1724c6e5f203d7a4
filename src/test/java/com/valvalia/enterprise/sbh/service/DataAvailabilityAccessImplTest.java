package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;

import com.valvalia.enterprise.sbh.TestDatabase;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalSession;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Which periods data availability gives for calculation, on the loaded data of the sample network
 * (CELL_TAB and BSC_TAB fully loaded on 04, 05 and 06/03/24) plus, here, CELL_TAB half loaded on 07/03/24.
 */
public class DataAvailabilityAccessImplTest {

	private static final List CELL = Arrays.asList("CELL_TAB");
	private static final List BOTH = Arrays.asList("CELL_TAB", "BSC_TAB");

	private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	private DataAvailabilityAccessImpl access;

	@Before
	public void setUp() throws Exception {
		TestDatabase.open();
		SBHExecutionTest.bindDataAvailability();
		// Table 12 gets a row covering midnight to noon, half a day, with no matching row for
		// BSC_TAB. The daily thresholds of 100 and 50 below tell this day apart.
		execute("INSERT INTO da_loaded_tables VALUES (12, 2, 'Key', TIMESTAMP '2024-03-07 00:00:00',"
				+ " TIMESTAMP '2024-03-07 12:00:00', TIMESTAMP '2024-03-07 13:00:00', 100)");
		access = new DataAvailabilityAccessImpl();
	}

	@After
	public void tearDown() throws Exception {
		// The database is shared with the other tests, so the added row is removed by its data
		// start.
		execute("DELETE FROM da_loaded_tables WHERE data_start = TIMESTAMP '2024-03-07 00:00:00'");
		// SBHConfig is one instance for the JVM and the tests change it, so it is reset after each
		// test.
		SBHConfig.initializeForTest();
	}

	private static void execute(String sql) throws Exception {
		Connection conn = TestDatabase.open();
		try {
			conn.createStatement().executeUpdate(sql);
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/** the days of the periods, sorted, as "dd" */
	private String days(Date lastAvailable, List tables, boolean lateData, BusyHourInterval interval) throws Exception {
		List days = new ArrayList();
		// Weeks start on Monday, which the weekly case below relies on.
		for (Object p : access.getDataPeriods(null, lastAvailable, tables, lateData, interval, Calendar.MONDAY))
			days.add(new SimpleDateFormat("dd").format(((SBHPeriod) p).getStart()));
		Collections.sort(days);
		return days.toString();
	}

	/**
	 * Days after the last available one are always due; days up to it (late data) only when late data
	 * is on, globally or, with the "individual" setting, for the definition.
	 */
	@Test
	public void lateDataIsRecalculatedOnlyWhenSwitchedOn() throws Exception {
		SBHConfig config = SBHConfig.getInstance();
		Date lastAvailable = format.parse("05/03/24 23:59:59");

		// With no last available day, every loaded day is due whatever the flags say.
		assertEquals("[04, 05, 06, 07]", days(null, CELL, false, BusyHourInterval.DAILY));
		config.setCalculateLateData(SBHConfig.LATEDATE_INDIVIDUAL);
		// The last available day is the second one, so the first two are late. With the individual
		// setting, the flag passed for the definition decides.
		assertEquals("[06, 07]", days(lastAvailable, CELL, false, BusyHourInterval.DAILY));
		assertEquals("[04, 05, 06, 07]", days(lastAvailable, CELL, true, BusyHourInterval.DAILY));
		config.setCalculateLateData(SBHConfig.LATEDATE_DISABLED);
		// Disabled overrides the definition's true.
		assertEquals("[06, 07]", days(lastAvailable, CELL, true, BusyHourInterval.DAILY));
		config.setCalculateLateData(SBHConfig.LATEDATE_ENABLED);
		// Enabled overrides the definition's false.
		assertEquals("[04, 05, 06, 07]", days(lastAvailable, CELL, false, BusyHourInterval.DAILY));
	}

	/**
	 * A late day is recalculated only when every table reported it and its least loaded table meets
	 * the daily threshold; a late week when its loaded percentage over 7 days meets the weekly one.
	 */
	@Test
	public void lateDataNeedsTheThresholdOfAvailability() throws Exception {
		SBHConfig config = SBHConfig.getInstance();
		config.setCalculateLateData(SBHConfig.LATEDATE_ENABLED);
		Date lastAvailable = format.parse("07/03/24 23:59:59");

		config.setMinLataDataRecalcDaily(100);
		// At 100 the half-loaded day is left out.
		assertEquals("[04, 05, 06]", days(lastAvailable, CELL, true, BusyHourInterval.DAILY));
		config.setMinLataDataRecalcDaily(50);
		assertEquals("[04, 05, 06, 07]", days(lastAvailable, CELL, true, BusyHourInterval.DAILY));
		// BSC_TAB has no row for that day, so not every table reported it.
		assertEquals("[04, 05, 06]", days(lastAvailable, BOTH, true, BusyHourInterval.DAILY));

		// the week of 04/03/24 (Monday) comes as its last day; CELL_TAB has 350 % over it
		lastAvailable = format.parse("10/03/24 23:59:59");
		// 350 percent over 7 days is 50 percent, so a threshold of 51 refuses the week and 50
		// takes it.
		config.setMinLataDataRecalcWeekly(51);
		assertEquals("[]", days(lastAvailable, CELL, true, BusyHourInterval.WEEKLY));
		config.setMinLataDataRecalcWeekly(50);
		assertEquals("[10]", days(lastAvailable, CELL, true, BusyHourInterval.WEEKLY));
	}

	/** a summary service that has no list of loaded periods gives no periods to calculate */
	@Test
	public void noListOfLoadedPeriodsGivesNoPeriods() throws Exception {
		access = new DataAvailabilityAccessImpl() {
			public DaSummaryLocalSession getSummaryLocalSession() {
				// A summary session whose list of loaded periods is null.
				return (tables, sinceDate) -> null;
			}
		};
		assertEquals("[]", days(null, CELL, true, BusyHourInterval.DAILY));
	}
}
