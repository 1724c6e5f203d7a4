package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.watchmark.common.expressions.WmEntity;

/**
 * Names of the entity busy hour tables and their views. The daily table of an entity is
 * ROOT_DBH[variant], ROOT being its entity table without the three-character prefix; the weekly
 * and monthly tables are ROOT_WBH[variant] and ROOT_MBH[variant].
 */
public class SBHNamingUtils {

	/**
	 * The weekly table of a daily busy hour table, e.g. CELL_DBH1 gives CELL_WBH1.
	 */
	public static String convertToWBH(String dbhTable) {
		return replaceIntervalLetter(dbhTable, BusyHourInterval.WEEKLY);
	}

	/**
	 * The monthly table of a daily busy hour table, e.g. CELL_DBH1 gives CELL_MBH1.
	 */
	public static String convertToMBH(String dbhTable) {
		return replaceIntervalLetter(dbhTable, BusyHourInterval.MONTHLY);
	}

	/**
	 * The view over a busy hour table: the table name and "_V".
	 */
	public static String convertToViewName(String table) {
		return table + "_V";
	}

	/**
	 * The root of the busy hour table names of an entity, e.g. entity table NC_CELL gives CELL.
	 */
	public static String extractRootTableName(WmEntity entity) {
		// Drops the first three characters. A name shorter than three characters throws
		// StringIndexOutOfBoundsException.
		return entity.getEntTable().substring(3).toUpperCase();
	}

	/**
	 * The base name of the busy hour tables an entity's table creator makes; the same as the root.
	 */
	public static String getTableBaseName(WmEntity entity) {
		return extractRootTableName(entity);
	}

	/**
	 * Replaces the letter after the last underscore with the interval's letter (D, W or M).
	 */
	private static String replaceIntervalLetter(String table, BusyHourInterval interval) {
		// Uses the last underscore, so roots that contain underscores still work. CELL_DBH1 gives
		// index 5; its D becomes the W of "_WBH", giving CELL_WBH1.
		int letter = table.lastIndexOf('_') + 1;
		return table.substring(0, letter) + SBHConstants.getTableSuffix(interval).charAt(1)
				+ table.substring(letter + 1);
	}
}
