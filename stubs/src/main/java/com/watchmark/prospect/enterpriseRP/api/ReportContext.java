/*
 * Stand-in for the report service's report context: what a report is about (its type, fields and time
 * intervals).
 */
package com.watchmark.prospect.enterpriseRP.api;

import java.util.Date;

public interface ReportContext {

	void setType(String type);

	void addField(String entityName, String fieldName, char vendorType);

	void addInterval(Date start, Date end);
}
