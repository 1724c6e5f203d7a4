/*
 * Keeps field mappings in a hash map keyed by the upper-cased focal entity, entity and field name,
 * so lookups ignore case. The constructor loads the rows of the given entities and marks them
 * stored. put adds a mapping, or marks a stored one changed only when its table or column differs.
 * flush writes just the new and changed mappings, then marks them stored. The connection is used
 * for loading and flushing but never closed here; after close the map is empty, so flush writes
 * nothing.
 */
package com.valvalia.util.uuid.impl;

import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The UUID cache of the stored busy hours, kept in the table sbh_uuid_cache (focal_entity, entity,
 * field_name, table_name, column_name). The rows of the given entities are loaded on
 * construction; new and changed mappings are written back by flush, on the same connection.
 */
public class BusyHourUUIDCache implements UUIDCache {

	private static final Logger logger = LogHelper.getLogger(BusyHourUUIDCache.class);

	/**
	 * The parameter is bound upper-cased, matching UPPER(entity).
	 */
	private static final String SELECT_SQL = "SELECT focal_entity, entity, field_name, table_name, column_name FROM sbh_uuid_cache"
			+ " WHERE UPPER(entity) = ?";

	private static final String UPDATE_SQL = "UPDATE sbh_uuid_cache SET table_name = ?, column_name = ?"
			+ " WHERE UPPER(focal_entity) = ? AND UPPER(entity) = ? AND UPPER(field_name) = ?";

	private static final String INSERT_SQL = "INSERT INTO sbh_uuid_cache (focal_entity, entity, field_name, table_name, column_name)"
			+ " VALUES (?, ?, ?, ?, ?)";

	private Connection conn = null;

	/** key (upper-cased focal entity, entity, field name) to its mapping */
	private Map<List<String>, Mapping> mappings = new HashMap<List<String>, Mapping>();

	/**
	 * Loads the mappings of fields whose entity is one of entityNames.
	 * 
	 * @param conn the connection to read from and flush to
	 * @param entityNames the entity names (Strings) of the definitions served
	 */
	public BusyHourUUIDCache(Connection conn, List entityNames) {
		this.conn = conn;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// One statement serves every entity; the loop rebinds its parameter per name.
			ps = conn.prepareStatement(SELECT_SQL);
			for (Iterator it = entityNames.iterator(); it.hasNext();) {
				String entity = (String) it.next();
				if (entity == null) {
					continue;
				}
				ps.setString(1, entity.toUpperCase());
				rs = ps.executeQuery();
				while (rs.next()) {
					Mapping m = new Mapping(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
					m.stored = true;
					// A row whose key equals an earlier row's apart from case replaces that
					// earlier mapping.
					mappings.put(key(m.focalEntity, m.entity, m.fieldName), m);
				}
				// Each result set is closed before the next query; the finally closes the last one
				// and the statement.
				WmSqlUtil.close(rs);
			}
		} catch (SQLException sqle) {
			// Load failures surface unchecked, so a cache is only built when every query
			// succeeded.
			throw new IllegalStateException("Failed to load the busy hour UUID cache: " + sqle.getMessage(), sqle);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Loaded " + mappings.size() + " UUID cache entries for " + entityNames);
		}
	}

	public String getTable(String focalEntity, String entity, String fieldName) {
		Mapping m = mappings.get(key(focalEntity, entity, fieldName));
		return m == null ? null : m.table;
	}

	public String getColumn(String focalEntity, String entity, String fieldName) {
		Mapping m = mappings.get(key(focalEntity, entity, fieldName));
		return m == null ? null : m.column;
	}

	public void put(String focalEntity, String entity, String fieldName, String table, String column) {
		// E.g. put("Cell", "cell", "Att", ...) and getTable("CELL", "CELL", "ATT") share the key
		// [CELL, CELL, ATT].
		List<String> key = key(focalEntity, entity, fieldName);
		Mapping m = mappings.get(key);
		// A new mapping starts unstored, so flush inserts it with the names in the case given
		// here.
		if (m == null) {
			m = new Mapping(focalEntity, entity, fieldName, table, column);
			mappings.put(key, m);
		} else if (!same(m.table, table) || !same(m.column, column)) {
			// Only a real difference marks the mapping changed; putting the same table and column
			// again lets flush skip it.
			m.table = table;
			m.column = column;
			m.changed = true;
		}
	}

	public void flush() throws SQLException {
		PreparedStatement update = null;
		PreparedStatement insert = null;
		try {
			for (Mapping m : mappings.values()) {
				if (m.stored && !m.changed) {
					continue;
				}
				// count stays 0 for an unstored mapping, sending it straight to the insert.
				int count = 0;
				if (m.stored) {
					if (update == null) {
						update = conn.prepareStatement(UPDATE_SQL);
					}
					update.setString(1, m.table);
					update.setString(2, m.column);
					// The WHERE clause upper-cases the columns, so the key is bound upper-cased to
					// match rows stored in any case.
					update.setString(3, m.focalEntity.toUpperCase());
					update.setString(4, m.entity.toUpperCase());
					update.setString(5, m.fieldName.toUpperCase());
					count = update.executeUpdate();
				}
				// A stored mapping whose row no longer exists updates nothing and is inserted
				// again.
				if (count == 0) {
					if (insert == null) {
						insert = conn.prepareStatement(INSERT_SQL);
					}
					insert.setString(1, m.focalEntity);
					insert.setString(2, m.entity);
					insert.setString(3, m.fieldName);
					insert.setString(4, m.table);
					insert.setString(5, m.column);
					insert.executeUpdate();
				}
				// Marked only after its statement succeeded; an exception stops the loop and
				// leaves later mappings pending.
				m.stored = true;
				m.changed = false;
			}
		} finally {
			// Nothing is committed here; the writes stay in the connection's transaction unless it
			// auto-commits.
			WmSqlUtil.close(update, insert);
		}
	}

	public void close() {
		mappings.clear();
		conn = null;
	}

	private static List<String> key(String focalEntity, String entity, String fieldName) {
		// A list's equals and hashCode follow its elements, so it works as the map key; null parts
		// stay null.
		return Arrays.asList(upper(focalEntity), upper(entity), upper(fieldName));
	}

	private static String upper(String s) {
		return s == null ? null : s.toUpperCase();
	}

	/**
	 * A null table or column equals only null.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** One row of sbh_uuid_cache. */
	private static class Mapping {
		String focalEntity;
		String entity;
		String fieldName;
		String table;
		String column;
		/** the row exists in the database */
		boolean stored = false;
		/** table or column differ from the stored row */
		boolean changed = false;

		Mapping(String focalEntity, String entity, String fieldName, String table, String column) {
			this.focalEntity = focalEntity;
			this.entity = entity;
			this.fieldName = fieldName;
			this.table = table;
			this.column = column;
		}
	}
}
