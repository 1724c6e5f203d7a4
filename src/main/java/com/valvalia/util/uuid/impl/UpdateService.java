package com.valvalia.util.uuid.impl;

import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.enterprise.sbh.model.SBHXMLModelHandler;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourFieldType;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.xdb.XMLType;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Maintains the stored busy hour schema (Oracle DDL): its tables, sequence, temporary table, the
 * UUID cache and the view sbh_entity_col_mappings over it; and brings the fields' columns and the
 * definitions' tpFieldIds in line with the dictionary. Each method commits its own work.
 */
public class UpdateService {

	private static final Logger logger = LogHelper.getLogger(UpdateService.class);

	/** the columns of the three busy hour tables, in the order the column-less INSERT ... SELECTs rely on */
	private static final String BUSY_HOUR_COLUMNS = " (sbh_id NUMBER NOT NULL, entity_id NUMBER NOT NULL, field_id NUMBER NOT NULL,"
			+ " bh_nc_id NUMBER NOT NULL, bh_key VARCHAR2(255) NOT NULL, bh_rank NUMBER NOT NULL, bh_busy_hour DATE NOT NULL,"
			+ " bh_value NUMBER)";

	/**
	 * Run in this order. The view created after these tables reads sbh_uuid_cache, so that table
	 * must exist first.
	 */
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

	/**
	 * The view is dropped first. Each failed drop is skipped, so a partly created schema can still
	 * be removed.
	 */
	private static final String[] DROPS = { "DROP VIEW sbh_entity_col_mappings", "DROP TABLE sbh_definition",
		"DROP SEQUENCE sbh_id_seq", "DROP TABLE sbh_history", "DROP TABLE sbh_busy_hour_daily", "DROP TABLE sbh_busy_hour_weekly",
		"DROP TABLE sbh_busy_hour_monthly", "DROP TABLE sbh_bh_to_compute_tmp", "DROP TABLE sbh_field_mapping",
		"DROP TABLE sbh_entity_mapping", "DROP TABLE sbh_entity_table_counter", "DROP TABLE sbh_uuid_cache" };

	/**
	 * Applied on its own after createSBHSchema. A second run fails because the constraints already
	 * exist.
	 */
	private static final String[] CONSTRAINTS = {
		"ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_pk PRIMARY KEY (sbh_id)",
		"ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_name_uk UNIQUE (sbh_name)",
		"ALTER TABLE sbh_history ADD CONSTRAINT sbh_history_pk PRIMARY KEY (sbh_id, sbh_run_type)",
		"ALTER TABLE sbh_field_mapping ADD CONSTRAINT sbh_field_mapping_pk PRIMARY KEY (sbh_id, field_id)",
		"ALTER TABLE sbh_entity_mapping ADD CONSTRAINT sbh_entity_mapping_pk PRIMARY KEY (sbh_id, entity_id)",
		"ALTER TABLE sbh_entity_table_counter ADD CONSTRAINT sbh_entity_table_counter_pk PRIMARY KEY (entity_table_root)",
		"ALTER TABLE sbh_uuid_cache ADD CONSTRAINT sbh_uuid_cache_uk UNIQUE (focal_entity, entity, field_name)" };

	/** the cached fields that have a UUID (pegs and pcalcs): focal entity, entity, field, table, column, dictionary UUID */
	private static final String TECHPACK_SQL = "SELECT c.focal_entity, c.entity, c.field_name, c.table_name, c.column_name, m.uuid"
			+ " FROM sbh_uuid_cache c, wmn_entity e, wmd_dict_name n, vmm_tp_field_mapping m"
			+ " WHERE UPPER(e.entity_name) = UPPER(c.entity) AND n.entity_id = e.entity_id AND UPPER(n.name) = UPPER(c.field_name)"
			+ " AND m.field_id = n.field_id";

	/** the cached fields of a group (UDC): focal entity, entity, field, table, column, entity table of the focal entity */
	private static final String UDC_SQL = "SELECT c.focal_entity, c.entity, c.field_name, c.table_name, c.column_name, f.ent_table"
			+ " FROM sbh_uuid_cache c, wmn_entity e, wmn_entity f, wmd_dict_name n, wmd_field_def d, wmd_field_group g"
			+ " WHERE UPPER(e.entity_name) = UPPER(c.entity) AND UPPER(f.entity_name) = UPPER(c.focal_entity)"
			+ " AND n.entity_id = e.entity_id AND UPPER(n.name) = UPPER(c.field_name) AND d.field_id = n.field_id"
			+ " AND g.field_group_id = d.field_group_id AND g.field_group_short = ?";

	private static final String COLUMN_EXISTS_SQL = "SELECT COUNT(*) FROM all_tab_columns WHERE UPPER(table_name) = ? AND UPPER(column_name) = ?";

	/**
	 * Matches the cache row exactly as it was read, so the case of the key parts must be kept.
	 */
	private static final String UPDATE_CACHE_SQL = "UPDATE sbh_uuid_cache SET column_name = ? WHERE focal_entity = ? AND entity = ? AND field_name = ?";

