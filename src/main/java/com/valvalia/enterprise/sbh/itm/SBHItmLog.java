package com.valvalia.enterprise.sbh.itm;

import com.ibm.tivoli.tnpmw.itm.util.ItmHelper;
import com.ibm.tivoli.tnpmw.itm.util.ItmMetricsBuilder;
import com.watchmark.common.logging.LogHelper;

import java.io.File;

import org.apache.log4j.Logger;

public class SBHItmLog {
	private static final Logger logger = LogHelper.getLogger(SBHItmLog.class);
	private ItmHelper itmHelper = new ItmHelper(); 
	private File log = null; 
	
	public SBHItmLog() {
		log = itmHelper.getSBHExecLogFile(); 
	}
	
	/**
	 * 
	 * @param name Busy hour name
	 * @param start Start of calculation
	 * @param duration Time to complete busy hour 
	 * @param message Busy hour completion status
	 * @param numRows Number of rows
	 */
	public void writeLog (String name, int interval, long start, long duration, boolean result, String message, long numRows) {		
		ItmMetricsBuilder iBuilder = new ItmMetricsBuilder(); 
		iBuilder
			.appendBusyHourName(name)
			.appendItem(itmHelper.getITMDate(start))
			.appendItem(itmHelper.getITMDate(start+duration))
			.appendItem(duration)
			.appendItem(interval+1)
			.appendBusyHourResult(message)
			.appendFinal(numRows); 
		// A failed write is only logged, so busy hour processing carries on without this log
		// entry.
		try {
			itmHelper.appendLogFile(log, iBuilder.toString());		
		}catch (Exception e) {
			logger.error(e);
		}
	}
	


	
}
