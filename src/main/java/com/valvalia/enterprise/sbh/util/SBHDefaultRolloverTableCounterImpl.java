/*
 * Keeps one rollover counter per entity table root in sbh_entity_table_counter and reports how
 * many columns a table has. All queries run on the single connection given at construction, with
 * SQL built by string concatenation and values escaped through quote.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.sql.WmSqlSimpleQuery;
import com.watchmark.common.util.sql.WmSqlUpdate;

import java.sql.Connection;

public class SBHDefaultRolloverTableCounterImpl implements SBHRolloverTableCounter {
	
	private Connection connection = null;
	
	public SBHDefaultRolloverTableCounterImpl(Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * Escapes single quotes so the value can be embedded in a SQL string literal.
	 */
	private static String quote(String value) {
		// A null value stays null; otherwise each quote is doubled, so a'b becomes a''b inside the
		// literal.
		return value == null ? null : value.replace("'", "''");
	}
	
	public int count(String tableRoot) {
		String query =
			"\nSELECT table_count FROM sbh_entity_table_counter \n" +
			"WHERE entity_table_root = '" + quote(tableRoot) + "'";
		// -1 is passed as the fallback for executeForInt; the table resolver treats -1 as "no
		// counter row yet" and calls initialize.
		return new WmSqlSimpleQuery( query ).executeForInt(connection,-1);
	}

	public void update(String tableRoot, int newValue) {
		String update = 
			"UPDATE sbh_entity_table_counter \n" +
			" SET table_count = " + newValue + "\n" +
			" WHERE entity_table_root = '" + quote(tableRoot) + "'";
		new WmSqlUpdate( update ).execute(connection);
	}
	public void initialize(String tableRoot, int initialValue) {
		new WmSqlUpdate(
			"INSERT INTO sbh_entity_table_counter" +
			" (entity_table_root, table_count)" +
			" VALUES ('" + quote(tableRoot) + "', " + initialValue + ")" ).execute(connection);
	}

	public int getColumnCount(String tableName) {
		// The name is upper-cased and compared with upper(table_name), so the lookup ignores case;
		// a table with no columns yields 0.
		return new WmSqlSimpleQuery(
			"SELECT count(*) FROM all_tab_columns WHERE upper( table_name ) = '" +
			quote(tableName.toUpperCase()) + "'" ).executeForInt(connection,0);
	}
}
