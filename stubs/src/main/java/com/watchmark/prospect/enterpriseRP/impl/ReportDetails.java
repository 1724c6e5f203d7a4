/*
 * Stand-in for the report service's report details: the busy hour a report works with.
 */
package com.watchmark.prospect.enterpriseRP.impl;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;

public class ReportDetails {

	private WmBusyHour busyHour;

	public WmBusyHour getBusyHour() {
		return busyHour;
	}

	public void setBusyHour(WmBusyHour busyHour) {
		this.busyHour = busyHour;
	}
}
