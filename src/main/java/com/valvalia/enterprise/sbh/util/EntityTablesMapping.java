package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily busy hour tables that hold the fields of one entity, each listed once.
 */
public class EntityTablesMapping {

	private final WmEntity entity;
	private final List tables = new ArrayList();

	public EntityTablesMapping(WmEntity entity) {
		this.entity = entity;
	}

	public WmEntity getEntity() {
		return entity;
	}

	/**
	 * Adds the tables (names) not listed yet.
	 */
	public void addTables(List newTables) {
		// Keeps first-seen order. A name already listed, or repeated within newTables, is added
		// once.
		for (int i = 0; i < newTables.size(); i++) {
			if (!tables.contains(newTables.get(i))) {
				tables.add(newTables.get(i));
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so additions made through it skip the duplicate check.
	 */
	public List getTables() {
		return tables;
	}
}
