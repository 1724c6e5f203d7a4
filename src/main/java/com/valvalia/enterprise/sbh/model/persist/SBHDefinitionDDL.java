package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.EntityTablesMapping;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHEntityViewColumnsQueryBuilder;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.DefaultSmasher;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.ManglingPersister;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A DAO class for performing DDL on the database for purposes of the
 * SBH functionality (specifically creating views to pre-aggregate the
 * data necessary for calculating SBHs)
 */
public class SBHDefinitionDDL {
	private class TableInfo {
		private String tableName;
		private String joinKey;

		public String getJoinKey() {
			return joinKey;
		}

		public void setJoinKey(String joinKey) {
			this.joinKey = joinKey;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
	}

	private static final Logger logger = LogHelper.getLogger(SBHDefinitionDDL.class);

	public static final String GLOBAL_NAME_CONTEXT = "GLOBAL";

	/**
	 * We need to globally mangle the names of all of the views since they will
	 * be shared by all definitions. This is keyed on a single context
	 * "GLOBAL". View names are mangled to a max of 24 characters.
	 */
	private Mangler mangler = new Mangler(new DefaultSmasher(true, false), true, false, false);

	/**
	 * Mangles the field names used as view column aliases
	 */
	private FieldNameMangler fieldNameMangler = null;

	/**
	 * The mangle persister
	 */
	private ManglingPersister manglePersist = null;
	/**
	 * Direct connection to the database
	 */
	private Connection DDLconn;

	/**
	 * The start day of the week
	 */
	private String startOfWeek = "SUN";

	/**
	 * The field helper is used to obtain specialized field information
	 * including the entity table for a field.
	 */
	private FieldHelper fieldHelper = null;

	/**
	 * The prospect dictionary is used to look up entity identifiers and relationships
	 */
	private WmProspectDictionary dictionary = null;

	private Connection conn = null;

	/**
	 * Creates the DAO and loads the global mangling context
	 * 
	 * @param conn
	 * @param dictionary
	 * @param fieldHelper
	 */
	public SBHDefinitionDDL(Connection conn, WmProspectDictionary dictionary, FieldHelper fieldHelper) {
		this.conn = conn;
		int firstDayOfWeek = Calendar.SATURDAY;
		try {
			// The start of week comes from the database. If that lookup throws an unchecked
			// exception, the constructor fails and the Saturday default set just above is never
			// used.
			firstDayOfWeek = GetStartOfWeekDAO.execute(this.conn);
			manglePersist = new DefaultSQLPersister(dictionary.getConnection());
			fieldNameMangler = new FieldNameMangler(manglePersist, true, false, false);
			// The global view-name context is loaded up front so getViewName mangles consistently
			// with names that were persisted earlier. A persistence failure is rethrown unchecked.
			mangler.load(GLOBAL_NAME_CONTEXT, manglePersist);
		} catch (PersistenceException pe) {
			logger.error("Failed to connect and load mangling persistence", pe);
			throw new RuntimeException(pe);
		}
		this.dictionary = dictionary;
		this.fieldHelper = fieldHelper;
		this.startOfWeek = SBHServiceManagerHelper.getDayStr(firstDayOfWeek);
	}

	public boolean verifyFieldExists(String tableName, String field) throws SQLException {
		boolean exists = false;

		if (logger.isDebugEnabled()) {
			logger.debug("Verifying that field [" + field + "] of table [" + tableName + "] exists");
		}
		ResultSet rSet = null;
		try {
			DatabaseMetaData met = conn.getMetaData();
			// Column metadata is looked up with upper-cased names.
			rSet = met.getColumns(null, null, tableName.toUpperCase(), field.toUpperCase());
			while (rSet.next()) {
				String colN = rSet.getString(4);
				if (colN.equalsIgnoreCase(field)) {
					exists = true;
				}
			}
		}
		finally {
			if (rSet != null) {
				rSet.close();
			}
		}
		if (!exists) {
			logger.info("Field [" + field + "] of table [" + tableName + "] does not exist.");
		}
		return exists;
	}

	public List getcolumns(String tableName) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("Getting columns of table " + tableName + " exists");

		ArrayList columns = new ArrayList();
		ResultSet rSet = null;
		try {
			DatabaseMetaData met = conn.getMetaData();
			// Column metadata is looked up with upper-cased names.
			rSet = met.getColumns(null, null, tableName.toUpperCase(), "%");

			while (rSet.next()) {
				String colN = rSet.getString(4);
				columns.add(colN);
			}
		}
		finally {
			if (rSet != null)
				rSet.close();
		}
		return columns;
	}

