package com.ibm.tivoli.tnmpw.sbh.pde;

import static org.junit.Assert.assertEquals;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.TestDatabase;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.SBHUUIDCacheFactory;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.util.uuid.UUIDCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Busy hours computed by the data engine (PDE) stand-in and stored through SBHPDEAdapter, on the
 * sample network of 2024-03-04: a BSC definition whose determiner is the CELL PCALC drop_rate
 * (MIN, so the hours with the most call attempts), rolled up to the BSC, with the values
 * paging_requests of the BSC and call_attempts of its cells, two ranks.
 */
public class SBHPDEAdapterTest {

	/**
	 * Two ranks per BSC and two BSCs in the sample network give the four rows each run stores.
	 */
	private static final String BSC_DEF = "<BusyHourDefinition name=\"BscDrops\" focalEntity=\"BSC\" rollup=\"true\""
			+ " determinerType=\"MIN\"><BusyHourDeterminer entity=\"CELL\" fieldName=\"drop_rate\"/><BusyHourValues>"
			+ "<BusyHourValue entity=\"BSC\" fieldName=\"paging_requests\"/><BusyHourValue entity=\"CELL\" fieldName=\"call_attempts\"/>"
			+ "</BusyHourValues><BusyHourAttributes rankCount=\"2\"/></BusyHourDefinition>";

