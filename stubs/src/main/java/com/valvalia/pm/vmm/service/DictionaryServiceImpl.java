/*
 * Stand-in for the platform KPI (VMM) dictionary service. It adds KPI fields to, and removes them from, the
 * dictionary tables that WmProspectDictionary reads: an expression field (wmd_dict_name, wmd_field_def) whose
 * source reads a column field (wmd_dict_field) of the same full name in the KPI's table, and it registers
 * busy hour tables in wmd_dict_table (table type B). New ids come from the sequences wmd_field_id_seq and
 * wmd_table_id_seq. It does not commit; the connection's owner does.
 */
package com.valvalia.pm.vmm.service;

import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DictionaryServiceImpl {

	private static final String EXPRESSION_SQL = "SELECT n.field_id, e.entity_name, n.name, g.field_group_short, d.source,"
			+ " d.aggregation, d.data_type, d.vendor_id"
			+ " FROM wmd_dict_name n"
			+ " JOIN wmn_entity e ON e.entity_id = n.entity_id"
			+ " JOIN wmd_field_def d ON d.field_id = n.field_id"
			+ " JOIN wmd_field_group g ON g.field_group_id = d.field_group_id"
			+ " LEFT OUTER JOIN vmm_tp_field_mapping m ON m.field_id = n.field_id"
			+ " WHERE UPPER(e.entity_name) = UPPER(?) AND ";

	private Connection connection;

	/**
	 * @param tableManager may be null; this service registers its tables itself
	 * @param useUUIDsForColumnNames has no effect: a column field is always named by the KPI's UUID when it
	 *            has one
	 */
	public DictionaryServiceImpl(TableManager tableManager, DefaultJdbcTemplateImpl jdbcTemplate,
			boolean useUUIDsForColumnNames) {
		this.connection = jdbcTemplate.getConnection();
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/** Column fields are always named as their expression field here. */
	public void setUseFieldIdsForColumns(boolean useFieldIds) {
	}

	/** @return the entity's expression field with that UUID, or null */
	public ExpressionData retrieveExpressionField(String entityName, String fieldName, String uuid) throws VMMException {
		return queryExpression(entityName, "m.uuid = ?", uuid);
	}

	/** @return the entity's expression field of that full name (ignoring case), or null */
	public ExpressionData retrieveExpressionField(String entityName, String fullName) throws VMMException {
		return queryExpression(entityName, "UPPER(n.name) = UPPER(?)", fullName);
	}

	/**
	 * Adds the expression field: its full name on its entity, its group, source, aggregation, data type and
	 * vendor.
	 *
	 * @param visible an option of the platform service that has no effect here
	 * @return the new field id
	 */
	public long addExpressionField(ExpressionData expression, boolean visible) throws VMMException {
		try {
			int entityId = queryInt("SELECT entity_id FROM wmn_entity WHERE UPPER(entity_name) = UPPER(?)",
					expression.getEntity(), "entity " + expression.getEntity());
			int groupId = queryInt("SELECT field_group_id FROM wmd_field_group WHERE field_group_short = ?",
					expression.getGroup(), "field group " + expression.getGroup());
			long fieldId = nextId("wmd_field_id_seq");
			update("INSERT INTO wmd_dict_name (entity_id, field_id, name) VALUES (?, ?, ?)", entityId, fieldId,
					expression.getFullName());
			String vendor = expression.getVendor();
			update("INSERT INTO wmd_field_def (field_id, field_group_id, source, aggregation, data_type, vendor_id)"
					+ " VALUES (?, ?, ?, ?, ?, ?)", fieldId, groupId, expression.getSource(), expression.getAggregation(),
					expression.getDataType(), vendor == null || vendor.length() == 0 ? 0 : Integer.parseInt(vendor));
			return fieldId;
		} catch (SQLException e) {
			throw new VMMException("Cannot add the field " + expression.getFullName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the column field of an expression: its full name, in the expression's table (registered if new),
	 * column the UUID or else the logical column name.
	 *
	 * @return the new field id
	 */
	public long addColumnField(ExpressionData expression) throws VMMException {
		try {
			int entityId = queryInt("SELECT entity_id FROM wmn_entity WHERE UPPER(entity_name) = UPPER(?)",
					expression.getEntity(), "entity " + expression.getEntity());
			long tableId = registerTable(expression.getTable(), entityId);
			String column = expression.getUUID() != null && expression.getUUID().trim().length() > 0
					? expression.getUUID() : expression.getLogicalColumnName();
			long fieldId = nextId("wmd_field_id_seq");
			update("INSERT INTO wmd_dict_field (field_id, table_id, field_name, column_name) VALUES (?, ?, ?, ?)", fieldId,
					tableId, expression.getFullName(), column);
			return fieldId;
		} catch (SQLException e) {
			throw new VMMException("Cannot add the column of " + expression.getFullName() + ": " + e.getMessage(), e);
		}
	}

	/** @return the expression field with that id */
	public KPIDefinition retrieveExpressionFieldById(long fieldId) throws VMMException {
		List<KPIDefinition> found = queryDefinitions("SELECT n.field_id, e.entity_name, n.name FROM wmd_dict_name n"
				+ " JOIN wmn_entity e ON e.entity_id = n.entity_id WHERE n.field_id = ?", String.valueOf(fieldId));
		if (found.isEmpty()) {
			throw new VMMException("No field with id " + fieldId);
		}
		return found.get(0);
	}

	/** @return the column field of that full name on a table of the entity, or null */
	public KPIDefinition retrieveColumnField(String entityName, String unparsedFullName) throws VMMException {
		List<KPIDefinition> found = queryDefinitions("SELECT f.field_id, e.entity_name, f.field_name FROM wmd_dict_field f"
				+ " JOIN wmd_dict_table t ON t.table_id = f.table_id JOIN wmn_entity e ON e.entity_id = t.entity_id"
				+ " WHERE UPPER(e.entity_name) = UPPER(?) AND f.field_name = ? ORDER BY f.field_id", entityName,
				unparsedFullName);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Removes the field (expression or column) and everything that refers to it. */
	public void deleteFieldDefinition(long fieldId) throws VMMException {
		try {
			update("DELETE FROM wmd_dict_name WHERE field_id = ?", fieldId);
			update("DELETE FROM wmd_field_def WHERE field_id = ?", fieldId);
			update("DELETE FROM vmm_tp_field_mapping WHERE field_id = ?", fieldId);
			update("DELETE FROM wmd_dict_field WHERE field_id = ?", fieldId);
			update("DELETE FROM wmd_dict_field_depend WHERE parent_field_id = ? OR child_field_id = ?", fieldId, fieldId);
			update("DELETE FROM wmd_trend_function WHERE field_id = ?", fieldId);
		} catch (SQLException e) {
			throw new VMMException("Cannot delete the field " + fieldId + ": " + e.getMessage(), e);
		}
	}

	/** Reads every expression field's source, so that one that cannot be read fails here. */
	public void compileExpressions() throws VMMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			WmProspectDictionary dictionary = new WmProspectDictionary(connection);
			ps = connection.prepareStatement("SELECT e.entity_name, n.name FROM wmd_dict_name n"
					+ " JOIN wmn_entity e ON e.entity_id = n.entity_id ORDER BY n.field_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				dictionary.getKPIField(dictionary.findEntity(rs.getString(1)), rs.getString(2));
			}
		} catch (Exception e) {
			throw new VMMException("Cannot compile the expressions: " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	/**
	 * Registers the daily, weekly and monthly busy hour tables of a variant of the entity:
	 * ROOT_DBH&lt;variant&gt;, ROOT_WBH&lt;variant&gt;, ROOT_MBH&lt;variant&gt;, ROOT being the NC table without
	 * its three-character prefix.
	 */
	public void addEntityBusyHourDictionaryTables(EntityTableData table, String variant) throws VMMException {
		String root = table.getName().substring(3).toUpperCase();
		String[] suffixes = { "_DBH", "_WBH", "_MBH" };
		try {
			int entityId = queryInt("SELECT entity_id FROM wmn_entity WHERE UPPER(entity_name) = UPPER(?)",
					table.getEntity(), "entity " + table.getEntity());
			for (int i = 0; i < suffixes.length; i++) {
				registerTable(root + suffixes[i] + (variant == null ? "" : variant), entityId);
			}
		} catch (SQLException e) {
			throw new VMMException("Cannot register the busy hour tables of " + table.getEntity() + ": " + e.getMessage(), e);
		}
	}

	/** @return the id of the table (name ignoring case), registered as a busy hour table if new */
	private long registerTable(String tableName, int entityId) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT table_id FROM wmd_dict_table WHERE UPPER(table_name) = UPPER(?)");
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		long tableId = nextId("wmd_table_id_seq");
		update("INSERT INTO wmd_dict_table (table_id, table_name, entity_id, table_type) VALUES (?, ?, ?, 'B')", tableId,
				tableName.toUpperCase(), entityId);
		return tableId;
	}

	private ExpressionData queryExpression(String entityName, String condition, String value) throws VMMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(EXPRESSION_SQL + condition + " ORDER BY n.field_id");
			ps.setString(1, entityName);
			ps.setString(2, value);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new ExpressionData(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
					rs.getString(6), rs.getString(7), String.valueOf(rs.getInt(8)));
		} catch (SQLException e) {
			throw new VMMException("Cannot read the field " + value + " of " + entityName + ": " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private List<KPIDefinition> queryDefinitions(String sql, String... params) throws VMMException {
		List<KPIDefinition> definitions = new ArrayList<KPIDefinition>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				definitions.add(new KPIDefinition(rs.getLong(1), rs.getString(2), rs.getString(3)));
			}
		} catch (SQLException e) {
			throw new VMMException("Cannot read the field definitions: " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return definitions;
	}

	private int queryInt(String sql, String param, String what) throws SQLException, VMMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, param);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new VMMException("Unknown " + what);
			}
			return rs.getInt(1);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private long nextId(String sequence) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT " + sequence + ".NEXTVAL FROM dual");
			rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private void update(String sql, Object... params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			WmSqlUtil.close(ps);
		}
	}
}