	/** the dictionary's column fields of a busy hour table (the provisioned SBH KPIs) that name a column */
	private static final String UPDATE_COLUMN_FIELDS_SQL = "UPDATE wmd_dict_field SET column_name = ? WHERE UPPER(column_name) = ?"
			+ " AND table_id IN (SELECT table_id FROM wmd_dict_table WHERE UPPER(table_name) = ?)";

	private static final String DEFINITIONS_SQL = "SELECT sbh_id, definition, sbh_identifier FROM sbh_definition";

	private static final String UUID_SQL = "SELECT m.uuid FROM wmn_entity e, wmd_dict_name n, vmm_tp_field_mapping m"
			+ " WHERE UPPER(e.entity_name) = UPPER(?) AND n.entity_id = e.entity_id AND UPPER(n.name) = UPPER(?) AND m.field_id = n.field_id";

	private static final String UPDATE_DEFINITION_SQL = "UPDATE sbh_definition SET definition = XMLTYPE(?), sbh_identifier = ? WHERE sbh_id = ?";

	private Connection conn = null;

	public UpdateService(Connection conn) {
		this.conn = conn;
	}

	/**
	 * With auto-commit on, commit() below does nothing, and each statement commits by itself.
	 */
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
				// 942 is Oracle's "table or view does not exist"; any other error is thrown.
				// Tables created before the view stay, because DDL commits itself.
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
					// A missing object is not an error here; the failure is logged at info and the
					// rest still run.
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

