/*
 * Stand-in for the platform name mangler's description of a KPI column: the field's full name and entity, the
 * source column, and the alias the FieldNameMangler gives it.
 */
package com.valvalia.util.mangler;

public class KPIColumnDesc {

	private String fullName;
	private String entityName;
	private String sourceName;
	private String alias;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
