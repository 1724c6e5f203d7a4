package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.util.uuid.UUIDCache;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

/**
 * Sets the busy hour table and column of a definition's fields from the UUID cache, as the
 * resolver recorded them when the definition was stored.
 */
public class SBHFieldInfoTableColumnAppender {

	private UUIDCache cache = null;

	/**
	 * @param conn the connection the cache was loaded from
	 * @param cache the cache of the definition
	 */
	public SBHFieldInfoTableColumnAppender(Connection conn, UUIDCache cache) {
		// The connection is not kept, because the cache already holds the mappings.
		this.cache = cache;
	}

	/**
	 * Fields not in the cache keep their table and column.
	 * 
	 * @param def the definition the fields belong to
	 * @param fields FieldInfos of the definition
	 */
	public void appendTableColumnInformation(BusyHourDefinition def, List<FieldInfo> fields) {
		for (Iterator<FieldInfo> it = fields.iterator(); it.hasNext();) {
			FieldInfo field = it.next();
			// rollup fields are kept under the definition's focal entity, others under their own
			String focal = field.isRollup() ? def.getFocalEntity() : field.getEntity().entityName();
			// The entity part of the key is always the field's own entity, even for a rollup
			// field.
			String entity = field.getEntity().entityName();
			String table = cache.getTable(focal, entity, field.getFieldName());
			// A null table means there is no mapping. The column is read only in that case, so
			// table and column come from one entry.
			if (table != null) {
				field.setTableName(table);
				field.setColumnName(cache.getColumn(focal, entity, field.getFieldName()));
			}
		}
	}
}
