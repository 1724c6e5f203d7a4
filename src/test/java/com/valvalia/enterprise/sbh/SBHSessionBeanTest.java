/*
 * Exercises definition management through the session bean (create, list, export, delete, enable
 * and disable, parameter setting, reprovisioning and import conflicts) against the shared test
 * database. Results are checked through the bean's own listSBH and by counting rows and columns
 * directly in the schema. Each test starts from a freshly reset database and a bean that setUp
 * creates through ejbCreate, and tearDown ends it with ejbRemove. Definitions come from the xml
 * helper, which always uses a MAX determiner on CELL.call_attempts and varies only the name, focal
 * entity, priority and values.
 */
package com.valvalia.enterprise.sbh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Definition management through the session bean, as the container calls it, on the sample
 * network.
 */
public class SBHSessionBeanTest {

	/**
	 * JUnit builds a new instance per test, so this stays null when setUp fails before assigning
	 * it.
	 */
	private SBHSessionBean bean;

	@Before
	public void setUp() throws Exception {
		// Resetting first keeps definitions, field mappings and generated tables or views from an
		// earlier test out of counts such as the twelve mapping rows asserted below.
		TestDatabase.reset();
		bean = new SBHSessionBean();
		bean.ejbCreate();
	}

	@After
	public void tearDown() {
		// tearDown still runs after a failed setUp, when there may be no bean to remove.
		if (bean != null)
			bean.ejbRemove();
	}

	/** a list of one definition with the determiner CELL.call_attempts; values given as "ENTITY.field" */
	private static String xml(String name, String focal, int priority, String... values) {
		// Name and focal entity are inserted unescaped, so a name such as "Cell,Traffic" reaches
		// the bean's validation exactly as written.
		StringBuilder sb = new StringBuilder("<BusyHourDefinitionList><BusyHourDefinition name=\"" + name + "\" focalEntity=\"" + focal
				+ "\" determinerType=\"MAX\"><BusyHourDeterminer entity=\"CELL\" fieldName=\"call_attempts\"/><BusyHourValues>");
		// Each value is split at its first dot, so "CELL.call_drops" becomes entity "CELL" and
		// field "call_drops"; every value passed here must contain a dot.
		for (String v : values)
			sb.append("<BusyHourValue entity=\"" + v.substring(0, v.indexOf('.')) + "\" fieldName=\"" + v.substring(v.indexOf('.') + 1) + "\"/>");
		return sb.append("</BusyHourValues><BusyHourAttributes priority=\"" + priority + "\"/></BusyHourDefinition></BusyHourDefinitionList>")
				.toString();
	}

	/**
	 * The focal entity is given in lower case, yet createThenListShowsPriorityAndState expects
	 * "CELL" back from the listing.
	 */
	private static final String CELL_DEF = xml("CellTraffic", "cell", 4, "CELL.call_drops", "CELL.drop_rate", "CELL.successful_calls");

	/**
	 * Requiring exactly one match makes a leftover or duplicated definition fail here instead of
	 * silently returning the wrong entry.
	 */
	private BusyHourDefinition only(String search) throws Exception {
		BusyHourDefinitionList list = bean.listSBH(0, search);
		assertEquals(1, list.getBusyHourDefinitionCount());
		return list.getBusyHourDefinition(0);
	}

