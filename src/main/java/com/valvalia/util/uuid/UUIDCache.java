package com.valvalia.util.uuid;

import java.sql.SQLException;

/**
 * Remembers which busy hour table and column hold each field of a busy hour definition. A field
 * is keyed by its focal entity (the definition's focal entity for a rollup field, the field's own
 * entity otherwise), its entity and its name; keys ignore case.
 */
public interface UUIDCache {

	/**
	 * @return the daily busy hour table holding the field, or null if the field is not known
	 */
	String getTable(String focalEntity, String entity, String fieldName);

	/**
	 * @return the column of the daily busy hour table holding the field, or null if the field is
	 *         not known
	 */
	String getColumn(String focalEntity, String entity, String fieldName);

	/**
	 * Records the table and column of a field; written to the database on the next flush.
	 */
	void put(String focalEntity, String entity, String fieldName, String table, String column);

	/**
	 * Writes the new and changed mappings to the database.
	 */
	void flush() throws SQLException;

	/**
	 * Releases the mappings held; the connection stays with its owner.
	 */
	void close();
}
