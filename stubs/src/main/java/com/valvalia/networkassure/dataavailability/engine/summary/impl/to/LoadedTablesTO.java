/*
 * Stand-in for the data availability service's transfer object: the data loaded into one traffic
 * table for one day.
 */
package com.valvalia.networkassure.dataavailability.engine.summary.impl.to;

import java.io.Serializable;
import java.util.Date;

public class LoadedTablesTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final Date endTime;
	private final double percentageAvailableData;

	public LoadedTablesTO(String tableName, Date endTime, double percentageAvailableData) {
		this.tableName = tableName;
		this.endTime = endTime;
		this.percentageAvailableData = percentageAvailableData;
	}

	/** The last second of the day; the same Date for every table of that day. */
	public Date getEndTime() {
		return endTime;
	}

	/** How much of the day's data was loaded, 0 to 100. */
	public double getPercentageAvailableData() {
		return percentageAvailableData;
	}

	public String toString() {
		return tableName + " " + endTime + " " + percentageAvailableData + "%";
	}
}
