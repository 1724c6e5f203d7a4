/*
 * Stand-in for the platform data dictionary's table of a stored or NC field: its name, and whether it is a
 * time-series (traffic) table.
 */
package com.watchmark.common.expressions;

public class WmTable {

	private final String tableName;
	private final boolean timeSeries;

	public WmTable(String tableName, boolean timeSeries) {
		this.tableName = tableName;
		this.timeSeries = timeSeries;
	}

	public String tableName() {
		return tableName;
	}

	public boolean isTimeSeries() {
		return timeSeries;
	}
}
