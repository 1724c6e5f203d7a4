package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalHome;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryLocalSession;
import com.valvalia.networkassure.dataavailability.engine.summary.impl.to.LoadedTablesTO;
import com.watchmark.common.ejb.EJBHomeFactory;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.system.ConfigurationException;

/**
 * Picks which days, weeks or months have enough loaded data to compute busy hours, based on the
 * data availability summaries.
 */
public class DataAvailabilityAccessImpl implements DataAvailabilityAccess {
	
	
	/**
	 * Name of the property giving the time to be treated as now, for testing.
	 */
	public static final String TEST_NOW_PROPERTY_NAME = "test.now";
	/**
	 * The format of the "test.now" property.
	 */	
	public static final String TEST_NOW_DATE_FORMAT_STRING = "dd-MM-yyyy-HH-mm";
	
	
	private static final Logger logger = LogHelper
			.getLogger(DataAvailabilityAccessImpl.class);
	private DaSummaryLocalSession session = null;

	protected DataAvailabilityAccessImpl() {
	}
	
	/**
	 * Both sinceDate and lastAvailable may be null; when lastAvailable is null, no availability
	 * filtering is done.
	 */
	public ArrayList getDataPeriods( Date sinceDate, Date lastAvailable,
			List tables, boolean recalcLateData, BusyHourInterval interval, int firstDayOfWeek) 
			throws ConfigurationException, SBHExecutionException {

		// The global configuration setting overrides the per-call recalcLateData flag unless the
		// configuration defers to it.
		boolean considerLateData = considerLateData(recalcLateData);

		// Add a second onto the last avaialble date to ensure that records on the
		// start of the last day are included....we only care about whether not 
		// there exists data for a given day, rather than where in the day it is      
		Date cutOff = null;
		if ( lastAvailable != null ) cutOff = new Date( lastAvailable.getTime() + 1000 );

		HashMap periodGroups = new HashMap();
		ArrayList periods = new ArrayList();
		
		DaSummaryLocalSession session = getSummaryLocalSession();
		try {
			logger.info("Definition Tables are: " + tables); 
			List list = session.getLoadedTablePeriods(tables, sinceDate);
			if (list == null){
				logger.info("The list of tables in the loaded period is null");
				return periods;
			} else {
				logger.info("The list of tables in the loaded period NOT null: " + list + " with size: " + list.size());
			}
			
			// Group the available periods by interval (if the ordinal indicates daily, group it by day)
			periodGroups = groupPeriodsByInterval(list, interval, firstDayOfWeek);
			if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
				// We need to add all days on the list that exceed REQUIRED Availability
				// or when not available, while taking into account LateData and lastAvailable
				periods = getRequiredDays(periodGroups, cutOff, considerLateData, tables.size());
			} else {
				// This method will build the Local List of Periods for the Groups or Periods
				// that have the required Availability according to the SBHConfig file 
				// taking into account LateData and lastAvailable
				periods = getRequiredPeriods( periodGroups, cutOff, considerLateData, interval, firstDayOfWeek);
			}

			return periods;
		} catch (LocalizedException le) {
			throw new SBHExecutionException(le);
		}
	}
	
	/**
	 * Groups records by their end time. Daily uses the exact end Date, weekly uses "year.week",
	 * and monthly uses "year.month" with a zero-based month, so January 2007 gives "2007.0". Any
	 * other interval groups everything under a null key.
	 */
	private HashMap groupPeriodsByInterval(List list, BusyHourInterval interval, int firstDayOfWeek) {
		HashMap map = new HashMap();

		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(firstDayOfWeek);
		
		int size = list.size();
		for (int i = 0; i < size; i++) {
			LoadedTablesTO loadedTable = (LoadedTablesTO) list.get(i);
	
			Object key = null;
			
			Date end = loadedTable.getEndTime();
			
			if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
				key = end;
			}
			else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
				cal.setTime(end);
				// The week number depends on the first day of the week set above. Days near the
				// new year can be in a week of the neighbouring year, so the week's own year is used.
				key = cal.getWeekYear()+"."+cal.get(Calendar.WEEK_OF_YEAR);
			}
			else if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal()) {
				cal.setTime(end);
				key = cal.get(Calendar.YEAR)+"."+cal.get(Calendar.MONTH);
			}

			ArrayList loadedTables = (ArrayList)map.get(key);
			
			if ( loadedTables == null ) {
				loadedTables = new ArrayList();
				map.put(key,loadedTables);
			}

			loadedTables.add(loadedTable);
		}
		
		return map;
	}
	
	private ArrayList getRequiredDays( HashMap periodGroups, Date cutOff, 
			boolean considerLateData, int numExpectedTables ) {
		ArrayList periods = new ArrayList();
	
		double percentageRequired = getPercentageRequired(BusyHourInterval.DAILY);
		
		Iterator iter = periodGroups.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			ArrayList loadedTables = (ArrayList)entry.getValue();
			Date periodEnd = (Date) entry.getKey();
			
			// Days before the cut-off are kept only if late data is allowed, every expected table
			// reported, and the lowest availability meets the threshold. Days on or after the
			// cut-off keep 100 and always pass.
			if ( cutOff != null ) {
				
				double lowestAvailability = 100.0;
				
				if ( periodEnd.before(cutOff) ) {				
					
					if (!considerLateData) {
						logger.info( "Period ending [" + periodEnd + "] is excluded because late data is disabled");
						continue;
					}	
					
					if (loadedTables.size() < numExpectedTables) {
						logger.info( "Period ending [" + periodEnd + "] is excluded because DA only returned " +
							loadedTables.size() + " and we expected " + numExpectedTables);
						continue;
					}	
					
					// let's find the lowest availability
					int size = loadedTables.size();
					for ( int i = 0; i < size; i++ ) {
						LoadedTablesTO loadedTable = (LoadedTablesTO)loadedTables.get(i);
					
						if ( lowestAvailability > loadedTable.getPercentageAvailableData())
							lowestAvailability = loadedTable.getPercentageAvailableData();
					}      		
				}
				
				if ( lowestAvailability < percentageRequired ) {
					logger.info( "Period ending [" + periodEnd + "] is excluded because its lowest availability is [" + lowestAvailability + "]" );
					continue;
				}
			}
			
			// The day key is an exact end time, so if two records fall on the same day their
			// periods may be equal; the contains check stops duplicates.
			SBHPeriod period = SBHPeriod.getNormalisedPeriod(periodEnd,periodEnd);      		

			if ( !periods.contains(period) )
				periods.add(period);			
		}

		return periods;
	}
		


	// This method will build the Local List of Periods for the Groups or Periods
	// that have the required Availability according to the SBHConfig file 
	// taking into account LateData and lastAvailable
	private ArrayList getRequiredPeriods( HashMap periodGroups, Date cutOff,
								  boolean considerLateData, BusyHourInterval interval, int firstDayOfWeek ) {
		ArrayList periods = new ArrayList();
			
		double percentageRequired = getPercentageRequired(interval);
            
		// Stays 0 for any interval other than weekly or monthly, and then the division below gives
		// infinity or NaN.
		double daysInPeriod = 0.0d;
		
		if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal())
			daysInPeriod = 7.0d;

		if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal())
			daysInPeriod = 30.0d;
		
		Iterator iter = periodGroups.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			ArrayList loadedTables = (ArrayList)entry.getValue();
						
			// The period is derived from the first record in the group only.
			Date loadedTime = ((LoadedTablesTO)loadedTables.get(0)).getEndTime();
			SBHPeriod period = null;
            if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
            	period =SBHPeriod.getWeekContaining(loadedTime, firstDayOfWeek);
            }
            if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal()) {
            	period =SBHPeriod.getMonthContaining(loadedTime);
            }
            				
            Date periodEnd = period.getEnd();

                     
			if(cutOff != null) {				
                   
				double totalAvailability = 0.0d;
                   
				if ( periodEnd.before(cutOff) ) {
                   	
					if (!considerLateData) {
						logger.info( "Period ending [" + periodEnd + "] is excluded because late data is disabled");
						continue;
					}	
                   		
					// let's find the availiability
					int size = loadedTables.size();
					for ( int i = 0; i < size; i++ ) {
						LoadedTablesTO loadedTable = (LoadedTablesTO)loadedTables.get(i);
                          
						totalAvailability += loadedTable.getPercentageAvailableData();
					}      		
                                
					// Adds up each record's percentage and divides by a fixed number of days. For
					// example, seven weekly records at 90 give 630/7 = 90. Months always count as
					// 30 days, so a 31-day month can score above 100.
					if ((totalAvailability/daysInPeriod) < percentageRequired) {
						logger.info( interval + " period [" + period + "] is excluded because its availability is [" + totalAvailability/daysInPeriod + "]" );
						continue;
					}
				}
			}

			// The normalised period is built from the period's end date alone, not from its full
			// span.
			SBHPeriod normalised = SBHPeriod.getNormalisedPeriod(periodEnd,periodEnd);
							
			if ( !periods.contains(normalised) )
				periods.add(normalised);

		}

			return periods;
	}


	/**
	 * Caches the local session bean after the first successful create.
	 */
	public DaSummaryLocalSession getSummaryLocalSession()
			throws ConfigurationException {
		if (session != null)
			return session;

		try {
			DaSummaryLocalHome home = (DaSummaryLocalHome) EJBHomeFactory
					.getInstance().lookupLocale("DaSummarySession",
							DaSummaryLocalHome.class);
			session = home.create();
		} catch (NamingException e) {
			throw new ConfigurationException("Failed to create session for DaSummarySession", e);
		} catch (CreateException e) {
			throw new ConfigurationException("Failed to create session for DaSummarySession", e);
		}
		return session;
	}	
	
	public boolean considerLateData(boolean individual) {
		int globalValue = SBHConfig.getInstance().getCalculateLateData();
		
		if ( globalValue == SBHConfig.LATEDATE_ENABLED ) return true;
		if ( globalValue == SBHConfig.LATEDATE_DISABLED ) return false;
		
		// must be individual
		return individual;	
	}	
	
	public double getPercentageRequired( BusyHourInterval interval ) {
		
		if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal())
			return SBHConfig.getInstance().getMinLataDataRecalcDaily();
		
		if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal())
			return SBHConfig.getInstance().getMinLataDataRecalcWeekly();

		if (interval.getOrdinal() == BusyHourInterval.MONTHLY.getOrdinal())
			return SBHConfig.getInstance().getMinLataDataRecalcMonthly();			
		
		// Any interval other than daily, weekly or monthly requires full availability.
		return 100.0;
	}

}
