package com.valvalia.enterprise.sbh.util;

/**
 * One secondary key of a traffic table. Keys are equal when their order, field name and entity
 * are, whatever the table, so that the keys of different tables can be compared.
 */
public class SecondaryKey {

	private final String tableName;
	private final int secondaryFieldOrder;
	private final String fieldName;
	private final int entityId;

	public SecondaryKey(String tableName, int secondaryFieldOrder, String fieldName, int entityId) {
		this.tableName = tableName;
		this.secondaryFieldOrder = secondaryFieldOrder;
		this.fieldName = fieldName;
		this.entityId = entityId;
	}

	public boolean equals(Object o) {
		if (!(o instanceof SecondaryKey)) {
			return false;
		}
		SecondaryKey other = (SecondaryKey) o;
		// tableName is left out so that keys of different tables can compare equal. hashCode
		// leaves it out too, to stay consistent.
		return secondaryFieldOrder == other.secondaryFieldOrder && entityId == other.entityId
				&& (fieldName == null ? other.fieldName == null : fieldName.equals(other.fieldName));
	}

	public int hashCode() {
		// Uses exactly the three fields that equals compares.
		return (secondaryFieldOrder * 31 + entityId) * 31 + (fieldName == null ? 0 : fieldName.hashCode());
	}

	public String toString() {
		return tableName + "." + fieldName + "(" + secondaryFieldOrder + ", entity " + entityId + ")";
	}
}
