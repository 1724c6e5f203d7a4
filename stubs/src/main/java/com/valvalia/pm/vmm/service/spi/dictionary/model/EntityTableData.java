/*
 * Stand-in for the platform KPI (VMM) dictionary service's description of an entity's table.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

public class EntityTableData {

	private String name;
	private String primaryKey;
	private String entity;
	private int techPack;

	/** The entity's NC table, e.g. NC_CELL. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public int getTechPack() {
		return techPack;
	}

	public void setTechPack(int techPack) {
		this.techPack = techPack;
	}
}