	/**
	 * Gives each peg and pcalc of the UUID cache whose column is no longer its dictionary UUID
	 * (vmm_tp_field_mapping) the UUID as column: in its busy hour tables and in the cache.
	 * 
	 * @return the number of fields (entity and field name) renamed
	 */
	public int updateTechpackUUIDs() throws SQLException {
		List<String[]> stale = new ArrayList<String[]>();
		// Stale rows are collected first, and renameColumns then updates sbh_uuid_cache after this
		// query over it is closed.
		PreparedStatement ps = conn.prepareStatement(TECHPACK_SQL);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			while (rs.next()) {
				// Column 6 is the dictionary UUID, the name the column should have.
				addIfStale(stale, rs, rs.getString(6));
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return renameColumns(stale);
	}

	/**
	 * Gives each UDC of the UUID cache whose column is no longer the name the mangler gives it (as
	 * FieldHelper asks it: the context of the focal entity's daily busy hour table, kept in
	 * vmm_name_mangling) that name as column: in its busy hour tables and in the cache. A UDC has no
	 * UUID; only its mangled name can change.
	 * 
	 * @return the number of fields (entity and field name) renamed
	 */
	public int updateUDCUUIDs() throws SQLException {
		FieldNameMangler mangler = new FieldNameMangler(new DefaultSQLPersister(conn), true, false, false);
		List<String[]> stale = new ArrayList<String[]>();
		PreparedStatement ps = conn.prepareStatement(UDC_SQL);
		ResultSet rs = null;
		try {
			// Only fields of the UDC group are read.
			ps.setString(1, "UDC");
			rs = ps.executeQuery();
			while (rs.next()) {
				KPIColumnDesc desc = new KPIColumnDesc();
				desc.setFullName(rs.getString(3));
				desc.setEntityName(rs.getString(2));
				// The mangling context is the focal entity table without its prefix plus _DBH,
				// e.g. NC_CELL gives CELL_DBH.
				addIfStale(stale, rs, mangler.getColumnAlias(desc, rs.getString(6).substring(3) + "_DBH"));
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return renameColumns(stale);
	}

	/**
	 * Sets each tpFieldId of the stored definitions' determiners and values (deleted definitions
	 * too) that is not the dictionary's UUID of that field to the UUID, and stores the definition; a
	 * soft-deleted definition's identifier, which hashes the determiner's tpFieldId, is made anew.
	 * Fields without a tpFieldId or without a UUID are left as they are.
	 * 
	 * @return the number of determiners and values changed
	 */
	public int updateSBHUUIDs() throws SQLException, MarshalException, ValidationException, IOException {
		SBHXMLModelHandler handler = new SBHXMLModelHandler(BusyHourDefinitionList.class);
		int count = 0;
		Statement stmt = conn.createStatement();
		PreparedStatement uuid = conn.prepareStatement(UUID_SQL);
		PreparedStatement update = conn.prepareStatement(UPDATE_DEFINITION_SQL);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(DEFINITIONS_SQL);
			while (rs.next()) {
				// Each row holds a whole definition list, and the list is written back whole if
				// any field changed.
				BusyHourDefinitionList list = (BusyHourDefinitionList) handler.stringToModel(((XMLType) rs.getObject(2)).getStringVal());
				int changed = 0;
				for (BusyHourDefinition def : list.getBusyHourDefinition()) {
					changed += updateTpFieldId(uuid, def.getBusyHourDeterminer());
					// A definition without values has only its determiner checked.
					for (int i = 0; def.getBusyHourValues() != null && i < def.getBusyHourValues().getBusyHourValueCount(); i++) {
						changed += updateTpFieldId(uuid, def.getBusyHourValues().getBusyHourValue(i));
					}
				}
				if (changed > 0) {
					update.setString(1, handler.modelToString(list));
					// A null identifier stays null. Otherwise it is rebuilt from the first
					// definition, because it hashes the determiner's tpFieldId.
					update.setString(2, rs.getString(3) == null ? null : new SBHModelManager().getSBHIdentifier(list.getBusyHourDefinition(0)));
					update.setLong(3, rs.getLong(1));
					update.executeUpdate();
					count += changed;
				}
			}
			// One commit for all definitions. If a row fails, the earlier updates are left
			// uncommitted when auto-commit is off.
			commit();
		} finally {
			WmSqlUtil.close(rs, stmt, uuid, update);
		}
		logger.info("Updated " + count + " tpFieldId(s) of the stored definitions");
		return count;
	}

	/** Adds the cache row (focal entity, entity, field, table, column) and its column to be when they differ. */
	private static void addIfStale(List<String[]> stale, ResultSet rs, String column) throws SQLException {
		// Compared ignoring case, so a column that differs only in case is not renamed.
		if (!column.equalsIgnoreCase(rs.getString(5))) {
			stale.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), column });
		}
	}

	/**
	 * Renames each stale row's column in its daily busy hour table and in the weekly and monthly
	 * tables of that name, where the table has it, with the dictionary's column fields of that
	 * table, and records the new column in the cache.
	 */
	private int renameColumns(List<String[]> stale) throws SQLException {
		Set<String> fields = new HashSet<String>();
		Statement stmt = conn.createStatement();
		PreparedStatement exists = conn.prepareStatement(COLUMN_EXISTS_SQL);
		PreparedStatement columnFields = conn.prepareStatement(UPDATE_COLUMN_FIELDS_SQL);
		PreparedStatement update = conn.prepareStatement(UPDATE_CACHE_SQL);
		try {
			for (String[] row : stale) {
				// The weekly and monthly names come from the daily one, e.g. CELL_DBH1 gives
				// CELL_WBH1 and CELL_MBH1.
				String[] tables = { row[3], SBHNamingUtils.convertToWBH(row[3]), SBHNamingUtils.convertToMBH(row[3]) };
				// A row with no column alters no table; only its cache entry is set.
				for (int i = 0; row[4] != null && i < tables.length; i++) {
					exists.setString(1, tables[i].toUpperCase());
					exists.setString(2, row[4].toUpperCase());
					ResultSet rs = exists.executeQuery();
					// COUNT(*) always returns one row, so next() is not checked.
					rs.next();
					if (rs.getInt(1) > 0) {
						// The names go into the DDL text because ALTER TABLE takes no bind
						// parameters.
						stmt.execute("ALTER TABLE " + tables[i] + " RENAME COLUMN " + row[4] + " TO " + row[5]);
						// Points the dictionary's column fields of this table at the new name.
						columnFields.setString(1, row[5]);
						columnFields.setString(2, row[4].toUpperCase());
						columnFields.setString(3, tables[i].toUpperCase());
						columnFields.executeUpdate();
					}
					WmSqlUtil.close(rs);
				}
				update.setString(1, row[5]);
				update.setString(2, row[0]);
				update.setString(3, row[1]);
				update.setString(4, row[2]);
				update.executeUpdate();
				// Counted by entity and field, upper-cased, so a field under several focal
				// entities counts once.
				fields.add((row[1] + "." + row[2]).toUpperCase());
				logger.info("Column " + row[4] + " of " + row[1] + "." + row[2] + " in " + row[3] + " is now " + row[5]);
			}
			// In Oracle each ALTER TABLE commits the work done before it; this commits the rest.
			commit();
		} finally {
			WmSqlUtil.close(stmt, exists, columnFields, update);
		}
		return fields.size();
	}

	/** Sets the field's tpFieldId to its dictionary UUID when it has one that differs; returns 1 if so. */
	private static int updateTpFieldId(PreparedStatement uuid, BusyHourFieldType field) throws SQLException {
		if (field.getTpFieldId() == null || field.getTpFieldId().length() == 0) {
			return 0;
		}
		uuid.setString(1, field.getEntity());
		uuid.setString(2, field.getFieldName());
		ResultSet rs = uuid.executeQuery();
		try {
			// With no dictionary UUID the field is left as it is. Only the first UUID row is used.
			if (!rs.next() || rs.getString(1).equals(field.getTpFieldId())) {
				return 0;
			}
			field.setTpFieldId(rs.getString(1));
			return 1;
		} finally {
			WmSqlUtil.close(rs);
		}
	}

	private void commit() throws SQLException {
		// JDBC throws on commit while auto-commit is on.
		if (!conn.getAutoCommit()) {
			conn.commit();
		}
	}
}
