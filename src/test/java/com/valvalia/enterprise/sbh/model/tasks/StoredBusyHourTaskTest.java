/*
 * Checks StoredBusyHourTask.buildTimeScope, which turns two dd/MM/yy strings into an SBHPeriod or
 * refuses them with a BuildException. A valid pair gives a period from midnight of the start day
 * to the last millisecond of the end day. A missing pair gives null, while a pair with one side
 * missing, a bad format or an impossible day, or an end before the start is refused with a fixed
 * message.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.valvalia.enterprise.sbh.service.SBHPeriod;

public class StoredBusyHourTaskTest {

	@Test
	public void bothDatesGiveTheWholeDaysFromStartToEnd() {
		// The expected start is midnight of the first day and the expected end is 23:59:59.999 of
		// the last, so both end days count whole.
		SBHPeriod period = StoredBusyHourTask.buildTimeScope("28/02/24", "01/03/24");
		Calendar start = Calendar.getInstance();
		// clear() drops the current time of day, leaving only the date fields set below.
		start.clear();
		start.set(2024, Calendar.FEBRUARY, 28);
		Calendar end = Calendar.getInstance();
		end.clear();
		end.set(2024, Calendar.MARCH, 1, 23, 59, 59);
		end.set(Calendar.MILLISECOND, 999);
		assertEquals(start.getTime(), period.getStart());
		assertEquals(end.getTime(), period.getEnd());
		// the same day twice is one day
		assertEquals(SBHPeriod.getNormalisedPeriod(start.getTime(), start.getTime()), StoredBusyHourTask.buildTimeScope("28/02/24", "28/02/24"));
	}

	@Test
	public void noDatesGiveNoPeriod() {
		// Null and empty both count as not given, and with neither date given there is no period.
		assertNull(StoredBusyHourTask.buildTimeScope(null, ""));
	}

	@Test
	public void wrongDatesAreRefused() {
		assertRefused("01/03/24", null, "Start and End date must be supplied together");
		assertRefused("", "01/03/24", "Start and End date must be supplied together");
		assertRefused("2024-03-01", "02/03/24", "Wrong format for date, 2024-03-01 should be in dd/MM/yy format.");
		// A day that does not exist in its month fails with the format message, so the date
		// parsing does not roll over into the next month.
		assertRefused("01/03/24", "30/02/24", "Wrong format for date, 30/02/24 should be in dd/MM/yy format.");
		assertRefused("02/03/24", "01/03/24", "End Date is before Start Date");
	}

	/**
	 * Fails the test if the pair is accepted, and otherwise compares the BuildException message
	 * exactly.
	 */
	private static void assertRefused(String start, String end, String message) {
		try {
			StoredBusyHourTask.buildTimeScope(start, end);
			fail("accepted " + start + " to " + end);
		} catch (BuildException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