	public void addField(String tableName, FieldInfo field) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("Adding field [" + field.getFieldName() + "] to table [" + tableName + "]");
		String prefixedName = field.getColumnName();
		// New columns are always added as NUMBER. Any failure is rethrown as an SQLException that
		// carries only the message.
		String query = "ALTER TABLE " + tableName + " ADD " + prefixedName + "  NUMBER";
		Statement stmt = null;
		try {
			stmt = getDDLConnection().createStatement();
			stmt.execute(query);
		}
		catch (Exception e) {
			throw new SQLException("Error while executiong query: " + query + ". Reason: " + e.getMessage());
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public void executeQuery(String query) throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(query);
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Makes sure all ddl operations will occur over the same connection which
	 * is initialized, if necessary, during this call.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private Connection getDDLConnection() throws SQLException {
		// A single direct connection is opened lazily and reused for all DDL, so commit and
		// rollback apply to the same session. If opening it fails, a second attempt is made, and
		// SQLException is thrown only when the retry fails too.
		if (DDLconn == null) {
			try {
				DDLconn = ConnectionProvider.getDirectConnection();
			}
			catch (Exception e) {
				try {
					DDLconn = ConnectionProvider.getDirectConnection();
				}
				catch (LocalizedException e1) {
					throw new SQLException(e1.getMessage(), e1);
				}
			}
		}
		return DDLconn;
	}

	/**
	 * @param sbhName
	 * @param fields
	 * @param interval
	 * @param timescope
	 * @param focalEntity
	 * @param rollup
	 * @return a query string that selects data from the given table, ordered by the busy hour and restricted by the given timescope.
	 * @throws SQLException
	 * @throws WmDictionaryException
	 */
	public String getSelectStatement(String sbhName, List fields, BusyHourInterval interval, SBHPeriod timescope, WmEntity focalEntity, boolean rollup) throws SQLException,
			WmDictionaryException {
		// With at least one field whose entity differs from the focal entity and no rollup, the
		// query needs the subquery form built by buildFBHSelectStatement. Only the first field's
		// entity is checked, so all fields are expected to share one entity.
		if (fields.size() > 0) {
			WmEntity child = ((FieldInfo) fields.get(0)).getEntity();
			if (child.entityId() != focalEntity.entityId() && !rollup) {
				logger.debug("Focal entity id does not match child entity id - calling alternate method to build select");
				return buildFBHSelectStatement(sbhName, fields, interval, timescope, focalEntity, rollup);
			}
		}

		String query = null;

		/* Tables of the NC path, starting with the focal entity table. */
		StringBuffer ncTables = new StringBuffer();
		/*
		 * Map table names to shortened table names. Reference the table names via the shortnames in the where clause.
		 */
		HashMap fullToShort = new HashMap();
		HashMap shortToFull = new HashMap();

		/* Start by adding in the ancestor entity */
		ncTables.append(", ").append(focalEntity.getEntTable());

		String focalEntityIdentifier = dictionary.getEntityIdentifier(focalEntity.entityName());

		/* SELECT the key and information describing the SBH */
		query = "\n SELECT sbh.bh_key " + focalEntityIdentifier + ", bh_rank rank, to_char(sbh.bh_busy_hour, 'YYYY-MM-DD HH24:MI:SS') busy_hour,"
				+ "sbh.bh_value busy_value ";

		/* need to collect ColumnInfo objects so as to get the column aliases */
		HashMap kpiColDescListMap = new HashMap();
		ArrayList fieldInfoList = new ArrayList();
		ArrayList shortNamesList = new ArrayList();
		ArrayList kpiColDescList = new ArrayList();

		/* Add the fields as needed. */
		Iterator it = fields.iterator();
		String sbhTableName;
		String sbhViewName;
		int tableCounter = 0;
		int fieldCounter = 0;
		while (it.hasNext()) {
			fieldCounter++;
			FieldInfo info = (FieldInfo) it.next();
			sbhViewName = sbhTableName = null;
			/* We may be looking to rollup a non-pegasus field, i.e. consolidate a parent entity's data through the focal entity. */
			if (rollup) {
				/* There is an exception to this rule when the info.getEntity() == focalEntity, i.e. the info pertains to the focal
				 * entity itself (like a peg field for it). */
				if (info.isPeg() && info.getEntity().entityId() == focalEntity.entityId()) {
					logger.debug("Case: Rollup-Peg-Focal and Child entities match");
					sbhTableName = getSBHTableName(info.getTableName(), interval);
					logger.debug("Retrieved table name: " + sbhTableName);
				}
				else {
					logger.debug("Case: Other Rollup");
					sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(focalEntity.entityId(), info.getColumnName()), interval);
					logger.debug("Retrieved table name: " + sbhTableName);
				}
			}
			else {/* non rollup */
				if (info.isPeg()) {
					logger.debug("Case: NonRollup-Peg");
					sbhTableName = getSBHTableName(info.getTableName(), interval);
					logger.debug("Retrieved table name: " + sbhTableName);
				}
				else {
					logger.debug("Case: NonRollup-NonPeg");
					/* If the field is a non-peg, get the entity busy hours table for the entity. */
					sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(info.getEntity().entityId(), info.getColumnName()), interval);
					logger.debug("Retrieved table name: " + sbhTableName);
				}
			}
			sbhViewName = sbhTableName + "_V";
			logger.debug("Set view name to: " + sbhViewName);
			/*
			 * Map table names to shortened table names. Reference the table names via the shortnames in the where clause.
			 */
			String shortName = (String) fullToShort.get(sbhTableName);
			logger.debug("Derived short name: " + shortName);
			// Each distinct busy hour table gets one alias, numbered in order of first appearance:
			// entity_dbhN for non-peg tables and dbhN for peg tables. Later fields from the same
			// table reuse that alias.
			if (shortName == null) {
				tableCounter++;
				if (!info.isPeg()) {
					shortName = "entity_dbh" + tableCounter;
				}
				else {
					shortName = "dbh" + tableCounter;
				}
				fullToShort.put(sbhTableName, shortName);
				logger.debug("Short name null so setting to: " + shortName);
				TableInfo tInfo = new TableInfo();
				tInfo.setJoinKey(info.getTableJoinKey());
				tInfo.setTableName(sbhTableName);
				shortToFull.put(shortName, tInfo);
			}

			/* Add FieldInfo and short name to a list so that we can get column aliases later. */
			fieldInfoList.add(info);
			shortNamesList.add(shortName);
			KPIColumnDesc kpiCol = new KPIColumnDesc();
			kpiCol.setEntityName(info.getEntity().entityName());
			kpiCol.setFullName(info.getFieldName());
			kpiColDescList.add(kpiCol);

			/* Field names are mangled per view, since the view name is used as the mangling context. */
			ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
			if (viewKPIColDescList == null) {
				viewKPIColDescList = new ArrayList();
				kpiColDescListMap.put(sbhViewName, viewKPIColDescList);
			}
			viewKPIColDescList.add(kpiCol);
		}

