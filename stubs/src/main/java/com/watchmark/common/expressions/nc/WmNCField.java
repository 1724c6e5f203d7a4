/*
 * Stand-in for the platform data dictionary's NC field: the column of an entity's NC table that holds the
 * parent entity's key, one step of an EntityConnection path.
 */
package com.watchmark.common.expressions.nc;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmTable;

public class WmNCField extends WmField {

	private final WmEntity entity;
	private final WmTable table;

	/**
	 * The field name is the column qualified by its NC table (e.g. NC_CELL.bsc_fdn), because callers put it
	 * into joins that list several NC tables holding that column.
	 */
	public WmNCField(WmEntity entity, WmTable table, String column) {
		super(table.tableName() + "." + column);
		this.entity = entity;
		this.table = table;
	}

	public WmEntity entity() {
		return entity;
	}

	public WmTable getTable() {
		return table;
	}

	public String tableName() {
		return table.tableName();
	}
}
