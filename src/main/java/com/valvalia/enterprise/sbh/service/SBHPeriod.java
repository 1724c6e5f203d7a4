package com.valvalia.enterprise.sbh.service;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A run period of whole days: from 00:00:00.000 of its first day to 23:59:59.999 of its last day,
 * in the JVM default time zone. A day, a week or a month, or the days between two dates. It
 * crosses the remote session interface, so it is Serializable.
 */
public class SBHPeriod implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date start;
	private final Date end;

	private SBHPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The whole days from the day of start to the day of end, both included.
	 */
	public static SBHPeriod getNormalisedPeriod(Date start, Date end) {
		// Both days are cut to whole days. A start at 14:30 on day 3 and an end at 08:00 on day 5
		// give 00:00:00.000 of day 3 to 23:59:59.999 of day 5.
		return new SBHPeriod(startOfDay(start).getTime(), endOfDay(startOfDay(end)));
	}

	/**
	 * The week holding d; it starts on the most recent firstDayOfWeek (a Calendar day) on or
	 * before d.
	 */
	public static SBHPeriod getWeekContaining(Date d, int firstDayOfWeek) {
		Calendar cal = startOfDay(d);
		// This steps back at most six days. When d already falls on firstDayOfWeek, the week
		// starts on d itself.
		while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		Date weekStart = cal.getTime();
		// The last day is six days after the start, so a week is always seven whole days.
		cal.add(Calendar.DAY_OF_MONTH, 6);
		return new SBHPeriod(weekStart, endOfDay(cal));
	}

	/**
	 * The calendar month holding d.
	 */
	public static SBHPeriod getMonthContaining(Date d) {
		Calendar cal = startOfDay(d);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date monthStart = cal.getTime();
		// getActualMaximum gives the real length of this month, from 28 to 31, so February of a
		// leap year ends on the 29th.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SBHPeriod(monthStart, endOfDay(cal));
	}

	private static Calendar startOfDay(Date d) {
		// Calendar.getInstance uses the JVM default time zone, so period bounds follow that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static Date endOfDay(Calendar day) {
		// The calendar is cloned, so the caller's calendar keeps its time.
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * @return 00:00:00.000 of the first day
	 */
	public Date getStart() {
		// A copy is returned each time because Date is mutable; the period itself never changes.
		return new Date(start.getTime());
	}

	/**
	 * @return 23:59:59.999 of the last day
	 */
	public Date getEnd() {
		return new Date(end.getTime());
	}

	public boolean equals(Object o) {
		if (!(o instanceof SBHPeriod)) {
			return false;
		}
		SBHPeriod other = (SBHPeriod) o;
		// Both ends are compared to the millisecond, which lets getPeriods drop duplicates with
		// contains.
		return start.equals(other.start) && end.equals(other.end);
	}

	public int hashCode() {
		return start.hashCode() * 31 + end.hashCode();
	}

	public String toString() {
		// The formatter is made on each call because SimpleDateFormat is not thread-safe. It shows
		// seconds only, so an end prints as 23:59:59.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "[" + format.format(start) + " - " + format.format(end) + "]";
	}
}