		/* Step through the collection of retrieved views and mangle all the fields collected for each view separately. */
		Iterator kpiColDescListMapItr = kpiColDescListMap.keySet().iterator();
		while (kpiColDescListMapItr.hasNext()) {
			sbhViewName = (String) kpiColDescListMapItr.next();
			ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
			// This fills in the alias on each KPIColumnDesc in place. The same objects are also
			// held in kpiColDescList, which the loop below reads.
			fieldNameMangler.getColumnAliases((KPIColumnDesc[]) viewKPIColDescList.toArray(new KPIColumnDesc[viewKPIColDescList.size()]), sbhViewName);
		}

		/* Now get aliases for all columns in one clean batch. */
		logger.debug("About to try to get aliases");
		// fieldInfoList, shortNamesList and kpiColDescList are filled in step, so index i refers
		// to the same field in all three.
		for (int i = 0; i < kpiColDescList.size(); i++) {
			FieldInfo info = (FieldInfo) fieldInfoList.get(i);
			String alias = ((KPIColumnDesc) kpiColDescList.get(i)).getAlias();
			query += (",\n " + shortNamesList.get(i) + "." + info.getColumnName() + " " + alias + " /* " + info.getFieldName() + " */");
			logger.debug("Alias is: " + alias);
			logger.debug("Query is: " + query);
		}

