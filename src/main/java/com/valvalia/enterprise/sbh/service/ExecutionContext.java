/*
 * Holds the options for one busy hour run: whether to run the daily, weekly and monthly intervals,
 * the itm flag and the period to cover.
 */
package com.valvalia.enterprise.sbh.service;

public class ExecutionContext {
	private boolean runDaily;
	private boolean runWeekly;
	private boolean runMonthly;
	
	private boolean itmEnabled;
	
	private SBHPeriod period;

	public ExecutionContext() {
		super();
		// All three run flags start false and period starts null until a setter is called.
		itmEnabled = false;
	}
	
	public SBHPeriod getPeriod() {
		return period;
	}
	public void setPeriod(SBHPeriod period) {
		this.period = period;
	}
	public boolean isRunDaily() {
		return runDaily;
	}
	public void setRunDaily(boolean runDaily) {
		this.runDaily = runDaily;
	}
	
	public boolean isRunMonthly() {
		return runMonthly;
	}
	public void setRunMonthly(boolean runMonthly) {
		this.runMonthly = runMonthly;
	}
	public boolean isRunWeekly() {
		return runWeekly;
	}
	public void setRunWeekly(boolean runWeekly) {
		this.runWeekly = runWeekly;
	}	
	
	/**
	 * @return Returns the itmEnabled.
	 */
	public boolean isItmEnabled() {
		return itmEnabled;
	}
	/**
	 * @param itmEnabled The itmEnabled to set.
	 */
	public void setItmEnabled(boolean itmEnabled) {
		this.itmEnabled = itmEnabled;
	}
}
