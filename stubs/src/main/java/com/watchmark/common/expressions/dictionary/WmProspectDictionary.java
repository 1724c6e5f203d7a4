/*
 * Stand-in for the platform's data dictionary (Prospect dictionary), read from the dictionary tables on the
 * given connection: entities from wmn_entity (loaded once), fields on each lookup from wmd_dict_name,
 * wmd_field_def, wmd_field_group and vmm_tp_field_mapping, stored fields from wmd_dict_field and
 * wmd_dict_table, secondary keys from wmd_dict_table_secondary_keys.
 *
 * A field's source is parsed into an expression: numbers, stored fields written {&name} (a wmd_dict_field
 * field_name, preferably on a table of the field's own entity), the operators + - * / and parentheses.
 * Operands of one precedence form one node, so in {&a}/{&b}*100 all three are children of the root.
 */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmAggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.basic.WmExpNumberNode;
import com.watchmark.common.expressions.basic.WmExpOperatorNode;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WmProspectDictionary {

	private static final String FIELD_SQL = "SELECT n.field_id, n.name, g.field_group_short, d.source, d.aggregation,"
			+ " d.data_type, d.vendor_id, d.sbh_definition_name"
			+ " FROM wmd_dict_name n"
			+ " JOIN wmd_field_def d ON d.field_id = n.field_id"
			+ " JOIN wmd_field_group g ON g.field_group_id = d.field_group_id"
			+ " LEFT OUTER JOIN vmm_tp_field_mapping m ON m.field_id = n.field_id"
			+ " WHERE n.entity_id = ? AND ";

	private static final String STORED_FIELD_SQL = "SELECT f.field_name, f.column_name, t.table_name, t.table_type, t.entity_id"
			+ " FROM wmd_dict_field f JOIN wmd_dict_table t ON t.table_id = f.table_id"
			+ " WHERE UPPER(f.field_name) = UPPER(?)"
			+ " ORDER BY CASE WHEN t.entity_id = ? THEN 0 ELSE 1 END, t.table_id";

	private final Connection connection;

	/** Entities by upper-cased name. */
	private final Map<String, WmEntity> entities = new HashMap<String, WmEntity>();

	private final Map<Integer, WmEntity> entitiesById = new HashMap<Integer, WmEntity>();

	/** Per entity id, the column of its NC table that holds the parent's key. */
	private final Map<Integer, String> parentAttrs = new HashMap<Integer, String>();

	public WmProspectDictionary(Connection connection) throws WmDictionaryException {
		this.connection = connection;
		Map<Integer, Object[]> rows = new HashMap<Integer, Object[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(
					"SELECT entity_id, entity_name, parent_entity_id, ent_table, fdn_attr, parent_attr FROM wmn_entity");
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer parentId = rs.getInt(3);
				if (rs.wasNull()) {
					parentId = null;
				}
				rows.put(rs.getInt(1), new Object[] { rs.getString(2), parentId, rs.getString(4), rs.getString(5) });
				parentAttrs.put(rs.getInt(1), rs.getString(6));
			}
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sql.error", e.getMessage());
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		for (Integer id : rows.keySet()) {
			buildEntity(id, rows);
		}
	}

	private WmEntity buildEntity(Integer id, Map<Integer, Object[]> rows) {
		WmEntity entity = entitiesById.get(id);
		if (entity == null) {
			Object[] row = rows.get(id);
			WmEntity parent = row[1] == null ? null : buildEntity((Integer) row[1], rows);
			entity = new WmEntity(id, (String) row[0], (String) row[2], (String) row[3], parent);
			entitiesById.put(id, entity);
			entities.put(entity.entityName().toUpperCase(), entity);
		}
		return entity;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return the entity of that name, ignoring case
	 * @throws WmEntityNotFoundException if there is none
	 */
	public WmEntity findEntity(String name) throws WmDictionaryException {
		WmEntity entity = name == null ? null : entities.get(name.toUpperCase());
		if (entity == null) {
			throw new WmEntityNotFoundException(name);
		}
		return entity;
	}

	/** The label of the entity's key in exported data: the entity name. */
	public String getEntityIdentifier(String entityName) throws WmDictionaryException {
		return findEntity(entityName).entityName();
	}

	/** @return the entity's field of that name (ignoring case), or null */
	public WmCalcField getKPIField(WmEntity entity, String name) throws WmDictionaryException, SQLException {
		return queryField(entity, "UPPER(n.name) = UPPER(?)", name);
	}

	/** The same lookup as {@link #getKPIField(WmEntity, String)}. */
	public WmCalcField findKPIField(WmEntity entity, String name) throws WmDictionaryException, SQLException {
		return getKPIField(entity, name);
	}

	/**
	 * @return the entity's field with that UUID (its name may differ from the given one), or null
	 */
	public WmCalcField getKPIFieldGivenNameAndUUID(WmEntity entity, String name, String uuid)
			throws WmDictionaryException, SQLException {
		return queryField(entity, "m.uuid = ?", uuid);
	}

	/**
	 * Looks up each probe (entity, name, UUID) by UUID.
	 *
	 * @return the fields found; probes that are not found are left out
	 */
	public HashSet<WmCalcField> bulkGetKPIFieldGivenNameAndUUID(List<WmStoredField> probes)
			throws WmDictionaryException, SQLException {
		HashSet<WmCalcField> fields = new HashSet<WmCalcField>();
		for (WmStoredField probe : probes) {
			WmCalcField field = getKPIFieldGivenNameAndUUID(probe.entity(), probe.fieldName(), probe.getUuid());
			if (field != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * @return the NC path from the child up to the parent, or null if the parent is not above the child
	 */
	public EntityConnection isEntityAbove(WmEntity parent, WmEntity child) throws WmDictionaryException {
		List<WmNCField> path = new ArrayList<WmNCField>();
		WmEntity entity = child;
		while (!entity.equals(parent)) {
			if (entity.parent() == null) {
				return null;
			}
			path.add(new WmNCField(entity, new WmTable(entity.getEntTable(), false), parentAttrs.get(entity.entityId())));
			entity = entity.parent();
		}
		return path.isEmpty() ? null : new EntityConnection(path.toArray(new WmNCField[path.size()]));
	}

	/** @return true if the table (name ignoring case) has secondary keys */
	public boolean isSecondaryKeyTable(String table) throws WmDictionaryException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT COUNT(*) FROM wmd_dict_table_secondary_keys k, wmd_dict_table t"
					+ " WHERE k.table_id = t.table_id AND UPPER(t.table_name) = UPPER(?)");
			ps.setString(1, table);
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sql.error", e.getMessage());
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private WmCalcField queryField(WmEntity entity, String condition, String value)
			throws WmDictionaryException, SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(FIELD_SQL + condition + " ORDER BY n.field_id");
			ps.setInt(1, entity.entityId());
			ps.setString(2, value);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			int fieldId = rs.getInt(1);
			String name = rs.getString(2);
			String group = rs.getString(3);
			String source = rs.getString(4);
			WmAggregationType aggregation = new WmAggregationType(rs.getString(5));
			String dataType = rs.getString(6);
			int vendor = rs.getInt(7);
			String sbhDefinitionName = rs.getString(8);
			WmExpNode expression = parse(entity, name, source);
			if ("UDC".equals(group)) {
				return new WmUDCField(fieldId, name, entity, aggregation, dataType, vendor, source, expression,
						sbhDefinitionName);
			}
			return new WmCalcField(fieldId, name, entity, group, aggregation, dataType, vendor, source, expression);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private WmStoredField findStoredField(WmEntity entity, String name) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(STORED_FIELD_SQL);
			ps.setString(1, name);
			ps.setInt(2, entity.entityId());
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			WmTable table = new WmTable(rs.getString(3), "T".equals(rs.getString(4)));
			return new WmStoredField(rs.getString(1), entitiesById.get(rs.getInt(5)), table, rs.getString(2), null);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	// ---- expression parsing: expr = term (+|- term)*, term = factor (*|/ factor)*,
	// ---- factor = number | {&name} | ( expr )

	private WmExpNode parse(WmEntity entity, String fieldName, String source) throws WmDictionaryException, SQLException {
		int[] pos = { 0 };
		String error = null;
		WmExpNode node = null;
		try {
			node = parseOperands(entity, source, pos, "+-");
			skipBlanks(source, pos);
			if (pos[0] < source.length()) {
				error = "unexpected '" + source.charAt(pos[0]) + "' at " + pos[0];
			}
		} catch (IllegalArgumentException e) {
			error = e.getMessage();
		}
		if (error != null) {
			throw new WmDictionaryException("dictionary.expression.invalid", fieldName, source, error);
		}
		return node;
	}

	private WmExpNode parseOperands(WmEntity entity, String s, int[] pos, String ops) throws SQLException {
		List<WmExpNode> operands = new ArrayList<WmExpNode>();
		StringBuffer operators = new StringBuffer();
		operands.add("+-".equals(ops) ? parseOperands(entity, s, pos, "*/") : parseFactor(entity, s, pos));
		while (skipBlanks(s, pos) && ops.indexOf(s.charAt(pos[0])) >= 0) {
			operators.append(s.charAt(pos[0]++));
			operands.add("+-".equals(ops) ? parseOperands(entity, s, pos, "*/") : parseFactor(entity, s, pos));
		}
		return operands.size() == 1 ? operands.get(0) : new WmExpOperatorNode(operands, operators.toString());
	}

	private WmExpNode parseFactor(WmEntity entity, String s, int[] pos) throws SQLException {
		if (!skipBlanks(s, pos)) {
			throw new IllegalArgumentException("unexpected end");
		}
		int start = pos[0];
		char c = s.charAt(start);
		if (c == '(') {
			pos[0]++;
			WmExpNode node = parseOperands(entity, s, pos, "+-");
			if (!skipBlanks(s, pos) || s.charAt(pos[0]) != ')') {
				throw new IllegalArgumentException("')' expected at " + pos[0]);
			}
			pos[0]++;
			return node;
		}
		if (s.startsWith("{&", start)) {
			int end = s.indexOf('}', start);
			if (end < 0) {
				throw new IllegalArgumentException("'}' expected after " + start);
			}
			String name = s.substring(start + 2, end).trim();
			WmStoredField stored = findStoredField(entity, name);
			if (stored == null) {
				throw new IllegalArgumentException("unknown stored field " + name);
			}
			pos[0] = end + 1;
			return new WmExpNamedAttributeNode(stored);
		}
		while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.')) {
			pos[0]++;
		}
		if (pos[0] == start) {
			throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
		}
		return new WmExpNumberNode(s.substring(start, pos[0]));
	}

	/** Skips blanks; true if a character is left. */
	private static boolean skipBlanks(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
		return pos[0] < s.length();
	}
}