	private Connection conn;
	private Connection storage;
	private SBHSessionBean bean;
	private SBHPDEAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// Reset before opening, so tables and views made by an earlier test's definition are
		// dropped and the busy hour tables start empty.
		TestDatabase.reset();
		conn = TestDatabase.open();
		storage = TestDatabase.open();
		bean = new SBHSessionBean();
		bean.ejbCreate();
		SBHConfig config = SBHConfig.getInstance();
		// SBHConfig is a shared singleton; tearDown reloads it so these modes do not carry into
		// other tests.
		config.setPDEEnabled(true);
		config.setSBHCalculationMode(SBHConfig.SBHCalculationMode.NONSLIDING);
		config.setUseDummyPDEResultHandler(false);
	}

	@After
	public void tearDown() throws Exception {
		bean.ejbRemove();
		// Auto-commit is off, and reset() never touches cell_tab or bsc_tab, so this rollback is
		// what undoes the sample data updates a test makes through conn.
		conn.rollback();
		conn.close();
		storage.close();
		// Restores the shipped settings after tests switch to sliding mode or the do-nothing
		// handler.
		SBHConfig.initializeForTest();
	}

	/**
	 * Returns each row as comma-joined columns with a trailing newline; a null column reads
	 * "null", and no rows give "".
	 */
	private String query(String sql) throws Exception {
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(sql);
		StringBuilder b = new StringBuilder();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= n; i++)
				b.append(i > 1 ? "," : "").append(rs.getString(i));
			b.append('\n');
		}
		st.close();
		return b.toString();
	}

	/**
	 * Creates the definition (tables, views, UUID cache rows) as an import does.
	 */
	private BusyHourDefinition define(String xml) throws Exception {
		// createSBH takes a list, so the definition is wrapped; after reset it is the only one, so
		// index 0 is it.
		bean.createSBH(0, "<BusyHourDefinitionList>" + xml + "</BusyHourDefinitionList>", "test");
		return bean.listSBH(0, "%").getBusyHourDefinition(0);
	}

	private long execute(BusyHourDefinition def) throws Exception {
		UUIDCache cache = SBHUUIDCacheFactory.createCache(conn, def);
		try {
			adapter = new SBHPDEAdapter(conn, storage, def, cache);
			Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-04");
			return adapter.execute(def, SBHPeriod.getNormalisedPeriod(day, day));
		} finally {
			// In finally, so the cache is closed even when the run throws.
			SBHUUIDCacheFactory.flushAndCloseCache(cache);
		}
	}

	/** per BSC and rank: the busy hour and the drop rate (2 decimals), then the values stored at it */
	private String stored() throws Exception {
		return query("SELECT bh_key, bh_rank, TO_CHAR(bh_busy_hour, 'HH24:MI'), ROUND(bh_value, 2) FROM sbh_busy_hour_daily"
				+ " ORDER BY bh_key, bh_rank")
				+ query("SELECT bsc_fdn, TO_CHAR(tstamp, 'HH24:MI'), tp_bsc_pag, tp_cell_att FROM bsc_dbh ORDER BY bsc_fdn, tstamp");
	}

	@Test
	public void pcalcDeterminerStoresTheBusiestHoursWithTheValuesOfTheFocalAndTheRolledUpEntity() throws Exception {
		define(BSC_DEF);
		// the run as a user starts it: the session hands the day to the engine through SBHServiceManager
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-04");
		// This test goes through the session bean; the others call the adapter directly via
		// execute().
		bean.runSBH("BscDrops", SBHPeriod.getNormalisedPeriod(day, day));
		// BSC-1: its cells peak at 10:00 (CELL-1) and 12:00 (CELL-2); BSC-2 at 14:00 and 16:00
		assertEquals("BSC-1,1,12:00,2.05\nBSC-1,2,10:00,3.57\nBSC-2,1,16:00,1.11\nBSC-2,2,14:00,1.44\n"
				+ "BSC-1,10:00,120,560\nBSC-1,12:00,128,976\nBSC-2,14:00,136,1392\nBSC-2,16:00,144,1808\n", stored());
	}

	@Test
	public void slidingFifteenMinuteModeFindsTheBusiestWindowOffTheHour() throws Exception {
		BusyHourDefinition def = define(BSC_DEF);
		// 300 more call attempts on CELL-1 in each quarter from 10:30 to 11:15 (read uncommitted)
		Statement st = conn.createStatement();
		// BETWEEN is inclusive: the quarters 10:30, 10:45, 11:00 and 11:15 each get 300, so the
		// 10:00 clock hour gains two of them: 560 + 600 = 1160.
		st.executeUpdate("UPDATE cell_tab SET tp_cell_att = tp_cell_att + 300 WHERE instance_id = 1001"
				+ " AND tstamp BETWEEN TIMESTAMP '2024-03-04 10:30:00' AND TIMESTAMP '2024-03-04 11:15:00'");
		st.close();
		SBHConfig.getInstance().setSBHCalculationMode(SBHConfig.SBHCalculationMode.SLIDING);
		SBHConfig.getInstance().setSlidingMode(SBHConfig.SlidingMode.FIFTEEN_MINUTE);

		// Two BSCs times two ranks.
		assertEquals(4, execute(def));
		// BSC-1's windows at 10:30 (1564 attempts) and 10:15 (1362) beat the clock hour 10:00 (1160);
		// BSC-2's 16:15 (three quarters of CELL-4's peak) beats 14:00
		assertEquals("BSC-1,1,10:30,1.28\nBSC-1,2,10:15,1.47\nBSC-2,1,16:00,1.11\nBSC-2,2,16:15,1.42\n"
				+ "BSC-1,10:15,121,1362\nBSC-1,10:30,122,1564\nBSC-2,16:00,144,1808\nBSC-2,16:15,145,1410\n", stored());
	}

	@Test
	public void negativeValuesAreStoredAsTheyAre() throws Exception {
		BusyHourDefinition def = define(BSC_DEF);
		Statement st = conn.createStatement();
		// Busy hours are chosen by the CELL drop rate, so negating every BSC paging value changes
		// only the sign of what is stored, not the hours.
		st.executeUpdate("UPDATE bsc_tab SET tp_bsc_pag = -tp_bsc_pag");
		st.close();
		assertEquals(4, execute(def));
		assertEquals("-120\n-128\n-136\n-144\n", query("SELECT tp_bsc_pag FROM bsc_dbh ORDER BY bsc_fdn, tstamp"));
	}

	@Test
	public void doNothingResultHandlerStoresNothing() throws Exception {
		// With the do-nothing handler the run reports 0 rows and both queries in stored() come
		// back empty.
		SBHConfig.getInstance().setUseDummyPDEResultHandler(true);
		assertEquals(0, execute(define(BSC_DEF)));
		assertEquals("", stored());
	}
}
