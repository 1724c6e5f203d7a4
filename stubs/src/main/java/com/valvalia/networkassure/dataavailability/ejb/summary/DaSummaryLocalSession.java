/*
 * Stand-in for the data availability service's summary session (an EJB local object in the platform):
 * the loaded periods of traffic tables.
 */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import com.watchmark.common.exception.LocalizedException;

import java.util.Date;
import java.util.List;

public interface DaSummaryLocalSession {

	/**
	 * Returns one LoadedTablesTO per table and day that has loaded data ending after sinceDate (any
	 * date when null); tables holds traffic table names. Never null.
	 */
	List getLoadedTablePeriods(List tables, Date sinceDate) throws LocalizedException;
}
