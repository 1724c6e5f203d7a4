/*
 * Stand-in for the platform data dictionary's aggregation of a field: the SQL aggregate used over time
 * (SUM, AVG, MAX, MIN).
 */
package com.watchmark.common.expressions;

public class WmAggregationType {

	private final String time;

	public WmAggregationType(String time) {
		this.time = time;
	}

	public String time() {
		return time;
	}
}
