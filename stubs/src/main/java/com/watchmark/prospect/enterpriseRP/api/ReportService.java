/*
 * Stand-in for the report service: makes report contexts and runs them.
 */
package com.watchmark.prospect.enterpriseRP.api;

import java.sql.Connection;

public interface ReportService {

	/**
	 * A new context for a report on entity at the given resolution ("h" hourly), run on conn.
	 */
	ReportContext getNewReportContext(Connection conn, String entity, String resolution, int firstDayOfWeek);

	void run(ReportContext context);
}
