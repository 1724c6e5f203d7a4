/*
 * Stand-in for the platform KPI (VMM) dictionary service's table manager. The dictionary service of this
 * stand-in registers the tables it needs itself, so the table manager has nothing to do.
 */
package com.valvalia.pm.vmm.service.dictionary;

public class TableManager {

	public TableManager(boolean manageTables, boolean useUUIDsForColumnNames) {
	}
}
