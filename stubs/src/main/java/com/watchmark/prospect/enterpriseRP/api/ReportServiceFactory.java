/*
 * Stand-in for the report service factory.
 */
package com.watchmark.prospect.enterpriseRP.api;

import com.watchmark.prospect.enterpriseRP.impl.ReportServiceImpl;

public class ReportServiceFactory {

	public ReportServiceFactory() {
	}

	public ReportService createServiceInstance() {
		return new ReportServiceImpl();
	}
}
