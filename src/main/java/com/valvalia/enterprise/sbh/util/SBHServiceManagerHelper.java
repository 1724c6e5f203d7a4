package com.valvalia.enterprise.sbh.util;

import java.util.Calendar;

/**
 * Helpers of the busy hour execution.
 */
public class SBHServiceManagerHelper {

	private static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	/**
	 * The day name Oracle's NEXT_DAY takes (English) for a Calendar day, e.g. Calendar.MONDAY gives "MON".
	 */
	public static String getDayStr(int calendarDay) {
		// Calendar.SUNDAY is 1, so Sunday maps to index 0. Values outside 1..7 throw.
		return DAY_NAMES[calendarDay - Calendar.SUNDAY];
	}
}