		/* Add the FROM clause, including all the table names as needed. */
		query += ("\n FROM  " + SBHConstants.getSBHTable(interval) + " sbh " + ncTables.toString());
		it = shortToFull.keySet().iterator();
		tableCounter = 0;
		while (it.hasNext()) {
			tableCounter++;
			String shortName = (String) it.next();
			TableInfo tInfo = (TableInfo) shortToFull.get(shortName);
			query += (",\n " + tInfo.getTableName() + "  " + shortName);
		}

		/* Add the JOIN clause for SBH table, NC table. */
		query += "\n WHERE  \n ";
		it = shortToFull.keySet().iterator();
		tableCounter = 0;
		// This joins the focal entity table added to the FROM clause through ncTables to the SBH
		// rows. The loop after it always adds at least one AND, and the sbh_id restriction below
		// always starts with AND, so this first condition must stay unprefixed.
		query += (focalEntity.getEntTable() + ".nc_id = sbh.bh_nc_id \n ");
		boolean first = true;
		while (it.hasNext()) {
			tableCounter++;
			String shortName = (String) it.next();
			first = false;
			// Oracle (+) outer joins keep every SBH row even when a busy hour table has no row for
			// that instance and timestamp; its KPI columns then come back null.
			query += (" AND " + shortName + ".instance_id(+) = sbh.bh_nc_id AND ");
			query += (" " + shortName + ".tstamp(+) = sbh.bh_busy_hour \n ");
		}

		/* Restrict to the SBH definition and the time constraint */
		query += (" AND sbh.sbh_id in (select sbh_id from sbh_definition where sbh_name =  '" + String.valueOf(sbhName).replace("'", "''") + "')\n ");
		if (timescope != null) {
			// Two bind parameters are left for the timescope start and end; the caller must bind
			// them only when timescope is not null.
			query += " AND bh_busy_hour between ? and ?";
		}

