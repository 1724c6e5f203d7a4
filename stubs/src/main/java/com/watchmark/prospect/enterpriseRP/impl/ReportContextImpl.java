/*
 * Stand-in for the report service's report context: the report's connection, entity, type, busy hour
 * (in its details), fields and time intervals. A value report's fields name the stored busy hour
 * column each value goes to (addSBHVField), and only a report that adds timestamps creates the rows of
 * the busy hours in the busy hour tables; the others fill rows already there.
 */
package com.watchmark.prospect.enterpriseRP.impl;

import com.watchmark.prospect.enterpriseRP.api.ReportContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportContextImpl implements ReportContext {

	/** A field of the report; columnName is null unless it is a stored busy hour value. */
	public static class ReportField {
		public final String entityName;
		public final String fieldName;
		public final char vendorType;
		public final String columnName;

		ReportField(String entityName, String fieldName, char vendorType, String columnName) {
			this.entityName = entityName;
			this.fieldName = fieldName;
			this.vendorType = vendorType;
			this.columnName = columnName;
		}
	}

	private final Connection connection;
	private final String entity;
	private final String resolution;
	private String type;
	private boolean addTimestamps;
	private final ReportDetails details = new ReportDetails();
	private final List<ReportField> fields = new ArrayList<ReportField>();
	private final List<Date[]> intervals = new ArrayList<Date[]>();

	public ReportContextImpl(Connection connection, String entity, String resolution) {
		this.connection = connection;
		this.entity = entity;
		this.resolution = resolution;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void addField(String entityName, String fieldName, char vendorType) {
		fields.add(new ReportField(entityName, fieldName, vendorType, null));
	}

	public void addSBHVField(String entityName, String fieldName, char vendorType, String columnName) {
		fields.add(new ReportField(entityName, fieldName, vendorType, columnName));
	}

	public List<ReportField> getFields() {
		return fields;
	}

	public void addInterval(Date start, Date end) {
		intervals.add(new Date[] { start, end });
	}

	/** Each interval as {start, end}. */
	public List<Date[]> getIntervals() {
		return intervals;
	}

	public void setAddTimestamps(boolean addTimestamps) {
		this.addTimestamps = addTimestamps;
	}

	public boolean isAddTimestamps() {
		return addTimestamps;
	}

	public ReportDetails getDetails() {
		return details;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getEntity() {
		return entity;
	}

	public String getResolution() {
		return resolution;
	}
}
