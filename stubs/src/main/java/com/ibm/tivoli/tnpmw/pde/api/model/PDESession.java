/*
 * Stand-in for the PDE API of the platform: a busy hour request
 * (dates, focal entity, determiner and its method and rank, fields, rollup, measurement seconds,
 * vendor, session type), filled by the caller and read by the engine, which sets the LCM interval
 * after the run.
 */
package com.ibm.tivoli.tnpmw.pde.api.model;

import com.ibm.tivoli.tnpmw.pde.api.model.impl.DefaultPDEFieldImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class PDESession {

	private Date start;
	private Date end;
	private String clusterEntity;
	private String focalEntity;
	private PDEField determiner;
	private List<PDEField> fields = new ArrayList<PDEField>();
	private String timeGroupBy;
	private boolean disabledRollup;
	private int measurementSeconds;
	private String determinerMethod = "MAX";
	private int determinerRank = 1;
	private Properties providerProperties = new Properties();
	private PDESessionType sessionType = PDESessionType.StandardBusyHour;
	private Integer vendor;
	private PDEInterval lcmInterval;

	/**
	 * The days computed: from start (included) to end (excluded).
	 */
	public void setDates(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public void setClusterEntity(String entity) {
		clusterEntity = entity;
	}

	public void setFocalEntity(String entity) {
		focalEntity = entity;
	}

	public String getFocalEntity() {
		return focalEntity;
	}

	public void setDeterminer(String entity, String fieldName) {
		determiner = new DefaultPDEFieldImpl(entity, fieldName);
	}

	public PDEField getDeterminer() {
		return determiner;
	}

	/**
	 * Adds a field whose values are computed at the busy hours; results keep this order.
	 */
	public void addField(String entity, String fieldName) {
		fields.add(new DefaultPDEFieldImpl(entity, fieldName));
	}

	public List<PDEField> getFields() {
		return fields;
	}

	/**
	 * Only "HOUR" is computed.
	 */
	public void setTimeGroupBy(String timeGroupBy) {
		this.timeGroupBy = timeGroupBy;
	}

	/**
	 * True: the fields of other entities are computed for their own instances instead of being
	 * rolled up to the focal entity.
	 */
	public void setDisabledRollup(boolean disabled) {
		disabledRollup = disabled;
	}

	public boolean isDisabledRollup() {
		return disabledRollup;
	}

	/**
	 * Windows with fewer seconds of data are not ranked.
	 */
	public void setMeasurementSeconds(int seconds) {
		measurementSeconds = seconds;
	}

	public int getMeasurementSeconds() {
		return measurementSeconds;
	}

	/**
	 * "MAX" (the largest determiner value is the busiest, the default) or "MIN".
	 */
	public void setDeterminerMethod(String method) {
		determinerMethod = method;
	}

	public String getDeterminerMethod() {
		return determinerMethod;
	}

	/**
	 * The number of busy hours per instance and day; 1 by default.
	 */
	public void setDeterminerRank(int rank) {
		determinerRank = rank;
	}

	public int getDeterminerRank() {
		return determinerRank;
	}

	public void setProviderProperties(Properties properties) {
		providerProperties = properties;
	}

	public void setSessionType(PDESessionType type) {
		sessionType = type;
	}

	public PDESessionType getSessionType() {
		return sessionType;
	}

	/**
	 * Only instances of this vendor are computed.
	 */
	public void setVendor(int vendorId) {
		vendor = Integer.valueOf(vendorId);
	}

	/**
	 * @return the vendor filter, null when there is none
	 */
	public Integer getVendor() {
		return vendor;
	}

	/**
	 * @return the least common multiple of the data intervals read, set by the run
	 */
	public PDEInterval getLCMInterval() {
		return lcmInterval;
	}

	public void setLCMInterval(PDEInterval interval) {
		lcmInterval = interval;
	}
}
