package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

/**
 * Creates the busy hour tables of a new table variant of an entity.
 */
public interface SBHEntityTableCreator {

	/**
	 * The variant goes after the interval letter of each table name, as in SBHEntityTable.
	 */
	void createTable(WmEntity entity, String variant);
}
