/*
 * Contract for a table-keyed store: register a table's columns, add one row of values per call,
 * then finish to flush.
 */
package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import java.util.Date;
import java.util.List;

public interface SBHDBHTableStorageInterface {
    public void addStorageTable(String dbhTable, String entityFdnAttr, String columns[]);
    public void add(String key, int instanceId, Date hour, String forTable, List<Number> columnValues) throws RuntimeException;
    public void finish();
}
