/*
 * Exercises FieldHelper against TestDatabase's sample network, where BSC sits above CELL.
 * findField resolves a field by name or UUID for a field entity and a focal entity, returning a
 * FieldInfo with its group (PEG, PCALC or UDC), tables, aggregation, vendor type and join key.
 * getAllBhFields and getAllBhValueFields resolve a BusyHourDefinition's determiner and values.
 * Each test starts from a reset database, and tearDown rolls back whatever it wrote.
 */
package com.valvalia.enterprise.sbh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.TestDatabase;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourFieldType;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FieldHelper over the stand-in dictionary of the sample network (entities BSC above CELL).
 */
public class FieldHelperTest {

	/**
	 * One connection per test; tearDown rolls it back so aliases or rows written by the helper do
	 * not reach other tests.
	 */
	private Connection conn;
	private FieldHelper helper;

	@Before
	public void setUp() throws Exception {
		// The reset comes before open so every test starts from the same data.
		TestDatabase.reset();
		conn = TestDatabase.open();
		helper = newHelper();
	}

	@After
	public void tearDown() throws Exception {
		conn.rollback();
		conn.close();
	}

	/**
	 * Builds a second helper on the same connection, which shows whether a result comes from the
	 * database rather than from one helper's own state.
	 */
	private FieldHelper newHelper() throws Exception {
		return new FieldHelper(conn, new WmProspectDictionary(conn));
	}

	@Test
	public void pegIsReadFromItsTrafficColumnOnTheFocalAndTheParentEntity() throws Exception {
		// Name and entity are given in mixed case, yet the field is found and reported as
		// call_attempts.
		FieldInfo peg = helper.findField("Call_Attempts", null, "cell", "CELL", false, true);
		assertEquals("call_attempts", peg.getFieldName());
		assertEquals("PEG", peg.getFieldGroup());
		assertTrue(peg.isPeg());
		assertFalse(peg.isRollup());
		assertEquals("CELL_TAB", peg.getTableName());
		assertEquals(Arrays.asList("CELL_TAB"), peg.getTrafficTables());
		assertEquals("TP_CELL_ATT", peg.getUuid());
		assertEquals("SUM", peg.getAggregation());
		assertEquals('S', peg.getVendorType());
		assertEquals("cell_fdn", peg.getTableJoinKey());

		// found by its UUID whatever the name, and rolled up to the BSC
		FieldInfo rolled = helper.findField("attempts", "TP_CELL_ATT", "CELL", "BSC", false, true);
		assertEquals("call_attempts", rolled.getFieldName());
		assertTrue(rolled.isPeg());
		assertTrue(rolled.isRollup());
		assertEquals("BSC_TAB", rolled.getTableName());
		assertEquals("bsc_fdn", rolled.getTableJoinKey());
		assertEquals(Arrays.asList("CELL_TAB"), rolled.getTrafficTables());
	}

	@Test
	public void pcalcIsNotAPegAndDependsOnTheTrafficTablesOfItsExpression() throws Exception {
		// A PCALC is not a peg; its traffic tables are the tables its expression reads, here
		// CELL_TAB.
		FieldInfo pcalc = helper.findField("DROP_RATE", null, "CELL", "CELL", false, false);
		assertEquals("drop_rate", pcalc.getFieldName());
		assertEquals("PCALC", pcalc.getFieldGroup());
		assertFalse(pcalc.isPeg());
		assertEquals(Arrays.asList("CELL_TAB"), pcalc.getTrafficTables());
		assertEquals("CELL_TAB", pcalc.getTableName());
		assertEquals("AVG", pcalc.getAggregation());
		assertEquals("TP_CELL_DRR", pcalc.getUuid());
		assertEquals('N', pcalc.getVendorType());

		FieldInfo rolled = helper.findField("drop_rate", null, "CELL", "BSC", true, false);
		assertTrue(rolled.isRollup());
		assertEquals("BSC_TAB", rolled.getTableName());
		assertEquals(Arrays.asList("CELL_TAB"), rolled.getTrafficTables());
	}

