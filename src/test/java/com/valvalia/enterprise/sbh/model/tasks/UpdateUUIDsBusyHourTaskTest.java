/*
 * Runs UpdateUUIDsBusyHourTask against a fresh in-memory database holding only the platform and
 * sample network tables, and checks that field UUID and mangled-name changes are carried into busy
 * hour tables, the UUID cache and the stored definitions. setUp swaps that database in for the
 * shared one under the data source's JNDI name, and tearDown swaps it back and shuts it down. The
 * tests create definitions through SBHSessionBean and change dictionary rows with plain SQL. They
 * then run the task and count columns and cache rows.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.TestDatabase;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The update UUIDs task on a new database holding only the platform and the sample network (no SBH
 * schema), which the session bean reaches for the test in place of the shared test database.
 */
public class UpdateUUIDsBusyHourTaskTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive across connections until the
	 * SHUTDOWN in tearDown, so the task, the bean and this connection all see the same data.
	 */
	private static final String URL = "jdbc:h2:mem:uuidtask;MODE=Oracle;DB_CLOSE_DELAY=-1";

	private static final String CELL_DEF = "<BusyHourDefinition name=\"CellTraffic\" focalEntity=\"CELL\" determinerType=\"MAX\">"
			+ "<BusyHourDeterminer entity=\"CELL\" fieldName=\"call_attempts\"/><BusyHourValues>"
			+ "<BusyHourValue entity=\"CELL\" fieldName=\"call_drops\"/><BusyHourValue entity=\"CELL\" fieldName=\"successful_calls\"/>"
			+ "</BusyHourValues></BusyHourDefinition>";

	/**
	 * A rollup on BSC whose determiner is a CELL field, so call_attempts is used for two focal
	 * entities.
	 */
	private static final String BSC_DEF = "<BusyHourDefinition name=\"BscTraffic\" focalEntity=\"BSC\" rollup=\"true\" determinerType=\"MAX\">"
			+ "<BusyHourDeterminer entity=\"CELL\" fieldName=\"call_attempts\"/><BusyHourValues>"
			+ "<BusyHourValue entity=\"BSC\" fieldName=\"paging_requests\"/></BusyHourValues></BusyHourDefinition>";

	private Connection conn;
	private Object shared;
	private SBHSessionBean bean;

	@Before
	public void setUp() throws Exception {
		// The shared test database is opened once before its data source is looked up and set
		// aside below.
		TestDatabase.open().close();
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(URL);
		conn = ds.getConnection();
		Statement stmt = conn.createStatement();
		stmt.execute("RUNSCRIPT FROM 'classpath:standin/platform.sql'");
		stmt.execute("RUNSCRIPT FROM 'classpath:standin/sample-network.sql'");
		Context ctx = new InitialContext();
		shared = ctx.lookup(ConnectionProvider.DATASOURCE_NAME);
		// The shared data source is saved first so tearDown can rebind it and later tests reach
		// the shared database again.
		ctx.rebind(ConnectionProvider.DATASOURCE_NAME, ds);
		bean = new SBHSessionBean();
		// The bean is created after the rebind, so it works on this test's database.
		bean.ejbCreate();
	}

	@After
	public void tearDown() throws Exception {
		// Shutting down the in-memory database last discards it, so each test starts from the
		// scripts again.
		bean.ejbRemove();
		new InitialContext().rebind(ConnectionProvider.DATASOURCE_NAME, shared);
		conn.createStatement().execute("SHUTDOWN");
	}

	/** runs the task and returns what it logged */
	private static String run(String dbConnection, String schema) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(out));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		UpdateUUIDsBusyHourTask task = new UpdateUUIDsBusyHourTask();
		task.setProject(new Project());
		task.getProject().addBuildListener(logger);
		task.setDbConnection(dbConnection);
		task.setSchema(schema);
		task.execute();
		return out.toString();
	}

	/**
	 * Reads the first column of the first row. Besides counts, it also fetches a single sbh_id.
	 */
	private int count(String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	private static String list(String definition) {
		return "<BusyHourDefinitionList>" + definition + "</BusyHourDefinitionList>";
	}

	@Test
	public void schemaIsCreatedOnADatabaseWithoutItAndTakesADefinition() throws Exception {
		// The schema is created on a database without it. With no fields cached yet, all three
		// update counts are 0.
		String log = run(URL, "true");
		assertTrue(log, log.contains("0 PEG/PCALC field(s) were updated") && log.contains("0 UDC field(s) were updated")
				&& log.contains("0 SBH field(s) were updated"));
		bean.createSBH(0, list(CELL_DEF), "test");
		assertEquals("TP_CELL_ATT", bean.listSBH(0, "CellTraffic").getBusyHourDefinition(0).getBusyHourDeterminer().getTpFieldId());
		// CELL_DEF names three fields (one determiner, two values), giving three cache rows.
		assertEquals(3, count("SELECT COUNT(*) FROM sbh_uuid_cache"));
	}

	/**
	 * call_attempts gets a new UUID (it is cached for two focal entities: one field) and the UDC
	 * successful_calls a new mangled name; one of the two definitions is soft-deleted.
	 */
	@Test
	public void changedUuidAndMangledNameAreFollowedByTablesCacheAndDefinitions() throws Exception {
		run(URL, "true");
		bean.createSBH(0, list(CELL_DEF + BSC_DEF), "test");
		bean.deleteSBH(0, "BscTraffic");
		// The id is kept to show that creating BscTraffic again reuses the soft-deleted row.
		int bscId = count("SELECT sbh_id FROM sbh_definition WHERE sbh_name = 'BscTraffic'");
		Statement stmt = conn.createStatement();
		stmt.execute("UPDATE vmm_tp_field_mapping SET uuid = 'TP_CELL_ATT2' WHERE field_id = 101");
		stmt.execute("UPDATE vmm_name_mangling SET mangled_name = 'SUCC_CALLS' WHERE full_name = 'CELL.SUCCESSFUL_CALLS' AND context = 'CELL_DBH'");
		// The commit makes the changes visible to the task's own connection.
		conn.commit();

		String log = run(URL, "false");
		assertTrue(log, log.contains("1 PEG/PCALC field(s) were updated") && log.contains("1 UDC field(s) were updated")
				&& log.contains("2 SBH field(s) were updated"));
		assertEquals("TP_CELL_ATT2", bean.listSBH(0, "CellTraffic").getBusyHourDefinition(0).getBusyHourDeterminer().getTpFieldId());
		// AND binds tighter than OR. TP_CELL_ATT2 in the daily, weekly and monthly tables of CELL
		// and BSC gives 6, and SUCC_CALLS in the three CELL tables gives 3, for 9.
		assertEquals(9, count("SELECT COUNT(*) FROM information_schema.columns WHERE REGEXP_LIKE(table_name, '^(CELL|BSC)_[DWM]BH$')"
				+ " AND column_name = 'TP_CELL_ATT2' OR REGEXP_LIKE(table_name, '^CELL_[DWM]BH$') AND column_name = 'SUCC_CALLS'"));
		// Neither old column name remains on any table whose name ends in BH.
		assertEquals(0, count("SELECT COUNT(*) FROM information_schema.columns WHERE column_name IN ('TP_CELL_ATT', 'SUCCESSFUL_CALLS')"
				+ " AND table_name LIKE '%BH'"));
		// TP_CELL_ATT2 is cached once for each of the two focal entities, and SUCC_CALLS once,
		// giving 3.
		assertEquals(3, count("SELECT COUNT(*) FROM sbh_uuid_cache WHERE column_name IN ('TP_CELL_ATT2', 'SUCC_CALLS')"));
		// the provisioned KPIs name the renamed columns
		assertEquals(0, count("SELECT COUNT(*) FROM wmd_dict_field WHERE field_id >= 10000 AND column_name = 'TP_CELL_ATT'"));

		// the definitions validate again with the dictionary, and the deleted one is taken back in place
		bean.reProvisionSBH(0, "CellTraffic");
		// After reprovisioning, the view is expected to exist and to be queryable, though it holds
		// no rows.
		assertEquals(0, count("SELECT COUNT(*) FROM cell_dbh_v"));
		bean.createSBH(0, list(BSC_DEF), "again");
		// Creating the deleted definition again returns the same sbh_id instead of adding a new
		// row.
		assertEquals(bscId, count("SELECT sbh_id FROM sbh_definition WHERE sbh_name = 'BscTraffic'"));
	}

	@Test
	public void unknownConnectionNameFails() {
		try {
			// A name that is not a known connection fails with the quoted name in the message.
			run("nosuchconnection", "false");
			fail();
		} catch (BuildException e) {
			assertEquals("Error accessing dbconnection \"nosuchconnection\"", e.getMessage());
		}
	}
}
