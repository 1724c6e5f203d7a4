package com.valvalia.enterprise.sbh.model.persist;

import java.sql.Connection;

/**
 * Manages the entity busy hour tables on a connection. The field helper creates one; the tables
 * themselves are created by SBHEntityTable and extended by SBHDefinitionDDL.
 */
public class SBHEntityTableManager {

	private Connection conn = null;

	public SBHEntityTableManager(Connection conn) {
		// The connection is kept as given; the manager neither opens nor closes it.
		this.conn = conn;
	}
}
