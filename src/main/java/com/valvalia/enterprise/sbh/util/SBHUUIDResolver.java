package com.valvalia.enterprise.sbh.util;

import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.logging.LogHelper;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Gives each field of a definition its daily busy hour table and column, and records them in the
 * UUID cache. A field already in the cache keeps its table; a new one gets the table the table
 * resolver chooses.
 */
public class SBHUUIDResolver {

	private static final Logger logger = LogHelper.getLogger(SBHUUIDResolver.class);

	private UUIDCache cache = null;

	private SBHTableResolver tableResolver = null;

	public SBHUUIDResolver(UUIDCache cache, SBHTableResolver tableResolver) {
		this.cache = cache;
		this.tableResolver = tableResolver;
	}

	/**
	 * Sets the field's table name to its daily busy hour table. The column is the one the field
	 * already carries (its UUID, or for a UDC its mangled column). The field's focal entity is the
	 * one the mapping is kept under.
	 */
	public void resolve(FieldInfo field) {
		String focal = field.getFocalEntity().entityName();
		String entity = field.getEntity().entityName();
		// Only a field missing from the cache goes to the table resolver, so a cached field keeps
		// its table.
		String table = cache.getTable(focal, entity, field.getFieldName());
		if (table == null) {
			table = tableResolver.resolve(field);
		}
		field.setTableName(table);
		// Runs for known fields too. The cache marks an entry changed only when the table or
		// column differs, so a flush writes only those.
		cache.put(focal, entity, field.getFieldName(), table, field.getColumnName());
		if (logger.isDebugEnabled()) {
			logger.debug("resolved " + field.prettyPrint());
		}
	}

	/**
	 * Writes the new mappings to the database.
	 */
	public void flush() throws SQLException {
		// Mappings that were put but not flushed are lost when the cache is closed.
		cache.flush();
	}
}
