/*
 * Plain mutable holder with no checks: SBHHistoryDAO fills one per row read and binds its fields
 * when writing, where sbh_id and interval pick the row.
 */
package com.valvalia.enterprise.sbh.model.persist;

import java.util.Date;

/**
 * The run status of a definition for one interval: one row of sbh_history.
 */
public class SBHStatusDTO {

	/** the interval ordinal, the row's run type: 0 daily, 1 weekly, 2 monthly */
	private int interval;
	private Date firstAvail;
	/**
	 * recordRun truncates this to the second, so a period ending 23:59:59.999 is kept as 23:59:59.
	 */
	private Date lastAvail;
	private Date lastSuccessRun;
	/**
	 * Set from the start of runSBH, so every interval of one run shares it.
	 */
	private Date lastRunStart;
	/**
	 * Whole seconds by integer division: 1999 ms gives 1.
	 */
	private long lastRunSecs;
	/**
	 * recordRun writes 1 for success and 0 for failure.
	 */
	private int result;
	private String resultTxt;

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Date getFirstAvail() {
		return firstAvail;
	}

	public void setFirstAvail(Date firstAvail) {
		this.firstAvail = firstAvail;
	}

	public Date getLastAvail() {
		return lastAvail;
	}

	public void setLastAvail(Date lastAvail) {
		this.lastAvail = lastAvail;
	}

	public Date getLastSuccessRun() {
		return lastSuccessRun;
	}

	public void setLastSuccessRun(Date lastSuccessRun) {
		this.lastSuccessRun = lastSuccessRun;
	}

	public Date getLastRunStart() {
		return lastRunStart;
	}

	public void setLastRunStart(Date lastRunStart) {
		this.lastRunStart = lastRunStart;
	}

	public long getLastRunSecs() {
		return lastRunSecs;
	}

	public void setLastRunSecs(long lastRunSecs) {
		this.lastRunSecs = lastRunSecs;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getResultTxt() {
		return resultTxt;
	}

	public void setResultTxt(String resultTxt) {
		this.resultTxt = resultTxt;
	}
}
