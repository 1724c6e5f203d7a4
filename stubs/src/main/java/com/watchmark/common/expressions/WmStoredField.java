/*
 * Stand-in for the platform data dictionary's stored field: a column of a dictionary table
 * (wmd_dict_field). FieldHelper also builds one as a probe (name, entity and UUID) for a bulk lookup.
 */
package com.watchmark.common.expressions;

public class WmStoredField extends WmField {

	private final WmEntity entity;
	private final WmTable table;
	private final String tableColumn;
	private final String uuid;

	public WmStoredField(String fieldName, WmEntity entity, WmTable table, String tableColumn, String uuid) {
		super(fieldName);
		this.entity = entity;
		this.table = table;
		this.tableColumn = tableColumn;
		this.uuid = uuid;
	}

	public WmEntity entity() {
		return entity;
	}

	public WmTable getTable() {
		return table;
	}

	/** The column in {@link #getTable()}. */
	public String tableColumn() {
		return tableColumn;
	}

	public String getUuid() {
		return uuid;
	}
}
