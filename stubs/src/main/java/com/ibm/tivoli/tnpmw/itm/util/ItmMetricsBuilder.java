/*
 * Stand-in for the platform's ITM metrics builder: builds one line of an ITM log, items separated by
 * ';' and ended by a new line.
 */
package com.ibm.tivoli.tnpmw.itm.util;

public class ItmMetricsBuilder {

	private final StringBuilder line = new StringBuilder();

	public ItmMetricsBuilder() {
	}

	public ItmMetricsBuilder appendItem(String item) {
		if (line.length() > 0) {
			line.append(';');
		}
		line.append(item);
		return this;
	}

	public ItmMetricsBuilder appendItem(long item) {
		return appendItem(String.valueOf(item));
	}

	public ItmMetricsBuilder appendBusyHourName(String name) {
		return appendItem(name);
	}

	public ItmMetricsBuilder appendBusyHourResult(String result) {
		return appendItem(result);
	}

	/** Appends the last item and ends the line. */
	public ItmMetricsBuilder appendFinal(long item) {
		appendItem(item);
		line.append('\n');
		return this;
	}

	public String toString() {
		return line.toString();
	}
}