		if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
			query += " order by TRUNC(bh_busy_hour) desc, bh_key, rank";
		}
		else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
			// NEXT_DAY(...) - 7 finds the start of the week containing the busy hour, using the
			// configured first day of the week. For example, with SUN a Wednesday busy hour maps
			// to the previous Sunday, and a busy hour on Sunday maps to that same Sunday.
			query += " order by trunc(NEXT_DAY(bh_busy_hour, '" + startOfWeek + "') - 7) desc, bh_key, rank";
		}
		else {
			query += " order by TRUNC(bh_busy_hour , 'MM') desc, bh_key, rank";
		}

		return query;
	}

	/**
	 * @param sbhName
	 * @param fields
	 * @param interval
	 * @param timescope
	 * @param focalEntity
	 * @param rollup
	 * @return
	 * @throws SQLException
	 * @throws WmDictionaryException
	 */
	private String buildFBHSelectStatement(String sbhName, List fields, BusyHourInterval interval, SBHPeriod timescope, WmEntity focalEntity,
			boolean rollup) throws SQLException, WmDictionaryException {

		HashMap fullToShort = new HashMap();
		HashMap shortToFull = new HashMap();

		String query = null;

		/* Builds the select with a subquery, used whenever the entity of the kpi
		   is not the same as the focal entity.

		   Note in some places "parent" or "p" refers to t1, the peg sbh table
		   and "child" or "c" refers to t2, the entity busy hour table
		 */

		//
		// Get the child entity from the first field.
		//
		WmEntity child = ((FieldInfo) fields.get(0)).getEntity();
		String childFDN = "";
		String join = "";

		/*
		 * The only table that can be in the from in an FBH is the SBH table (called sbhTable) but we have to let the method getEntityJoin modify the from
		 * to solve the where.
		 */
		StringBuffer ncTables = new StringBuffer();
		String sbhTable = SBHConstants.getSBHTable(interval);
		StringBuffer innerTable = new StringBuffer();
		childFDN = child.getEntTable() + "." + child.getFdnAttr();
		// getEntityJoin builds the WHERE path from the child entity up to the focal entity, and it
		// also appends every table on that path to ncTables for the inner FROM clause.
		join = getEntityJoin(focalEntity, child, ncTables);

		String focalEntityIdentifier = dictionary.getEntityIdentifier(focalEntity.entityName());
		String childEntityIdentifier = dictionary.getEntityIdentifier(child.entityName());

		// The inner query keeps only child rows whose timestamp..endstamp range contains the busy
		// hour, so each busy hour is matched to the child's version that was valid at that time.
		innerTable.append("\n   (SELECT ").append(childFDN).append(" ").append(child.getFdnAttr()).append(", bh_key, bh_busy_hour, bh_value, bh_rank")
				.append("\n   FROM ").append(sbhTable).append(ncTables).append("\n   WHERE ").append(join).append("\n    AND ").append(child.getEntTable())
				.append(".timestamp <= ").append(sbhTable).append(".bh_busy_hour AND ").append(child.getEntTable()).append(".endstamp > ").append(sbhTable).append(
						".bh_busy_hour").append("\n    AND ").append(focalEntity.getEntTable()).append(".nc_id = ").append(sbhTable).append(".bh_nc_id").append(
						"\n    AND ").append(sbhTable).append(".sbh_id in (select sbh_id from sbh_definition where sbh_name =  '").append(String.valueOf(sbhName).replace("'", "''")).append(
						"')) sbh");

		StringBuffer select = new StringBuffer();

		select.append("\nSELECT bh_key ").append(" ").append(focalEntityIdentifier).append(", sbh.").append(child.getFdnAttr()).append(" ").append(
				childEntityIdentifier).append(", bh_rank rank, to_char(bh_busy_hour, 'YYYY-MM-DD HH24:MI:SS') busy_hour, bh_value value ");
		query = select.toString();

		HashMap kpiColDescListMap = new HashMap();
		ArrayList fieldInfoList = new ArrayList();
		ArrayList shortNamesList = new ArrayList();
		ArrayList kpiColDescList = new ArrayList();

		/* Add the fields as needed. */
		Iterator it = fields.iterator();
		String sbhTableName;
		String sbhViewName;
		int tableCounter = 0;
		int fieldCounter = 0;
		while (it.hasNext()) {
			fieldCounter++;
			FieldInfo info = (FieldInfo) it.next();
			sbhViewName = sbhTableName = null;


			/* FBH is getting both the entity and the entity peg fields.  The only difference
			 * is if it is a peg reference then we get the peg instance.  Otherwise we must
			 * go join across to find the rolled up peg value */
			if (info.isPeg()) {
				sbhTableName = getSBHTableName(info.getTableName(), interval);
			}
			else {
				sbhTableName = getEntityBusyHourTableName(fieldHelper.getEntityTable(info.getEntity().entityId(), info.getColumnName()), interval);
			}

			sbhViewName = sbhTableName + "_V";
			String shortName = (String) fullToShort.get(sbhTableName);

			if (shortName == null) {
				tableCounter++;
				if (!info.isPeg()) {
					shortName = "entity_dbh" + tableCounter;

				}
				else {
					shortName = "dbh" + tableCounter;
				}
				fullToShort.put(sbhTableName, shortName);
				TableInfo tInfo = new TableInfo();
				tInfo.setJoinKey(info.getTableJoinKey());
				tInfo.setTableName(sbhTableName);
				shortToFull.put(shortName, tInfo);
			}

			fieldInfoList.add(info);
			shortNamesList.add(shortName);
			KPIColumnDesc kpiCol = new KPIColumnDesc();
			kpiCol.setEntityName(info.getEntity().entityName());
			kpiCol.setFullName(info.getFieldName());
			kpiColDescList.add(kpiCol);

			ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
			if (viewKPIColDescList == null) {
				viewKPIColDescList = new ArrayList();
				kpiColDescListMap.put(sbhViewName, viewKPIColDescList);
			}
			viewKPIColDescList.add(kpiCol);

		}

		Iterator kpiColDescListMapItr = kpiColDescListMap.keySet().iterator();
		while (kpiColDescListMapItr.hasNext()) {
			sbhViewName = (String) kpiColDescListMapItr.next();
			ArrayList viewKPIColDescList = (ArrayList) kpiColDescListMap.get(sbhViewName);
			fieldNameMangler.getColumnAliases((KPIColumnDesc[]) viewKPIColDescList.toArray(new KPIColumnDesc[viewKPIColDescList.size()]), sbhViewName);
		}

		for (int i = 0; i < kpiColDescList.size(); i++) {
			FieldInfo info = (FieldInfo) fieldInfoList.get(i);
			// UDC fields use their raw column name as the alias, not a mangled alias.
			String alias = info.isUDC() ? info.getColumnName() : ((KPIColumnDesc) kpiColDescList.get(i)).getAlias();
			query += (",\n " + shortNamesList.get(i) + "." + info.getColumnName() + " " + alias + " /* " + info.getFieldName() + " */");
			logger.debug("Alias is: " + alias);
			logger.debug("Query is: " + query);
		}

		/* Add the FROM clause, including all the table names as needed. */
		query += ("\n FROM  " + innerTable.toString());
		it = shortToFull.keySet().iterator();
		tableCounter = 0;
		while (it.hasNext()) {
			tableCounter++;
			String shortName = (String) it.next();
			TableInfo tInfo = (TableInfo) shortToFull.get(shortName);
			query += (",\n " + tInfo.getTableName() + "  " + shortName);
		}

		/* Add the JOIN clause for SBH table, NC table. */
		query += "\n WHERE  \n ";
		it = shortToFull.keySet().iterator();
		tableCounter = 0;
		boolean first = true;
		while (it.hasNext()) {
			tableCounter++;
			String shortName = (String) it.next();

			// The first table needs no leading AND because this WHERE clause has no fixed first
			// condition.
			if (!first) {
				query += " AND ";
			}

			first = false;
			// Busy hour tables join to the subquery on the child's FDN attribute, not on nc_id,
			// with outer joins so subquery rows with no KPI data are still kept.
			query += (" " + shortName + "." + child.getFdnAttr() + "(+) = " + "sbh." + child.getFdnAttr());
			query += (" \n AND ");
			query += (" " + shortName + ".tstamp(+) = sbh.bh_busy_hour \n ");
		}

		if (timescope != null) {
			query += " AND bh_busy_hour between ? and ?";
		}
		if (interval.getOrdinal() == BusyHourInterval.DAILY.getOrdinal()) {
			query += " order by TRUNC(bh_busy_hour) desc, bh_key, rank";
		}
		else if (interval.getOrdinal() == BusyHourInterval.WEEKLY.getOrdinal()) {
			query += " order by trunc(NEXT_DAY(bh_busy_hour, '" + startOfWeek + "') - 7) desc, bh_key, rank";
		}
		else {
			query += " order by TRUNC(bh_busy_hour , 'MM') desc, bh_key, rank";
		}

		return query;

	}

	/**
	 * Deletes this view at this interval
	 * 
	 * @param sbhName
	 * @param interval
	 */
	public void deleteView(String sbhName, BusyHourInterval interval) throws SQLException {
		String viewName = getViewName(sbhName, interval);
		String query = "DROP VIEW " + viewName;
		logger.info("Deleting view " + query);

		Statement stmt = null;
		try {
			Connection conn = getDDLConnection();
			stmt = conn.createStatement();
			stmt.execute(query);
		}
		catch (SQLException e) {
			// Oracle error 942 (table or view does not exist) is treated as success, so dropping a
			// view that was never created or was already dropped does not fail the caller.
			if (e.getErrorCode() == 942) {
				logger.info("Was asked to delete view that did not exist " + viewName);
			}
			else {
				throw e;
			}
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Loads the persisted mangling information for the specified context
	 * 
	 * @throws SBHModelException
	 */
	protected void loadMangler(String context) throws SBHModelException {
		try {
			mangler.load(context, manglePersist);
		}
		catch (PersistenceException pe) {
			logger.error(pe);
			throw new SBHModelException("sbh.mangle.load.failed", new Object[] {}, pe);
		}
	}

	/**
	 * Clears the persisted mangling information for the specified context
	 * 
	 * @throws SBHModelException
	 */
	protected void clearMangler(String context) throws SBHModelException {
		try {
			mangler.clearPersistence(context, manglePersist);
		}
		catch (PersistenceException pe) {
			logger.error(pe);
			throw new SBHModelException("sbh.mangle.persist.failed", new Object[] {}, pe);
		}
	}

	/**
	 * Persists the current mangling updates
	 * 
	 * @throws SBHModelException
	 */
	protected void persistMangler() throws SBHModelException {
		try {
			mangler.saveUpdates(manglePersist);
		}
		catch (PersistenceException pe) {
			logger.error(pe);
			throw new SBHModelException("sbh.mangle.persist.failed", new Object[] {}, pe);
		}
	}

	/**
	 * Given a table name and a busy hour interval, obtain the SBH table name associated that actually contains the busy hour data.
	 * 
	 * @param tableName
	 * @param interval
	 * @return
	 */
	private String getSBHTableName(String tableName, BusyHourInterval interval) {
		int lastUnder = tableName.lastIndexOf("_");
		// Everything from the last underscore on is dropped and replaced by the interval's table
		// suffix. A name with no underscore gives lastIndexOf -1 and substring throws
		// StringIndexOutOfBoundsException.
		String start = tableName.substring(0, lastUnder);
		return (start += SBHConstants.getTableSuffix(interval));
	}

	private String getViewName(String sbhName, BusyHourInterval interval) {
		// View names come from the single GLOBAL mangling context, capped at 24 characters before
		// the interval's view suffix is added, so the same SBH name always maps to the same view
		// across definitions.
		return mangler.mangle(GLOBAL_NAME_CONTEXT, sbhName, 24) + SBHConstants.getViewSuffix(interval);
	}

	/**
	 * Replaces the first letter after the table's last underscore with the interval's letter.
	 */
	private String getEntityBusyHourTableName(String table, BusyHourInterval interval) {
		// The only thing that matters here is to extract the suffix and
		// replace it with the new suffix we want.
		int underScore = table.lastIndexOf("_");
		char[] charTable = table.toCharArray();
		// The interval suffix is read from its second character, on the assumption that the suffix
		// starts with a separator; the first letter after the table's last underscore is
		// overwritten in place. A name with no underscore makes underScore -1, so index 0 is
		// replaced; a name ending in an underscore throws ArrayIndexOutOfBoundsException.
		charTable[underScore + 1] = SBHConstants.getTableSuffix(interval).charAt(1); // skip the suffix's leading character
		return new String(charTable);
	}

	/**
	 * Given a table name, obtain the associated SBH table names for every busy hour interval.  This is to get all SBH contexts
	 * pertaining to a single entity.
	 * @param tableName
	 */
	public List getSBHTableNames(String tableName) {
		int lastUnder = tableName.lastIndexOf("_");
		// As in getSBHTableName, the text from the last underscore on is replaced, once for each
		// interval; a name with no underscore throws here.
		String start = tableName.substring(0, lastUnder);
		ArrayList tableNames = new ArrayList();
		for (Iterator iter = BusyHourInterval.iterator(); iter.hasNext();) {
			tableNames.add(start + SBHConstants.getTableSuffix((BusyHourInterval) iter.next()));
		}
		return tableNames;
	}

	/**
	 * This walks the path returned by dictionary.isEntityAbove. Each field is set equal to the FDN
	 * of the next field's entity, and the last one is set equal to the parent's FDN. It throws
	 * IllegalArgumentException when parent and child are not related.
	 */
	private String getEntityJoin(WmEntity parent, WmEntity child, StringBuffer ncTables) throws WmDictionaryException {
		EntityConnection ec = dictionary.isEntityAbove(parent, child);
		if (ec == null) {
			throw new IllegalArgumentException("No relationship found for parent [" + parent.entityName() + "] and child [" + child.entityName() + "]");
		}
		WmNCField[] fields = ec.getPath();

		StringBuffer join = new StringBuffer();

		for (int i = 0; i < fields.length; i++) {
			if (i != 0) {
				join.append(" AND ");
			}
			join.append(fields[i].fieldName()).append(" = ");
			if (i + 1 == fields.length) {
				join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());
				ncTables.append(", ").append(parent.getEntTable());
			}
			else {
				join.append(fields[i + 1].entity().getEntTable()).append(".").append(fields[i + 1].entity().getFdnAttr());
			}
			ncTables.append(", ").append(fields[i].tableName());
		}
		return join.toString();
	}

	public void commit() throws SQLException {
		if (DDLconn != null) {
			DDLconn.commit();
		}
	}

	public void rollback() {
		if (DDLconn != null) {
			try {
				DDLconn.rollback();
			}
			catch (SQLException e) {
				logger.error(e);
			}
		}
		// The connection is released and cleared even when the rollback fails, so the next DDL
		// call opens a new direct connection.
		ConnectionProvider.releaseConnection(DDLconn);
		DDLconn = null;
	}

	/**
	 * @param entity 
	 * @param tableName the part table this entity reports on.
	 * @return A list of KPIColumnDesc objects, one for each column in this part table able
	 * to be included in views.
	 * @throws SBHModelException
	 */
	public List getColumnsForView(WmEntity entity, String tableName) throws SBHModelException {
		SBHEntityViewColumnsQueryBuilder queryBuilder = new SBHEntityViewColumnsQueryBuilder(tableName);

		String sql = queryBuilder.getSql();
		if (logger.isDebugEnabled())
			logger.debug("Looking for view columns: " + sql);

		Statement stmt = null;
		ResultSet rs = null;

		ArrayList cols = new ArrayList();
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {

				KPIColumnDesc col = new KPIColumnDesc();
				col.setSourceName(rs.getString(1));
				String fieldName = rs.getString(2);
				String entityName = rs.getString(3);
				col.setFullName(fieldName);
				col.setEntityName(entityName);
				cols.add(col);
				if (logger.isDebugEnabled()) {
					logger.debug("found column: " + col.getSourceName() + " (from field: " + fieldName + ")");
				}
			}
		}
		catch (SQLException e) {
			logger.error("Error while executing: " + sql + ". Reason: " + e.getMessage(), e);
			throw new SBHModelException("sbh.lookup.entity.bhtable", new Object[] { entity.entityName() }, e);
		}
		finally {
			WmSqlUtil.close(rs, stmt);
		}
		return cols;
	}

	public void createEntityView(WmEntity entity, String viewName, String tableName, List cols) throws SBHModelException {
		logger.info("Updating view " + viewName);
		
		try{	
			if (cols.size() > 0)
			{
				// Now generate the column names.
				KPIColumnDesc[] kpiCols = (KPIColumnDesc[]) cols.toArray(new KPIColumnDesc [cols.size()]);
				
				// Aliases are generated and saved under the view name, which is the same context
				// getSelectStatement later uses to read them back. An empty column list skips
				// mangling, and the view then has only the FDN and busy_hour columns.
				fieldNameMangler.generateKPIColumnAliases (kpiCols, viewName);
				fieldNameMangler.save(viewName);
			}
		}
		catch (PersistenceException pe){
			logger.error(pe);
			throw new SBHModelException("sbh.entity.view.create", new Object[] { entity.entityName() }, pe);
		}

		// Now generate the DDL
		StringBuffer ddlBuffer = new StringBuffer ("CREATE OR REPLACE VIEW ");
		ddlBuffer.append(viewName); 
		ddlBuffer.append("\n AS SELECT ");

		// put the entity identifier first.
		ddlBuffer.append(entity.getFdnAttr()).append(", tstamp busy_hour ");

		for (int j = 0; j < cols.size(); j++)
		{
			KPIColumnDesc kpiCol = (KPIColumnDesc) cols.get(j);
			
			ddlBuffer.append(", ").append(kpiCol.getSourceName()).append(" ").append(kpiCol.getAlias());
			
			// bump to a new line every 4 columns for easier reading.
			if (j % 4 == 0)
			{
				ddlBuffer.append("\n");
			}
		}
		
		// continue on and finish the rest.
		ddlBuffer.append("\nFROM " + tableName);
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Executing view create SQL \n[" + ddlBuffer + "]");
		}

		Statement s = null;
		try
		{
			s = getDDLConnection().createStatement();
			s.execute(ddlBuffer.toString());
		}
		catch (SQLException sqle)
		{
			logger.error(sqle);
			throw new SBHModelException("sbh.entity.view.create", new Object [] {entity.entityName()}, sqle);
		}
		finally
		{
			WmSqlUtil.closeStatement(s);
		}

	}

	public void createEntityViews(Connection conn, Map entityTables) throws SBHModelException {
		for (Iterator iter = entityTables.values().iterator(); iter.hasNext();) {
			EntityTablesMapping m = (EntityTablesMapping) iter.next();
			WmEntity entity = m.getEntity();
			List tables = m.getTables();
			int size = tables.size();
			for (int i = 0; i < size; i++) {
				String tableName = (String) tables.get(i);
				List cols = getColumnsForView(entity, tableName);
				
				// The daily entity busy hour name is derived from the part table. The weekly and
				// monthly names are derived from the daily one, and each view selects from its
				// own table.
				String dbhTable = getEntityBusyHourTableName(tableName, BusyHourInterval.DAILY);
				String dbhView = SBHNamingUtils.convertToViewName(dbhTable);
				createEntityView(entity, dbhView, dbhTable, cols);
				
				String wbhTable = SBHNamingUtils.convertToWBH(dbhTable);
				String wbhView = SBHNamingUtils.convertToViewName(wbhTable);
				createEntityView(entity, wbhView, wbhTable, cols);
				
				String mbhTable = SBHNamingUtils.convertToMBH(dbhTable);
				String mbhView = SBHNamingUtils.convertToViewName(mbhTable);
				createEntityView(entity, mbhView, mbhTable, cols);
			}
		}
	}

}
