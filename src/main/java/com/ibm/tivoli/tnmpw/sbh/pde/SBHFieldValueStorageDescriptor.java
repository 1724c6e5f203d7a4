/*
 * Describes where busy-hour field values are stored: a table and an entity attribute, both
 * upper-cased, plus the ordered columns to write, the first of which is the main column. Identity
 * is the concatenated table and attribute, so table "dbh_a" with attribute "fdn" has the hash key
 * "DBH_AFDN". equals and hashCode both use only that key.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import java.util.ArrayList;
import java.util.List;

public class SBHFieldValueStorageDescriptor
{
	private String table;
	private String entityId;
	private List<String> cols = new ArrayList<String>();
	private String mainCol;
	private String hashKey;
	private int hashCode;
	private Number value;
	
	public SBHFieldValueStorageDescriptor(final String table, final String entityId) 
	{
		this.table = table.toUpperCase();
		this.entityId = entityId.toUpperCase();
		this.hashKey = this.table + this.entityId;
		this.hashCode = hashKey.hashCode();
	}

	public void addColumn(final String col)
	{
		cols.add(col);
		// Only the first column added becomes the main column.
		if (cols.size() == 1)
		{
		    this.mainCol = col;
		}
	}

	private void setCols(final List<String> newCols)
	{
		this.cols = newCols;
		if (cols.size() > 0)
		{
			this.mainCol = cols.get(0);
		}
	}

	public void setValue(final Number value)
	{
		this.value = value;
	}

	public String[] getColumns() 
	{
		return cols.toArray(new String[cols.size()]);
	}

	public String getTable() 
	{
		return table;
	}

	public String getEntityId() 
	{
		return entityId;
	}

	public String hashKey() 
	{
		return hashKey;
	}

	public int hashCode() 
	{
		return hashCode;
	}

	public Number getValue()
	{
		return value;
	}

	public String getColumn()
    {
		return mainCol;
	}

	public boolean equals(final Object another)
	{
		return  (((SBHFieldValueStorageDescriptor) another).hashKey).equals(this.hashKey);
	}

	/**
	 * The copy gets the same column list object, so columns added later through either instance
	 * show up in both; only the value differs.
	 */
	public SBHFieldValueStorageDescriptor cloneWithValue(final Number value)
	{
		SBHFieldValueStorageDescriptor newInstance = 
			new SBHFieldValueStorageDescriptor(this.table, this.entityId);
		newInstance.setCols(this.cols);
		newInstance.setValue(value);
		return newInstance;
	}
}
