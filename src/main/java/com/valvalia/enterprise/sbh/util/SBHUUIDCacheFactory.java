package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.util.uuid.UUIDCache;
import com.valvalia.util.uuid.impl.BusyHourUUIDCache;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Creates the UUID cache of a busy hour definition and flushes and closes caches.
 */
public class SBHUUIDCacheFactory {

	private static final Logger logger = LogHelper.getLogger(SBHUUIDCacheFactory.class);

	/**
	 * Holds static methods only.
	 */
	private SBHUUIDCacheFactory() {
	}

	/**
	 * @return a cache loaded with the mappings of every entity the definition uses
	 */
	public static UUIDCache createCache(Connection conn, BusyHourDefinition def) {
		// Wrapped in a one-element list because SBHEntityParser reads definition lists.
		BusyHourDefinitionList list = new BusyHourDefinitionList();
		list.addBusyHourDefinition(def);
		return new BusyHourUUIDCache(conn, new SBHEntityParser(list).getEntities());
	}

	/**
	 * Writes the pending mappings of the cache and closes it. A failed write is logged; a null
	 * cache is ignored.
	 */
	public static void flushAndCloseCache(UUIDCache cache) {
		if (cache == null) {
			return;
		}
		try {
			cache.flush();
		} catch (SQLException sqle) {
			logger.error("Failed to flush the UUID cache: " + sqle.getMessage(), sqle);
		} finally {
			// close runs even after a failed flush. The SQLException is logged, not thrown.
			cache.close();
		}
	}
}
