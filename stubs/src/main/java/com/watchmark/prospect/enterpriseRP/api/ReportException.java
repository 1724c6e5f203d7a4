/*
 * Stand-in for the report service's unchecked failure. A report that finds no data fails with a cause
 * that is a LocalizedException of key "report.nodata".
 */
package com.watchmark.prospect.enterpriseRP.api;

public class ReportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
