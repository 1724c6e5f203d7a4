/*
 * Stand-in for the platform's KPI summary rates used for stored busy hours, with their one-letter codes.
 */
package com.watchmark.common.expressions.kpi;

public enum Rate {
	daily("D"), weekly("W"), monthly("M");

	private final String shortCode;

	private Rate(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getShortCode() {
		return shortCode;
	}
}
