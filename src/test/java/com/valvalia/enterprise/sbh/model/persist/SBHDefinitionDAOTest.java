/*
 * Drives SBHDefinitionDAO and SBHHistoryDAO through the life of one stored definition on the
 * shared test database: create, read, run history, update, last-run text, soft delete and
 * undelete. One connection is used for the whole test, and it is committed only at the end. After
 * each step the stored XML text is read back and compared with the exact string written, and the
 * weekly status is checked after the history row has been inserted and then updated.
 */
package com.valvalia.enterprise.sbh.model.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvalia.enterprise.sbh.TestDatabase;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SBHDefinitionDAOTest {

	private static final String NAME = "Cell busy hour";
	/**
	 * The description holds a non-ASCII letter and an escaped ampersand, so the stored text must
	 * come back unchanged character for character.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<BusyHourDefinition name=\"Cell busy hour\" focalEntity=\"Cell\">\n  <Description>d\u00e9bit &amp; co</Description>\n"
			+ "</BusyHourDefinition>";
	/**
	 * Differs from XML only in the description, so an update that fails to write would still
	 * compare unequal.
	 */
	private static final String XML2 = XML.replace("d\u00e9bit", "changed");

	/**
	 * A definition stored through the DAO comes back as the same XML text at each step of its life,
	 * with its run history.
	 */
	@Test
	public void definitionLifecycle() throws Exception {
		// The reset empties earlier definitions so that the searches below find exactly one match.
		TestDatabase.reset();
		Connection conn = TestDatabase.open();
		try {
			SBHDefinitionDAO dao = new SBHDefinitionDAO(conn);
			SBHDTO dto = new SBHDTO();
			dto.setSbhName(NAME);
			dto.setUserID(7);
			dto.setSbhDefinition(XML);
			dao.createSBHDefinition(dto, conn);

			// The upper-case search name still finds the definition, which makes name lookup
			// case-insensitive.
			SBHDTO read = dao.selectSBHDefinition("CELL BUSY HOUR", conn);
			assertEquals(NAME, read.getSbhName());
			assertEquals(XML, read.getSbhDefinition());
			assertEquals(7, read.getUserID());
			assertFalse(read.isDeleted());
			// No history row exists yet, so every status is null.
			assertNull(read.getDailyStatus());

			// Interval 1 is read back below as the weekly status.
			SBHHistoryDAO history = new SBHHistoryDAO(Calendar.MONDAY);
			SBHStatusDTO weekly = new SBHStatusDTO();
			weekly.setInterval(1);
			weekly.setResultTxt("first");
			// The row is inserted with only the interval and text. The later fields reach the
			// store only through updateHistory, and firstAvail is never set, so it stays null.
			history.insertHistory((int) read.getSbhID(), weekly, conn);
			Date lastAvail = new Date(1710237600000L);
			weekly.setLastAvail(lastAvail);
			weekly.setLastRunSecs(42);
			weekly.setResult(1);
			weekly.setResultTxt("second");
			history.updateHistory((int) read.getSbhID(), weekly, conn);

			// The search key is a LIKE pattern, with % matching the rest of the name.
			List found = dao.selectSBHDefinitions("Cell%", conn);
			assertEquals(1, found.size());
			read = (SBHDTO) found.get(0);
			assertEquals(XML, read.getSbhDefinition());
			assertNull(read.getDailyStatus());
			assertNull(read.getMonthlyStatus());
			assertEquals(1, read.getWeeklyStatus().getInterval());
			assertEquals(lastAvail, read.getWeeklyStatus().getLastAvail());
			assertNull(read.getWeeklyStatus().getFirstAvail());
			assertEquals(42, read.getWeeklyStatus().getLastRunSecs());
			assertEquals(1, read.getWeeklyStatus().getResult());
			assertEquals("second", read.getWeeklyStatus().getResultTxt());

			dto.setSbhDefinition(XML2);
			dao.updateSBHDefinition(dto, conn);
			assertEquals(XML2, dao.selectSBHDefinition(NAME, conn).getSbhDefinition());

			// Before any run the last-run definition reads as an empty string, not null.
			assertEquals("", dao.getLastRunDef(NAME, conn));
			dao.updateLastRunDef(NAME, XML, conn);
			assertEquals(XML, dao.getLastRunDef(NAME, conn));

			// Soft delete returns the number of definitions marked and stores the given identifier
			// with them.
			assertEquals(1, dao.softDeleteSBHDefinition("Cell%", conn, "hash-1"));
			// The plain search skips soft-deleted definitions. The overload given "Y" on the next
			// line includes them.
			assertTrue(dao.selectSBHDefinitions("Cell%", conn).isEmpty());
			read = (SBHDTO) dao.selectSBHDefinitions("Cell%", conn, "Y").get(0);
			assertTrue(read.isDeleted());
			assertEquals("hash-1", read.getSBHIdentifier());
			// The run history stays after a soft delete.
			assertEquals("second", dao.refreshSBHHistory(NAME, conn).getWeeklyStatus().getResultTxt());

			dto.setSbhDefinition(XML);
			// Undelete also writes the DTO's XML back, replacing the updated XML2 text.
			dao.undeleteSBHDefinition(dto, conn);
			read = (SBHDTO) dao.selectSBHDefinitions("Cell%", conn).get(0);
			assertFalse(read.isDeleted());
			assertEquals(XML, read.getSbhDefinition());
			conn.commit();
		} finally {
			conn.close();
		}
	}
}
