/*
 * Creates a busy-hour table for an entity and then records it in the dictionary. createNew wires
 * both connections and reads the daily, weekly and monthly tablespace names from SBHConfig.
 * createTable builds the table through SBHEntityTable on the DDL connection, then adds the
 * dictionary entries through a dictionary service bound to the DML connection. Tablespaces should
 * be set before createTable, because they are handed straight to the new table.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.DictionaryServiceImpl;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.EntityTableData;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class SBHDefaultEntityTableCreatorImpl implements SBHEntityTableCreator {

	private static final Logger _logger = LogHelper.getLogger(SBHDefaultEntityTableCreatorImpl.class);

	
	private DictionaryServiceImpl dictionary = null;
	private Connection dmlConnection = null;
	private Connection ddlConnection = null;
	
	private String dts;
	private String wts;
	private String mts = null;
	
	public void setTablespaces( String daily, String weekly, String monthly )
	{
		this.dts = daily;
		this.wts = weekly;
		this.mts = monthly;
	}
	
	public void setDictionaryService( DictionaryServiceImpl dictionary )
	{
		this.dictionary = dictionary;
	}
	
	/**
	 * The default dictionary service runs on a JDBC template bound to the DML connection, with no
	 * table manager; setDictionaryService can replace it afterwards.
	 */
	public SBHDefaultEntityTableCreatorImpl(
		Connection dmlConnection,
		Connection ddlConnection )
	{
		this.dmlConnection = dmlConnection;
		this.ddlConnection = ddlConnection;
		
		DefaultJdbcTemplateImpl jdbcTemplate = new DefaultJdbcTemplateImpl(  );
		jdbcTemplate.setConnection( this.dmlConnection  );
		dictionary = new DictionaryServiceImpl((TableManager) null, jdbcTemplate, true );
		dictionary.setConnection( this.dmlConnection );
	}

	/**
	 * The table is created before the dictionary call, so if that call fails the new table already
	 * exists when the RuntimeException is thrown.
	 */
	public void createTable(WmEntity entity, String variant)
	{
		String baseName = SBHNamingUtils.getTableBaseName( entity );
		SBHEntityTable table =
			new SBHEntityTable(
				baseName , entity.getFdnAttr(), variant );
		table.setTablespaces( this.dts, this.wts, this.mts );
		table.create( this.ddlConnection );
		
		// The dictionary record uses the entity's table name and FDN attribute as its primary key,
		// with a fixed tech pack of 1; the variant is passed separately in the call below.
		EntityTableData entityTableData = new EntityTableData();
		entityTableData.setName( entity.getEntTable() );
		entityTableData.setPrimaryKey( entity.getFdnAttr() );
		entityTableData.setEntity( entity.entityName() );
		entityTableData.setTechPack( 1 );
	
		try
		{
			this.dictionary.addEntityBusyHourDictionaryTables( entityTableData, variant );
		} catch ( VMMException vmme )
		{
			_logger.error( vmme.getLocalizedMessage() );
			
			if ( _logger.isDebugEnabled() )
			{
				_logger.debug( "Failed to provision Busy Hour dictionary entries ["+vmme.toString()+"]", vmme );
			}
			
			// The checked VMMException is wrapped, so createTable needs no throws clause and
			// callers get an unchecked failure.
			throw new RuntimeException( "Failed to provision Busy Hour dictionary entries", vmme );
		}
	}
	
	/**
	 * The tablespace names are read from the SBHConfig singleton at creation time, so later config
	 * changes do not reach this instance.
	 */
	public static SBHEntityTableCreator createNew( Connection dmlConnection, Connection ddlConnection )
	{
		SBHDefaultEntityTableCreatorImpl impl = new SBHDefaultEntityTableCreatorImpl( dmlConnection, ddlConnection );
		String dailyTableSpace = SBHConfig.getInstance().getDailyTableSpace();
		String weeklyTableSpace = SBHConfig.getInstance().getWeeklyTableSpace();
		String monthlyTableSpace = SBHConfig.getInstance().getMonthlyTableSpace();
		impl.setTablespaces( dailyTableSpace, weeklyTableSpace, monthlyTableSpace );
		return impl;
	}

}
