package com.valvalia.util.uuid.impl;

import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Maintains the stored busy hour schema (Oracle DDL): its tables, sequence, temporary table, the
 * UUID cache and the view sbh_entity_col_mappings over it. Each method commits its own work.
 */
public class UpdateService {

	private static final Logger logger = LogHelper.getLogger(UpdateService.class);

	/** the columns of the three busy hour tables, in the order the column-less INSERT ... SELECTs rely on */
	private static final String BUSY_HOUR_COLUMNS = " (sbh_id NUMBER NOT NULL, entity_id NUMBER NOT NULL, field_id NUMBER NOT NULL,"
			+ " bh_nc_id NUMBER NOT NULL, bh_key VARCHAR2(255) NOT NULL, bh_rank NUMBER NOT NULL, bh_busy_hour DATE NOT NULL,"
			+ " bh_value NUMBER)";

	private static final String[] TABLES = {
		"CREATE TABLE sbh_definition (sbh_id NUMBER NOT NULL, sbh_name VARCHAR2(255) NOT NULL, user_id NUMBER,"
				+ " definition XMLTYPE NOT NULL, last_updated DATE, deleted CHAR(1) DEFAULT 'N' NOT NULL,"
				+ " sbh_identifier VARCHAR2(255), last_rundef XMLTYPE)",
		"CREATE SEQUENCE sbh_id_seq START WITH 1 INCREMENT BY 1",
		"CREATE TABLE sbh_history (sbh_id NUMBER NOT NULL, sbh_run_type NUMBER NOT NULL, first_avail DATE, last_avail DATE,"
				+ " last_success_run DATE, last_run_start DATE, last_run_secs NUMBER, result NUMBER, result_txt VARCHAR2(4000))",
		"CREATE TABLE sbh_busy_hour_daily" + BUSY_HOUR_COLUMNS,
		"CREATE TABLE sbh_busy_hour_weekly" + BUSY_HOUR_COLUMNS,
		"CREATE TABLE sbh_busy_hour_monthly" + BUSY_HOUR_COLUMNS,
		"CREATE GLOBAL TEMPORARY TABLE sbh_bh_to_compute_tmp (bh_nc_id NUMBER, bh_key VARCHAR2(255), bh_busy_hour DATE)"
				+ " ON COMMIT PRESERVE ROWS",
		"CREATE TABLE sbh_field_mapping (sbh_id NUMBER NOT NULL, field_id NUMBER NOT NULL)",
		"CREATE TABLE sbh_entity_mapping (sbh_id NUMBER NOT NULL, entity_id NUMBER NOT NULL)",
		"CREATE TABLE sbh_entity_table_counter (entity_table_root VARCHAR2(30) NOT NULL, table_count NUMBER NOT NULL)",
		"CREATE TABLE sbh_uuid_cache (focal_entity VARCHAR2(64), entity VARCHAR2(64), field_name VARCHAR2(256),"
				+ " table_name VARCHAR2(30), column_name VARCHAR2(64))" };

	/** the UUID cache's mappings by the entity id of their focal entity (wmn_entity is the dictionary's) */
	private static final String VIEW = "CREATE OR REPLACE VIEW sbh_entity_col_mappings (entity_id, table_name, column_name) AS"
			+ " SELECT e.entity_id, c.table_name, c.column_name FROM sbh_uuid_cache c, wmn_entity e"
			+ " WHERE UPPER(e.entity_name) = UPPER(c.focal_entity)";

	private static final String[] DROPS = { "DROP VIEW sbh_entity_col_mappings", "DROP TABLE sbh_definition",
		"DROP SEQUENCE sbh_id_seq", "DROP TABLE sbh_history", "DROP TABLE sbh_busy_hour_daily", "DROP TABLE sbh_busy_hour_weekly",
		"DROP TABLE sbh_busy_hour_monthly", "DROP TABLE sbh_bh_to_compute_tmp", "DROP TABLE sbh_field_mapping",
		"DROP TABLE sbh_entity_mapping", "DROP TABLE sbh_entity_table_counter", "DROP TABLE sbh_uuid_cache" };

	private static final String[] CONSTRAINTS = {
		"ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_pk PRIMARY KEY (sbh_id)",
		"ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_name_uk UNIQUE (sbh_name)",
		"ALTER TABLE sbh_history ADD CONSTRAINT sbh_history_pk PRIMARY KEY (sbh_id, sbh_run_type)",
		"ALTER TABLE sbh_field_mapping ADD CONSTRAINT sbh_field_mapping_pk PRIMARY KEY (sbh_id, field_id)",
		"ALTER TABLE sbh_entity_mapping ADD CONSTRAINT sbh_entity_mapping_pk PRIMARY KEY (sbh_id, entity_id)",
		"ALTER TABLE sbh_entity_table_counter ADD CONSTRAINT sbh_entity_table_counter_pk PRIMARY KEY (entity_table_root)",
		"ALTER TABLE sbh_uuid_cache ADD CONSTRAINT sbh_uuid_cache_uk UNIQUE (focal_entity, entity, field_name)" };

	private Connection conn = null;

	public UpdateService(Connection conn) {
		this.conn = conn;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	/**
	 * Creates the tables, the sequence and the temporary table, then the view sbh_entity_col_mappings;
	 * the view is left out (with a warning) while the dictionary table wmn_entity is missing.
	 */
	public void createSBHSchema() throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			for (int i = 0; i < TABLES.length; i++) {
				stmt.execute(TABLES[i]);
			}
			try {
				stmt.execute(VIEW);
			} catch (SQLException e) {
				if (e.getErrorCode() != 942) {
					throw e;
				}
				logger.warn("The view sbh_entity_col_mappings is not created: " + e.getMessage());
			}
			commit();
		} finally {
			WmSqlUtil.close(stmt);
		}
		logger.info("Created the stored busy hour schema");
	}

	/**
	 * Drops the view, tables and sequence of the schema; a drop that fails, as for a missing object,
	 * is logged and skipped.
	 */
	public void dropSBHSchema() throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			for (int i = 0; i < DROPS.length; i++) {
				try {
					stmt.execute(DROPS[i]);
				} catch (SQLException e) {
					logger.info("Skipped " + DROPS[i] + ": " + e.getMessage());
				}
			}
			commit();
		} finally {
			WmSqlUtil.close(stmt);
		}
		logger.info("Dropped the stored busy hour schema");
	}

	/**
	 * Adds the primary keys and unique keys of the schema's tables.
	 */
	public void applySBHConstraints() throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			for (int i = 0; i < CONSTRAINTS.length; i++) {
				stmt.execute(CONSTRAINTS[i]);
			}
			commit();
		} finally {
			WmSqlUtil.close(stmt);
		}
		logger.info("Applied the stored busy hour constraints");
	}

	private void commit() throws SQLException {
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}
}
