/*
 * Stand-in for the platform name mangler's default smasher: turns a name into an Oracle identifier of
 * bounded length. Characters other than letters, digits and '_' become '_'; a name not starting with a letter,
 * and a reserved word, get the prefix X_; a name that is too long loses its vowels (except at the start of a
 * word) and is then cut.
 */
package com.valvalia.util.mangler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DefaultSmasher {

	/** Oracle and H2 reserved words, and the fixed columns of the busy hour tables and views. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList((
			"ACCESS ADD ALL ALTER AND ANY AS ASC AUDIT BETWEEN BY CHAR CHECK CLUSTER COLUMN COMMENT COMPRESS CONNECT"
			+ " CREATE CURRENT DATE DAY DECIMAL DEFAULT DELETE DESC DISTINCT DROP ELSE EXCLUSIVE EXISTS FILE FLOAT FOR"
			+ " FROM GRANT GROUP HAVING HOUR IDENTIFIED IMMEDIATE IN INCREMENT INDEX INITIAL INSERT INTEGER INTERSECT"
			+ " INTO IS KEY LEVEL LIKE LIMIT LOCK LONG MAXEXTENTS MINUS MINUTE MODE MODIFY MONTH NOAUDIT NOCOMPRESS NOT"
			+ " NOWAIT NULL NUMBER OF OFFLINE ON ONLINE OPTION OR ORDER PCTFREE PRIOR PUBLIC RANK RAW RENAME RESOURCE"
			+ " REVOKE ROW ROWID ROWNUM ROWS SECOND SELECT SESSION SET SHARE SIZE SMALLINT START SYNONYM SYSDATE TABLE"
			+ " THEN TO TRIGGER UID UNION UNIQUE UPDATE USER VALIDATE VALUE VALUES VARCHAR VARCHAR2 VIEW WHENEVER WHERE"
			+ " WITH YEAR INSTANCE_ID TSTAMP BUSY_HOUR MEASUREMENT_SECONDS").split(" ")));

	private final boolean upperCase;
	private final boolean alwaysDropVowels;

	/**
	 * @param upperCase whether names are upper-cased
	 * @param alwaysDropVowels whether vowels are dropped from names that are short enough already
	 */
	public DefaultSmasher(boolean upperCase, boolean alwaysDropVowels) {
		this.upperCase = upperCase;
		this.alwaysDropVowels = alwaysDropVowels;
	}

	public String smash(String name, int maxLength) {
		String s = name.trim().replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("_+", "_");
		if (upperCase) {
			s = s.toUpperCase();
		}
		if (s.length() == 0 || !Character.isLetter(s.charAt(0)) || RESERVED.contains(s.toUpperCase())) {
			s = "X_" + s;
		}
		if (alwaysDropVowels || s.length() > maxLength) {
			s = s.replaceAll("(?<=[A-Za-z0-9])[AEIOUaeiou]", "");
		}
		if (s.length() > maxLength) {
			s = s.substring(0, maxLength);
		}
		while (s.length() > 1 && s.endsWith("_")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
