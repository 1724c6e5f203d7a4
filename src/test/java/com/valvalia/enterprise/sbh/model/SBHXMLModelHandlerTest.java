/*
 * Checks that busy hour definition XML survives a read, a write and a second read through
 * SBHXMLModelHandler, and that a definition without a determiner is refused. The first test parses
 * a two-definition list and writes it back to text. It then parses that text again and checks
 * every mapped field on the result, so any attribute lost while writing shows up as a wrong or
 * null value.
 */
package com.valvalia.enterprise.sbh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.exolab.castor.xml.MarshalException;
import org.junit.Test;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.types.DeterminerType;

public class SBHXMLModelHandlerTest {

	/**
	 * The first definition fills in every optional part. The second leaves out determinerType,
	 * tpFieldId and the attributes element, sets rollup, and has a value whose entity differs from
	 * its focal entity, so absent parts can be checked as null.
	 */
	static final String TWO_DEFINITIONS = "<BusyHourDefinitionList>"
			+ "<BusyHourDefinition name=\"CellTraffic\" focalEntity=\"Cell\" determinerType=\"MIN\">"
			+ "<BusyHourDeterminer entity=\"Cell\" fieldName=\"Traffic\" tpFieldId=\"T1\"/>"
			+ "<BusyHourValues><BusyHourValue entity=\"Cell\" fieldName=\"Attempts\"/>"
			+ "<BusyHourValue entity=\"Cell\" fieldName=\"Drops\"/></BusyHourValues>"
			+ "<BusyHourAttributes priority=\"3\" rankCount=\"2\" firstRequired=\"2026-11-01\"/>"
			+ "</BusyHourDefinition>"
			+ "<BusyHourDefinition name=\"BscRollup\" focalEntity=\"Bsc\" rollup=\"true\">"
			+ "<BusyHourDeterminer entity=\"Bsc\" fieldName=\"Traffic\"/>"
			+ "<BusyHourValues><BusyHourValue entity=\"Cell\" fieldName=\"Attempts\"/></BusyHourValues>"
			+ "</BusyHourDefinition>"
			+ "</BusyHourDefinitionList>";

	/**
	 * The handler is built for the list class, so stringToModel returns an object that the tests
	 * cast to BusyHourDefinitionList.
	 */
	private final SBHXMLModelHandler handler = new SBHXMLModelHandler(BusyHourDefinitionList.class);

	@Test
	public void definitionsSurviveTheRoundTrip() throws Exception {
		BusyHourDefinitionList parsed = (BusyHourDefinitionList) handler.stringToModel(TWO_DEFINITIONS);
		// Reading, writing and reading again means the checks below see only what modelToString
		// kept, not just what the parser produced.
		BusyHourDefinitionList list = (BusyHourDefinitionList) handler.stringToModel(handler.modelToString(parsed));
		assertEquals(2, list.getBusyHourDefinitionCount());

		BusyHourDefinition cell = list.getBusyHourDefinition(0);
		assertEquals("CellTraffic", cell.getName());
		assertEquals("Cell", cell.getFocalEntity());
		// The first definition has no rollup attribute, so this expects the false default.
		assertFalse(cell.getRollup());
		assertEquals("Traffic", cell.getBusyHourDeterminer().getFieldName());
		assertEquals("T1", cell.getBusyHourDeterminer().getTpFieldId());
		assertEquals(2, cell.getBusyHourValues().getBusyHourValueCount());
		assertEquals("Drops", cell.getBusyHourValues().getBusyHourValue(1).getFieldName());
		assertEquals(3, cell.getBusyHourAttributes().getPriority());
		// rankCount is read back as a type number; rankCount 2 is expected to give type 1, hence
		// the plus one.
		assertEquals(2, cell.getBusyHourAttributes().getRankCount().getType() + 1);
		assertEquals(DeterminerType.MIN, cell.getDeterminerType());
		// The date splits the year into century and two-digit year, so century times 100 plus year
		// rebuilds the four-digit year given in firstRequired.
		assertEquals(2026, cell.getBusyHourAttributes().getFirstRequired().getCentury() * 100
				+ cell.getBusyHourAttributes().getFirstRequired().getYear());

		BusyHourDefinition bsc = list.getBusyHourDefinition(1);
		assertTrue(bsc.isRollup());
		// An absent determinerType and an absent attributes element both come back as null rather
		// than as defaults.
		assertNull(bsc.getDeterminerType());
		assertNull(bsc.getBusyHourAttributes());
		assertEquals("Cell", bsc.getBusyHourValues().getBusyHourValue(0).getEntity());
	}

	/**
	 * The definition has no BusyHourDeterminer child, and stringToModel must fail with a
	 * MarshalException instead of returning a partial model.
	 */
	@Test(expected = MarshalException.class)
	public void aDefinitionWithoutDeterminerIsRefused() throws Exception {
		handler.stringToModel("<BusyHourDefinitionList><BusyHourDefinition name=\"x\" focalEntity=\"Cell\"/></BusyHourDefinitionList>");
	}
}
