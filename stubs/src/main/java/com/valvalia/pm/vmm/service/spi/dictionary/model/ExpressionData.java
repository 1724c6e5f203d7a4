/*
 * Stand-in for the platform KPI (VMM) dictionary service's description of an expression (calculated) field.
 * The full name is the stored name of a field as read; once the group or classifier is changed (as for an SBH
 * KPI) it is group.[classifier.]name, e.g. DSBHV.call_attempts or DSBHV.CELL.call_attempts.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

public class ExpressionData {

	private long id;
	private String entity;
	private String name;
	private String storedGroup;
	private String group;
	private String classifier;
	private String vendor;
	private int techPack;
	private String table;
	private String uuid;
	private String logicalColumnName;
	private String source;
	private String aggregation;
	private String dataType;

	/**
	 * @param name the stored (full) name
	 * @param group the stored group
	 */
	public ExpressionData(long id, String entity, String name, String group, String source, String aggregation,
			String dataType, String vendor) {
		this.id = id;
		this.entity = entity;
		this.name = name;
		this.storedGroup = group;
		this.group = group;
		this.source = source;
		this.aggregation = aggregation;
		this.dataType = dataType;
		this.vendor = vendor;
	}

	public String getFullName() {
		if (group.equals(storedGroup) && classifier == null) {
			return name;
		}
		return group + "." + (classifier == null ? "" : classifier + ".") + name;
	}

	/** Makes the source read the column field of the same full name: {&full name}. */
	public void generateCalcSource() {
		source = "{&" + getFullName() + "}";
	}

	public long getId() {
		return id;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getClassifier() {
		return classifier;
	}

	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	/** The vendor id as text, "" or "0" for none. */
	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public int getTechPack() {
		return techPack;
	}

	public void setTechPack(int techPack) {
		this.techPack = techPack;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getLogicalColumnName() {
		return logicalColumnName;
	}

	public void setLogicalColumnNamne(String logicalColumnName) {
		this.logicalColumnName = logicalColumnName;
	}

	public String getSource() {
		return source;
	}

	public String getAggregation() {
		return aggregation;
	}

	public String getDataType() {
		return dataType;
	}
}