	/**
	 * Uses its own connection, apart from the bean's, and reads only the first column of the first
	 * row, so it suits COUNT queries only.
	 */
	private static int count(String sql) throws Exception {
		Connection conn = TestDatabase.open();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void createThenListShowsPriorityAndState() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		BusyHourDefinition def = only("Cell%");
		assertEquals("CellTraffic", def.getName());
		assertEquals("CELL", def.getFocalEntity());
		assertEquals(4, def.getBusyHourAttributes().getPriority());
		assertFalse(def.getBusyHourAttributes().getDisable());
		// the PCALC and the UDC got columns in the entity busy hour tables, and the views show all four fields
		assertEquals(2, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'CELL_MBH'"
				+ " AND column_name IN ('TP_CELL_DRR', 'SUCCESSFUL_CALLS')"));
		assertEquals(6, count("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'CELL_DBH_V'"));
		// a daily, weekly and monthly KPI for each field
		assertEquals(12, count("SELECT COUNT(*) FROM sbh_field_mapping"));
	}

	@Test
	public void exportGivesXmlThatImportsAgain() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		// The definition must be deleted before the exported text is imported again, because
		// importing an existing name fails by default.
		String exported = bean.exportSBH(0, "CellTraffic", "test");
		bean.deleteSBH(0, "CellTraffic");
		bean.createSBH(0, exported, "exported");
		BusyHourDefinition def = only("CellTraffic");
		assertEquals(3, def.getBusyHourValues().getBusyHourValueCount());
		assertEquals(4, def.getBusyHourAttributes().getPriority());
	}

	@Test
	public void deleteThenListIsEmpty() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		bean.deleteSBH(0, "CellTraffic");
		assertEquals(0, bean.listSBH(0, "%").getBusyHourDefinitionCount());
		// Deleting the definition also removes its field mappings, taking the count from twelve
		// back to zero.
		assertEquals(0, count("SELECT COUNT(*) FROM sbh_field_mapping"));
	}

	@Test
	public void disableThenEnable() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		bean.disableSBH("CellTraffic");
		assertTrue(only("CellTraffic").getBusyHourAttributes().getDisable());
		bean.enableSBH("CellTraffic");
		assertFalse(only("CellTraffic").getBusyHourAttributes().getDisable());
	}

	@Test
	public void prioritySet() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		bean.setSBHParameter("CellTraffic", "priority", "7");
		assertEquals(7, only("CellTraffic").getBusyHourAttributes().getPriority());
	}

	@Test
	public void reProvisionOfStoredSucceedsAndOfUnknownIsNotFound() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		bean.reProvisionSBH(0, "CellTraffic");
		// The count stays at twelve (four fields times daily, weekly and monthly), not
		// twenty-four, so reprovisioning replaces the mappings instead of adding to them.
		assertEquals(12, count("SELECT COUNT(*) FROM sbh_field_mapping"));
		try {
			bean.reProvisionSBH(0, "NoSuchDefinition");
			fail();
		} catch (SBHNotFoundException e) {
			// expected
		}
	}

	/**
	 * Checks both the message key of the refusal and that nothing was stored, so a refused import
	 * leaves no partial definition; fail(key) names the case that was wrongly accepted.
	 */
	private void assertRefused(String xml, String key) throws Exception {
		try {
			bean.createSBH(0, xml, "test");
			fail(key);
		} catch (SBHModelException e) {
			assertEquals(key, e.getKey());
		}
		assertEquals(0, bean.listSBH(0, "%").getBusyHourDefinitionCount());
	}

	@Test
	public void importRefusesDefinitionsTheDictionaryDoesNotAllow() throws Exception {
		assertRefused(xml("Ghost", "NOSUCH", 1, "CELL.call_drops"), "sbh.validation.focal.nonexistant");
		assertRefused(xml("Ghost", "CELL", 1, "CELL.no_such_field"), "sbh.validation.busyvalue.field.nonexistant");
		assertRefused(xml("Cell,Traffic", "CELL", 1, "CELL.call_drops"), "sbh.validation.def.field.invalid");
		// The field names differ only in case, and the bean treats them as a duplicate.
		assertRefused(xml("Twice", "CELL", 1, "CELL.call_drops", "CELL.CALL_DROPS"), "sbh.validation.busyvalue.field.duplicate");
	}

	@Test
	public void importOfAnExistingNameFailsIgnoresOrOverwrites() throws Exception {
		bean.createSBH(0, CELL_DEF, "test");
		String changed = xml("CellTraffic", "CELL", 9, "CELL.call_drops");
		try {
			bean.createSBH(0, changed, "test");
			fail();
		} catch (SBHAlreadyExistsException e) {
			// expected: fail is the default
		}
		// Mode 2 keeps the stored definition, so the priority stays at 4 instead of the 9 in the
		// changed XML.
		bean.setActionIfExists(2);
		bean.createSBH(0, changed, "test");
		assertEquals(4, only("CellTraffic").getBusyHourAttributes().getPriority());
		// Mode 0 overwrites: priority 9, a single value, and six mappings, that is two fields (the
		// determiner and call_drops) times three periods.
		bean.setActionIfExists(0);
		bean.createSBH(0, changed, "test");
		BusyHourDefinition def = only("CellTraffic");
		assertEquals(9, def.getBusyHourAttributes().getPriority());
		assertEquals(1, def.getBusyHourValues().getBusyHourValueCount());
		assertEquals(6, count("SELECT COUNT(*) FROM sbh_field_mapping"));
	}

	@Test
	public void onlyTheTestPropertiesOfARunCanBeSet() throws Exception {
		try {
			// A key outside the properties a test run may set is refused with a RemoteException,
			// and the system property stays unset.
			bean.setSystemProperty("sbh.other", "value");
			fail();
		} catch (RemoteException e) {
			assertNull(System.getProperty("sbh.other"));
		}
	}
}