	@Test
	public void udcColumnIsMangledPerContextAndKeptAcrossPersisters() throws Exception {
		// A UDC has an empty UUID; its source is an expression over other fields.
		FieldInfo udc = helper.findField("successful_calls", null, "CELL", "CELL", false, false);
		assertTrue(udc.isUDC());
		assertFalse(udc.isSBHUDC());
		assertEquals("UDC", udc.getFieldGroup());
		assertEquals("", udc.getUuid());
		assertEquals("{&call_attempts}-{&call_drops}", udc.getUDCSource());
		assertEquals("SUCCESSFUL_CALLS", udc.getColumnName());

		// another KPI smashing to the same name must take another alias in that context
		KPIColumnDesc other = new KPIColumnDesc();
		other.setEntityName("BSC");
		other.setFullName("Successful calls");
		// successful_calls already holds SUCCESSFUL_CALLS in this context, so another KPI whose
		// name maps to the same text gets the _2 suffix. A new helper still gets the first alias,
		// which shows the alias is kept across persisters.
		assertEquals("SUCCESSFUL_CALLS_2",
				new FieldNameMangler(new DefaultSQLPersister(conn), true, false, false).getColumnAlias(other, "CELL_DBH"));
		assertEquals("SUCCESSFUL_CALLS", newHelper().findField("successful_calls", null, "CELL", "CELL", false, false)
				.getColumnName());

		// rolled up, the context is the focal entity's
		FieldInfo rolled = helper.findField("successful_calls", null, "CELL", "BSC", true, false);
		assertTrue(rolled.isRollup());
		assertEquals("BSC_TAB", rolled.getTableName());
		assertEquals("SUCCESSFUL_CALLS", rolled.getColumnName());

		assertTrue(helper.findField("cell_peak_calls", null, "CELL", "CELL", false, false).isSBHUDC());
	}

	@Test
	public void unknownEntitiesAndFieldsAreReported() throws Exception {
		// An unknown name or UUID gives null, but an unknown entity throws.
		assertNull(helper.findField("no_such_field", null, "CELL", "CELL", false, true));
		assertNull(helper.findField("call_attempts", "NO_SUCH_UUID", "CELL", "CELL", false, true));
		try {
			helper.findField("call_attempts", null, "RNC", "CELL", false, true);
			fail();
		} catch (WmEntityNotFoundException e) {
			assertEquals("dictionary.entity.notfound", e.getKey());
		}
		try {
			// Unlike findField, getAllBhFields turns an unknown field into a
			// WmDictionaryException.
			helper.getAllBhFields(definition("CELL", field(new BusyHourDeterminer(), "CELL", "no_such_field", null)));
			fail();
		} catch (WmDictionaryException e) {
			assertEquals("dictionary.field.notfound", e.getKey());
		}
	}

	@Test
	public void valuesResolveByNameAndUUIDAndOnlyEntitiesBelowTheFocalAreKept() throws Exception {
		BusyHourDefinition def = definition("BSC", field(new BusyHourDeterminer(), "CELL", "call_attempts", null),
				field(new BusyHourValue(), "BSC", "paging_requests", null),
				field(new BusyHourValue(), "CELL", "call_drops", "TP_CELL_DRP"));
		// The determiner comes first; it is a CELL field under a BSC focal entity, so it is rolled
		// up. call_drops is found by its UUID.
		List fields = helper.getAllBhFields(def);
		assertEquals(3, fields.size());
		assertTrue(((FieldInfo) fields.get(0)).isRollup());
		assertEquals("call_drops", ((FieldInfo) fields.get(2)).getFieldName());

		// a BSC value is above a CELL focal entity, so it is dropped
		def = definition("CELL", field(new BusyHourDeterminer(), "CELL", "call_attempts", null),
				field(new BusyHourValue(), "BSC", "cpu_load", null), field(new BusyHourValue(), "CELL", "tch_traffic", null));
		// This returns only the values: the BSC value is above the CELL focal entity and is
		// dropped, leaving tch_traffic.
		fields = newHelper().getAllBhValueFields(def);
		assertEquals(1, fields.size());
		assertEquals("tch_traffic", ((FieldInfo) fields.get(0)).getFieldName());

		// A known name with an unknown UUID fails just like an unknown name, so a bad UUID does
		// not fall back to the name.
		for (String[] unknown : new String[][] {{"call_drops", "NO_SUCH_UUID"}, {"no_such_field", null}}) {
			def = definition("CELL", field(new BusyHourDeterminer(), "CELL", "call_attempts", null),
					field(new BusyHourValue(), "CELL", unknown[0], unknown[1]));
			try {
				newHelper().getAllBhValueFields(def);
				fail(unknown[0]);
			} catch (WmDictionaryException e) {
				assertEquals("dictionary.field.notfound", e.getKey());
			}
		}
	}

	/**
	 * Generic so it returns the same subtype it was given, whether determiner or value; a null
	 * UUID means lookup by name.
	 */
	private static <T extends BusyHourFieldType> T field(T field, String entity, String name, String uuid) {
		field.setEntity(entity);
		field.setFieldName(name);
		field.setTpFieldId(uuid);
		return field;
	}

	private static BusyHourDefinition definition(String focal, BusyHourDeterminer determiner, BusyHourValue... values) {
		BusyHourDefinition def = new BusyHourDefinition();
		// The name combines the focal entity and value count, e.g. "test-BSC2"; rollup is on in
		// every definition.
		def.setName("test-" + focal + values.length);
		def.setFocalEntity(focal);
		def.setRollup(true);
		def.setBusyHourDeterminer(determiner);
		BusyHourValues list = new BusyHourValues();
		for (BusyHourValue value : values) {
			list.addBusyHourValue(value);
		}
		def.setBusyHourValues(list);
		return def;
	}
}
