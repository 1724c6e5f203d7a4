/*
 * Stand-in for the platform data dictionary's entity (a network component type): id, name, NC table, key
 * (FDN) column and parent, as read from wmn_entity by WmProspectDictionary.
 */
package com.watchmark.common.expressions;

public class WmEntity {

	private final int entityId;
	private final String entityName;
	private final String entTable;
	private final String fdnAttr;
	private final WmEntity parent;

	public WmEntity(int entityId, String entityName, String entTable, String fdnAttr, WmEntity parent) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.entTable = entTable;
		this.fdnAttr = fdnAttr;
		this.parent = parent;
	}

	public int entityId() {
		return entityId;
	}

	/** The name as the dictionary spells it. */
	public String entityName() {
		return entityName;
	}

	/** The NC table, e.g. NC_CELL (a three-character prefix that callers strip). */
	public String getEntTable() {
		return entTable;
	}

	/** The key (FDN) column of the NC, traffic and busy hour tables. */
	public String getFdnAttr() {
		return fdnAttr;
	}

	/** The parent in the containment hierarchy, null at the root. */
	public WmEntity parent() {
		return parent;
	}

	public boolean equals(Object o) {
		return o instanceof WmEntity && ((WmEntity) o).entityId == entityId;
	}

	public int hashCode() {
		return entityId;
	}

	public String toString() {
		return entityName;
	}
}
