/*
 * Checks how SBHPeriod builds day-aligned periods: a normalised period from two instants, the week
 * holding a date for a given first weekday, and the month holding a date. Each period runs from
 * 00:00:00.000 of its first day to 23:59:59.999 of its last. Two helpers build local-time dates
 * with 1-based months and compare both bounds. The last test checks that equality and hashing
 * depend only on the days covered, and that they survive Java serialization.
 */
package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SBHPeriodTest {

	/**
	 * Builds a Date in the default time zone from a 1-based month, so 3 becomes Calendar.MARCH
	 * (2).
	 */
	static Date date(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar cal = Calendar.getInstance();
		// Without clear(), fields of the current time from getInstance() could leak into the
		// result.
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		// set(year, month, day, hour, minute, second) leaves milliseconds alone, so they are set
		// here.
		cal.set(Calendar.MILLISECOND, millis);
		return cal.getTime();
	}

	/**
	 * Both bounds share one year, so a period crossing New Year cannot be checked with this
	 * helper.
	 */
	static void assertPeriod(SBHPeriod period, int year, int month, int firstDay, int lastMonth, int lastDay) {
		assertEquals(date(year, month, firstDay, 0, 0, 0, 0), period.getStart());
		assertEquals(date(year, lastMonth, lastDay, 23, 59, 59, 999), period.getEnd());
	}

	@Test
	public void aNormalisedPeriodHoldsWholeDaysFromTheFirstToTheLast() {
		// The later instant is passed first, yet the result is still the whole of 13 March.
		assertPeriod(SBHPeriod.getNormalisedPeriod(date(2024, 3, 13, 14, 30, 5, 7), date(2024, 3, 13, 9, 0, 0, 0)), 2024, 3, 13, 3, 13);
		// Crosses a month boundary; an end at exactly midnight of 2 April still includes that day.
		assertPeriod(SBHPeriod.getNormalisedPeriod(date(2024, 3, 30, 23, 59, 0, 0), date(2024, 4, 2, 0, 0, 0, 0)), 2024, 3, 30, 4, 2);
	}

	@Test
	public void aWeekStartsOnTheGivenFirstDayOnOrBeforeTheDate() {
		Date wednesday = date(2024, 3, 13, 12, 0, 0, 0);
		// 13 March 2024 is a Wednesday, so a Sunday week is 10–16 March and a Monday week is 11–17
		// March.
		assertPeriod(SBHPeriod.getWeekContaining(wednesday, Calendar.SUNDAY), 2024, 3, 10, 3, 16);
		assertPeriod(SBHPeriod.getWeekContaining(wednesday, Calendar.MONDAY), 2024, 3, 11, 3, 17);
		// the first day itself starts the week; a week may run into the next month
		assertPeriod(SBHPeriod.getWeekContaining(date(2024, 3, 25, 0, 0, 0, 0), Calendar.MONDAY), 2024, 3, 25, 3, 31);
		// 31 March 2024 is a Sunday, so the week starts that day and ends on 6 April.
		assertPeriod(SBHPeriod.getWeekContaining(date(2024, 3, 31, 23, 0, 0, 0), Calendar.SUNDAY), 2024, 3, 31, 4, 6);
	}

	@Test
	public void aMonthRunsFromItsFirstToItsLastDay() {
		// 2024 is a leap year, so February ends on the 29th.
		assertPeriod(SBHPeriod.getMonthContaining(date(2024, 2, 29, 18, 0, 0, 0)), 2024, 2, 1, 2, 29);
		assertPeriod(SBHPeriod.getMonthContaining(date(2023, 12, 1, 0, 0, 0, 0)), 2023, 12, 1, 12, 31);
	}

	@Test
	public void periodsOfTheSameDaysAreEqualAlsoAfterSerialization() throws Exception {
		SBHPeriod morning = SBHPeriod.getNormalisedPeriod(date(2024, 3, 13, 8, 0, 0, 0), date(2024, 3, 13, 8, 0, 0, 0));
		SBHPeriod evening = SBHPeriod.getNormalisedPeriod(date(2024, 3, 13, 20, 0, 0, 0), date(2024, 3, 13, 20, 0, 0, 0));
		// 08:00 and 20:00 of one day normalise to the same bounds.
		assertEquals(morning, evening);
		assertEquals(morning.hashCode(), evening.hashCode());
		assertFalse(morning.equals(SBHPeriod.getNormalisedPeriod(date(2024, 3, 14, 8, 0, 0, 0), date(2024, 3, 14, 8, 0, 0, 0))));
		// A week containing the same day is still a different period.
		assertFalse(morning.equals(SBHPeriod.getWeekContaining(date(2024, 3, 13, 8, 0, 0, 0), Calendar.SUNDAY)));

		List periods = new ArrayList();
		periods.add(morning);
		// List.contains goes through equals, so an equal period from another instant is found.
		assertEquals(true, periods.contains(evening));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// SBHPeriod must be Serializable, and the copy must be equal to the original.
		new ObjectOutputStream(bytes).writeObject(morning);
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(morning, copy);
	}
}
