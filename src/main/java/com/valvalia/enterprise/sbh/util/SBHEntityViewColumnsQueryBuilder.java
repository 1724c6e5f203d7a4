package com.valvalia.enterprise.sbh.util;

/**
 * Builds the query for the columns of an entity busy hour table that its views show: the column,
 * the field it holds and the field's entity, from the UUID cache, for the columns the table has.
 */
public class SBHEntityViewColumnsQueryBuilder {

	private String tableName = null;

	/**
	 * tableName must not be null, because getSql upper-cases it.
	 */
	public SBHEntityViewColumnsQueryBuilder(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return SQL selecting column name, field name and entity name, ordered by column
	 */
	public String getSql() {
		// the caller runs the text as it is, so the table name is a quoted literal
		String table = tableName.toUpperCase().replace("'", "''");
		// Both sides are upper-cased, so case is ignored. DISTINCT merges rows that differ only by
		// focal entity, which is not selected.
		return "SELECT DISTINCT u.column_name, u.field_name, u.entity FROM sbh_uuid_cache u"
				+ " WHERE UPPER(u.table_name) = '" + table + "'"
				+ " AND EXISTS (SELECT 1 FROM all_tab_columns c WHERE UPPER(c.table_name) = '" + table + "'"
				+ " AND UPPER(c.column_name) = UPPER(u.column_name))"
				+ " ORDER BY u.column_name";
	}
}
