package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.system.ConfigurationException;

/**
 * Tells which periods have data loaded and are due for a busy hour calculation.
 */
public interface DataAvailabilityAccess {

	/**
	 * @param sinceDate the first date of interest, or null
	 * @param lastAvailable the end of the last period already calculated, or null
	 * @param tables the traffic tables the definition reads
	 * @param recalcLateData whether periods before lastAvailable may be calculated again
	 * @param interval daily, weekly or monthly
	 * @param firstDayOfWeek the first day of the week, a Calendar day
	 * @return the SBHPeriods due, one day each; for a week or month, its last day
	 */
	ArrayList getDataPeriods(Date sinceDate, Date lastAvailable, List tables,
			boolean recalcLateData, BusyHourInterval interval, int firstDayOfWeek)
			throws ConfigurationException, SBHExecutionException;
}
