package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.SBHConstants;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SBHDefaultTableResolverImpl implements SBHTableResolver
{
	private static String DBH_SUFFIX = SBHConstants.getTableSuffix(BusyHourInterval.DAILY);

	private static final Log logger = LogFactory.getLog(SBHDefaultTableResolverImpl.class);
	
	private Connection connection = null;
	
	private Connection ddl = null;
	
	private int maxColsPerTable = -1;
	
	public void setMaxColsPerTable( int v ) { this.maxColsPerTable = v; }
	
	private SBHRolloverTableCounter rolloverCounter = null;
	
	public void setRolloverCounter( SBHRolloverTableCounter c ) { this.rolloverCounter = c; }

	private SBHEntityTableCreator entityTableCreator = null;
	
	public void setEntityTableCreator( SBHEntityTableCreator c ) { this.entityTableCreator = c; }

	public SBHDefaultTableResolverImpl( int maxColsPerTable )
	{
		if (maxColsPerTable < 1)
		{
			throw new IllegalArgumentException("Max number of columns per BH table must be greater than 0: " + maxColsPerTable);
		}
		this.maxColsPerTable = maxColsPerTable;
	}
	
	/**
	 * Returns the dbh table name for root using the specified variant.
	 * 
	 * @param root
	 * @param variant
	 * @return
	 */
	private String buildTargetTableName(String root, String variant)
	{
		return (root + DBH_SUFFIX + variant);
	}


	/**
	 * given a traffic table, enterprise entity_Tab, derive the busy hour table, 
	 * entity_DBH
	 */
	private String buildTrafficDBH( String table )
	{
		// Example: "cell_tab" becomes "CELL" and then "CELL" plus the daily suffix; names without
		// "_TAB" keep their full upper-cased form.
		String root = table.toUpperCase();
		if ( root.endsWith("_TAB") )
			root = root.substring(0,root.lastIndexOf("_"));
		return root + DBH_SUFFIX;		
	}
	
	/**
	 * Returns the table resolved for the field in entity.
	 * 
	 * @param field
	 * @return
	 */
	public String resolve(FieldInfo field)
	{
		// check if this is a field on the focal, if so
		// just return the traffic table for this focal
		if ( field.isPeg() && field.getFocalEntity().equals(field.getEntity()) )
		{
			return buildTrafficDBH(field.getTableName());
		}
		
		//The entity table root specifies the ROOT name of the matching table.
		String entityTableRoot = SBHNamingUtils.extractRootTableName(field.getFocalEntity());
		
		//We should now get the current variant from the counter
		int counter = this.rolloverCounter.count(entityTableRoot);
		String variant = "";

		if (counter != -1) {
			//If it is non-zero let us assign a variant
			if (counter > 0)
			{
				variant = Integer.toHexString(counter);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("current variant is '" + variant + "' for entity root '" + entityTableRoot + "'");
			}

			final String targetTableName = this.buildTargetTableName(entityTableRoot, variant);

			final int colCount = this.rolloverCounter.getColumnCount(targetTableName);

			// Rolls over when the current variant table is full: counter goes up, is stored, and a
			// new table is created. Without a table creator, the new name is returned although no
			// table was made.
			if (colCount >= maxColsPerTable)
			{
				if (logger.isDebugEnabled()) {
					logger.debug("number of columns " + colCount + " in table " + targetTableName + " has reached limit of " + maxColsPerTable);
				}

				//Need to increase the counter
				counter = counter + 1;
				//Now we need to make sure the counter is incremented for the specified entity
				rolloverCounter.update( entityTableRoot, counter );
				variant = Integer.toHexString(counter);

				//And now create the table so it is ready for the addition of fields and deterministic bases
				if (entityTableCreator != null) {
					this.entityTableCreator.createTable(field.getFocalEntity(), variant);
					if (logger.isDebugEnabled()) {
						logger.debug("created a new table with variant '" + variant + "'");
					}
				}
			}
			else
			{
				if (logger.isDebugEnabled()) {
					logger.debug("number of columns " + colCount + " in table " + targetTableName + " does not exceed limit " + maxColsPerTable);
				}
			}
		}
		else
		{
			// First use of this root: store 0 and return the unsuffixed table name; that table is
			// not created here.
			rolloverCounter.initialize(entityTableRoot, 0);
		}


		//Return the target table name
		return this.buildTargetTableName(entityTableRoot, variant);
	}
}
