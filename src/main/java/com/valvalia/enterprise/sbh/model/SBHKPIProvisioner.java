package com.valvalia.enterprise.sbh.model;

import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.pm.vmm.exception.VMMException;
import com.valvalia.pm.vmm.service.DictionaryServiceImpl;
import com.valvalia.pm.vmm.service.dictionary.TableManager;
import com.valvalia.pm.vmm.service.spi.dictionary.model.ExpressionData;
import com.valvalia.pm.vmm.service.summary.KPIDefinition;
import com.valvalia.sbh.BusyHourDefinitionType;
import com.valvalia.vmm.dbservice.impl.DefaultJdbcTemplateImpl;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.kpi.Rate;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Will create/update KPI field metadata for SBH definitions.
 */
public class SBHKPIProvisioner {
	private static final Logger _logger = LogHelper.getLogger(SBHKPIProvisioner.class);
	private static final Rate[] sbhRates = {Rate.daily, Rate.weekly, Rate.monthly};
	
	private Connection conn = null;
	private DictionaryServiceImpl dictionary = null;
	
	public SBHKPIProvisioner (Connection conn) {
		this(conn, true);
	}
	
	public SBHKPIProvisioner (Connection conn, boolean useUUIDsForColumnNames) {
		if (conn == null) {
			throw new NullPointerException("Connection argument is null!");
		}
		
		this.conn = conn;
		TableManager tableManager = new TableManager(true, useUUIDsForColumnNames);
		DefaultJdbcTemplateImpl jdbcTemplate = new DefaultJdbcTemplateImpl();
		jdbcTemplate.setConnection(conn);
		dictionary = new DictionaryServiceImpl(tableManager, jdbcTemplate, useUUIDsForColumnNames);
		dictionary.setConnection(conn);		
	}
	
	/**
	 * Order matters: new mappings are merged before stale ones are removed, and orphan cleanup
	 * runs only after removal so its association counts exclude this definition.
	 */
	public void provisionKPIs (BusyHourDefinitionType bhDefinition, FieldInfo[] fields) throws SBHModelException {		
		List previouslyAssociatedFieldIds = null;
		List finallyAssociatedFieldIds = new ArrayList();
		Set associatedEntityIds = new HashSet();
		// Get fields already associated to this SBH from the DB, filling previouslyAssociatedFieldIds
		try {
			previouslyAssociatedFieldIds = readSBHFieldAssociations(bhDefinition.getName());
			if (_logger.isDebugEnabled()) {
				if ((previouslyAssociatedFieldIds == null) || previouslyAssociatedFieldIds.isEmpty()) {
					_logger.debug("No fields currently associated with SBH Definition [" + 
						bhDefinition.getName() + "]");
				} else {
					_logger.debug(previouslyAssociatedFieldIds.size() + 
						" fields currently associated with SBH Definition [" + 
						bhDefinition.getName() + "]");
				}
			}
		} catch (SQLException sqle) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Unexpected SQLException [" + sqle.getErrorCode() + 
					": " + sqle.getLocalizedMessage() + "]", sqle);
			}
			throw new SBHModelException("general.sql.error", 
				new String[]{String.valueOf(sqle.getErrorCode())}, sqle);
		}
		
		// For each field to be associated, check if such a KPI definition exists already and create it if necessary. 
		boolean newKPIsProvisioned = false;
		// Each createKPI call removes the ids it reuses from previouslyAssociatedFieldIds, so
		// afterwards that list holds only ids no longer wanted by this definition.
		for (int i=0; i<fields.length; i++) {			
			newKPIsProvisioned |= createKPI(fields[i], previouslyAssociatedFieldIds, finallyAssociatedFieldIds, 
												associatedEntityIds);
		}
		
		// Associate kpi field ids with this SBH Definition
		try {
			addSBHFieldAssociations(bhDefinition.getName(), finallyAssociatedFieldIds);
		} catch (SQLException sqle) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Unexpected SQLException [" + sqle.getErrorCode() + 
					": " + sqle.getLocalizedMessage() + "]", sqle);
			}
			throw new SBHModelException("general.sql.error", 
				new String[]{String.valueOf(sqle.getErrorCode())}, sqle);
		}
		
		// Disassociate kpi field ids previously associated to this SBH Definition (if necessary)
		try {
			// Deletes only ids not claimed again by any field above; a null list from the read
			// means nothing to remove.
			removeSBHFieldAssociations(bhDefinition.getName(), previouslyAssociatedFieldIds);
 		} catch (SQLException sqle) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Unexpected SQLException [" + sqle.getErrorCode() + 
					": " + sqle.getLocalizedMessage() + "]", sqle);
			}
			throw new SBHModelException("general.sql.error",
				new String[]{String.valueOf(sqle.getErrorCode())}, sqle);
		}
		// Remove kpi field definitions (and corresponding column definitions) which are not associated to any SBH Definitions
		removeRedundantSBHKPIs(previouslyAssociatedFieldIds);
				
		// Associate any necessary entities 
		try {
			addSBHEntityAssociations(bhDefinition.getName(), associatedEntityIds);
		} catch (SQLException sqle) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Unexpected SQLException [" + sqle.getErrorCode() + 
					": " + sqle.getLocalizedMessage() + "]", sqle);
			}
			throw new SBHModelException("general.sql.error", 
				new String[]{String.valueOf(sqle.getErrorCode())}, sqle);
		}
		
		// Expressions are recompiled only when at least one field definition was added; reusing
		// existing ones leaves compilation alone.
		if (newKPIsProvisioned) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("New KPIs provisioned, compiling expressions.");
			}
			compileExpressions();			
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No new KPIs provisioned");
			}			
		}
	}
	
	/**
	 * A null definition is silently ignored. The read list doubles as the orphan candidates, so
	 * the mappings must be removed before the counts in removeRedundantSBHKPIs are taken.
	 */
	public void unprovisionKPIs (BusyHourDefinitionType bhDefinition) throws SBHModelException {
		if (bhDefinition == null) {
			return;
		}
		_logger.debug("unprovisionKPIs() for " + bhDefinition.getName());
		String sbhName = bhDefinition.getName();
		List associatedFieldIds = null;
		try {							
			// Disassociate entities from this SBH Definition
			removeSBHEntityAssociations(sbhName);

			// Disassociate kpi fields from this SBH Definition and delete orphaned ones.
			associatedFieldIds = readSBHFieldAssociations(sbhName);
			removeSBHFieldAssociations(sbhName, associatedFieldIds);
			removeRedundantSBHKPIs(associatedFieldIds);
			
		} catch (SQLException sqle) {
			_logger.error("Unexpected SQLException [" + sqle.getErrorCode() + 
				": " + sqle.getLocalizedMessage() + "]", sqle);
			throw new SBHModelException("general.sql.error", 
				new String[]{String.valueOf(sqle.getErrorCode())}, sqle);
		}		
	}
	
	/**
	 * Creates KPI DEFINITION and KPI column definitions, if they do not already exist.
	 * 
	 * @param field defining the FieldInfo for which a KPI is to be created.
	 * @param previouslyAssociatedFieldIds will be modified, removing fieldIds to which a KPI for this field was provisioned.
	 * @param finallyAssociatedFieldIds will be modified, appending fieldIds to which a KPI for this field was provisioned.
	 * @return boolean true if KPIs were created; false if they already existed
	 * @throws SBHModelException
	 */
	protected boolean createKPI (FieldInfo field, List previouslyAssociatedFieldIds, 
			List finallyAssociatedFieldIds, Set associatedEntityIds)
		throws SBHModelException {
		boolean kpiCreated = false;
		try {
			ExpressionData expression = null;
			// A UUID lookup is used only for non-UDC fields with a non-blank UUID; a null field
			// group throws here and surfaces as a provisioning failure.
			if (!field.getFieldGroup().equalsIgnoreCase("UDC") && 
					field.getUuid() != null && 
					field.getUuid().trim().length() > 0) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Retrieving ExpressionField from " + 
						"FieldName [" + field.getFieldName() + "], " +
						"Entity [" + field.getEntity().entityName() + "], " +
						"UUID [" + field.getUuid() + "]");
				}
				expression = dictionary.retrieveExpressionField(
					field.getEntity().entityName(), 
					field.getFieldName(), 
					field.getUuid());				
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Retrieving ExpressionField from " + 
						"FieldName [" + field.getFieldName() + "], " +
						"Entity [" + field.getEntity().entityName() + "]");
				}
				expression = dictionary.retrieveExpressionField(
					field.getEntity().entityName(), 
					field.getFieldName());
			}
			
			// A field missing from the dictionary aborts provisioning for the whole definition;
			// the outer catch rewraps this exception as a field failure.
			if (expression == null) {
				// expression could not be retrieved; we cannot base the provisioning
				// of KPIs on this field. Report error to client for user notification.
				if (_logger.isDebugEnabled()) {
					_logger.debug("Failed to retrieve ExpressionField [" + 
						field.getFieldName() + "] of entity [" + 
						field.getEntity().entityName() + "]");
				}
				throw new SBHModelException("sbh.kpiprovisioning.failed.findfield", 
					new String[]{field.getFieldName(), field.getEntity().entityName()}, null);
			}
			
			// Remove vendor for udc fields
			if ("UDC".equals(expression.getGroup())) {
				expression.setVendor("");
			}
			
			// Be sure we're using field IDs for visible names and columns
			dictionary.setUseFieldIdsForColumns(true);
			
			// Remove tech pack info
			expression.setTechPack(-1);
			
			// Rollup fields are based on the focal entity, with the field's own entity prefixed to
			// the classifier; only the focal entity is associated.
			if (field.isRollup()) {
				// for subentity KPIs, need to use rollup classifier syntax
				expression.setClassifier(
					(expression.getClassifier() == null ? field.getEntity().entityName() : field.getEntity().entityName() + "."
							+ expression.getClassifier())
										);

				// Base entity will be field's focal entity
				expression.setEntity(field.getFocalEntity().entityName());
				
				// Associate the focal entity
				associatedEntityIds.add(new Long(field.getFocalEntity().entityId()));
			} else {
				
				WmEntity focalEntity = field.getFocalEntity();
				WmEntity entity = field.getEntity();
				
				// Associates the field's entity and walks up its parents until the focal entity;
				// if the focal entity is not an ancestor, every ancestor up to the root is added.
				associatedEntityIds.add(new Long(entity.entityId()));
				
				// Associate the focal entity and every parent of the field's entity below it
				if (!entity.equals(focalEntity)) {
					associatedEntityIds.add(new Long(focalEntity.entityId()));
					entity = entity.parent();
					while (entity != null && !entity.equals(focalEntity)) {
						associatedEntityIds.add(new Long(entity.entityId()));
						entity = entity.parent();
					}				
				}
			}
			
			// Now add an expression and column field for each rate
			for (int i=0; i<sbhRates.length; i++) {
				// transform group name
				String sbhGroup = sbhRates[i].getShortCode() + (field.isDeterminer() ? "SBHD" : "SBHV");
				expression.setGroup(sbhGroup);
				
				// transform table name 
				String tableName = transformTableNameForSBHRate(field.getTableName(), sbhRates[i]);					
				expression.setTable(tableName);
								
				// UUID-based column matching wins whenever a UUID is present; otherwise the raw
				// column name must equal the incremental column name.
				if (field.getUuid() != null && field.getUuid().trim().length() > 0) { 
					// if UUID-based column names are being used, then use UUID for matching column name; 					
					expression.setUUID(field.getUuid());
				} else {
					// pilot column names are based on identical column names between raw and incremental tables
					expression.setLogicalColumnNamne(field.getColumnName());
				}			

				ExpressionData sbhKPIExpression =
					dictionary.retrieveExpressionField(expression.getEntity(), expression.getFullName());
				
				Long expFieldId = null;				
				// Existing KPI definitions are reused, so repeated provisioning is idempotent and
				// kpiCreated stays false.
				if (sbhKPIExpression == null) {
					// Create the expression KPI
					// there is no pre-existing summary kpi to base the definition on;
					// therefore we need to generate the definition
					expression.generateCalcSource();
					expFieldId = new Long(dictionary.addExpressionField(expression, true));
					
					// Create the column KPI
					dictionary.addColumnField(expression);
					kpiCreated = true;
				} else {
					expFieldId = new Long(sbhKPIExpression.getId());		
				}
				
				// Claimed ids are removed from the previous list so they are neither disassociated
				// nor treated as orphans.
				if (previouslyAssociatedFieldIds != null) {
					previouslyAssociatedFieldIds.remove(expFieldId);
				}
				finallyAssociatedFieldIds.add(expFieldId);				
			} 			
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("unable to provision sbh kpi [" + field.getFieldName() +
					"]. Reason:" + 	e.getMessage(), e);
			}
			throw new SBHModelException("sbh.kpiprovisioning.failed.field", 
				new String[]{field.getFieldName(), e.getMessage()}, e);
		}
		return kpiCreated;
	}
	
	/**
	 * @param fieldIds a List of fields that are candidates for removal from the system.
	 * 	They will be removed if they are associated with no other SBH Definitions  
	 * @throws SBHModelException
	 */
	protected void removeRedundantSBHKPIs (List fieldIds) throws SBHModelException {
		// Null or empty input is a no-op.
		if (fieldIds == null || fieldIds.isEmpty()) {
			return;
		}
		
		Iterator fieldIdsItr = fieldIds.iterator();	
		while (fieldIdsItr.hasNext()) {
			long fieldId = ((Long)fieldIdsItr.next()).longValue();
			
			int associationCount = 0;
			try {
				associationCount = countSBHFieldAssociations(fieldId);
				// A field is deleted only when no busy hour definition maps to it any more; its
				// matching column definition is deleted first when found.
				if (associationCount == 0) {
					// No longer associated with any SBH Definition, remove field and corresp. column
					KPIDefinition exprField =
						dictionary.retrieveExpressionFieldById(fieldId);
					KPIDefinition columnField = 
						dictionary.retrieveColumnField(exprField.getEntity(), 
						exprField.getUnparsedFullName());					
					if (columnField != null) {
						dictionary.deleteFieldDefinition(columnField.getId());
					}
					dictionary.deleteFieldDefinition(fieldId);								
				} else {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Field [" + fieldId + "] is still associated with " +
							associationCount + " Busy Hour Definition" + 
							(associationCount > 1 ? "s" : ""));
					}
				}		
			} catch (SQLException sqle) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Unexpected SQLException [" + sqle.getErrorCode() + 
							": " + sqle.getLocalizedMessage() + "]", sqle);
				}				
				throw new SBHModelException("general.sql.error",
					new String[]{String.valueOf(sqle.getErrorCode())}, sqle);			
			} catch (VMMException vmme) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Failed to unprovision field [" + String.valueOf(fieldId) + 
						"]; Reason[" + vmme.getLocalizedMessage() + "]", vmme);
				}
				throw new SBHModelException("sbh.kpiprovisioning.failed.vmm.unprovision", 
						new String[]{String.valueOf(fieldId), vmme.getLocalizedMessage()}, vmme);			
			}
		}				
	}
	
	/**
	 * Compiles expressions
	 * 
	 * @throws SBHModelException
	 */
	protected void compileExpressions () throws SBHModelException {
		try {
			dictionary.compileExpressions();
		} catch (Exception e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Failed to compile field expressions [" + e.toString() + "]", e);
			}
			throw new SBHModelException("sbh.kpiprovisioning.failed.compileexpressions",
				new String[]{e.getMessage()}, e);
		}
	}
	
	/**
	 * Transforms the table name of a Raw Table into the corresponding Incremental SBH
	 * table name, based on the prescribed rate (daily, weekly, monthly, etc.)
	 * 
	 * @param tableName
	 * @param rate
	 * @return transformed table name for SBH with Busy Hour Rate
	 */
	protected static String transformTableNameForSBHRate (String tableName, Rate rate) {
		// Find last occurrence of '_'
		int lastUnderscoreIdx = tableName.lastIndexOf('_');
		if (lastUnderscoreIdx != -1) {
			// Separate original table name prefix and suffix
			// Insert incremental Busy Hour table prefix
			String tableNameMain = tableName.substring(0, lastUnderscoreIdx);
			String tableSuffix = tableName.substring(lastUnderscoreIdx + 1);
			if (tableSuffix.length() > 3) {
				return tableNameMain + "_" + rate.getShortCode() + "BH" + tableSuffix.substring(3);				
			} else {
				return tableNameMain + "_" + rate.getShortCode() + "BH";
			}
		} else {
			IllegalArgumentException iae = new IllegalArgumentException("tableName expected " +
				"to contain suffix follwing final '_' char");
			if (_logger.isDebugEnabled()) {
				_logger.debug("Failed to transform table name [" + tableName + "] with Rate [" + rate + "]; Reason [" + iae + "]", iae);
			}
			throw iae;
		}
	}
	
	/**
	 * Returns a list of field ids with which the Busy Hour Definition is 
	 * currently associated, if any. Null if no dependencies are found.
	 * 
	 * @param sbhName
	 * @return List of field IDs, null if none found.
	 */
	private List readSBHFieldAssociations (String sbhName) throws SQLException {
		ArrayList fieldIds = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {			
			ps = conn.prepareStatement(
					"SELECT m.field_id FROM sbh_field_mapping m, sbh_definition d " + 
					"WHERE m.sbh_id = d.sbh_id " + 
					"AND d.sbh_name = ?");
			ps.setString(1, sbhName);
			rs = ps.executeQuery();
			if (rs.next()) {
				fieldIds = new ArrayList();
				do {
					fieldIds.add(new Long(rs.getLong(1)));
				} while (rs.next());				 
			}
		} finally {
			WmSqlUtil.close(rs);
			WmSqlUtil.close(ps);
		}
		return fieldIds;
	}	
		
	private void addSBHFieldAssociations (String sbhName, List fieldIds) throws SQLException {
		if (fieldIds == null || fieldIds.isEmpty()) {
			return;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Creating " + fieldIds.size() + 
				" field associations for SBH Definition [" + sbhName + "]");
		}
		PreparedStatement ps = null;
		try {
			// MERGE inserts the mapping only if it does not exist yet.
			String sql = "MERGE INTO sbh_field_mapping m " + 
				"USING (SELECT sbh_id from sbh_definition where sbh_name = ?) s ON " +
				"(m.sbh_id = s.sbh_id and m.field_id = ?) " + 
				"WHEN NOT MATCHED THEN INSERT " +
				"(sbh_id, field_id) VALUES (s.sbh_id, ?)";
			ps = conn.prepareStatement(sql);
			
			Iterator fieldIdsItr = fieldIds.iterator();
			while (fieldIdsItr.hasNext()) {				
				long fieldId = ((Long)fieldIdsItr.next()).longValue();				
				ps.setString(1, sbhName);
				ps.setLong(2, fieldId);
				ps.setLong(3, fieldId);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			WmSqlUtil.close(ps);
		}		
	}	
	
	/**
	 * Removes one mapping per id in a single batch; null or empty input is a no-op.
	 */
	private void removeSBHFieldAssociations(String sbhName, List fieldIds) throws SQLException {
		if (fieldIds == null || fieldIds.isEmpty()) {
			return;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Removing " + fieldIds.size() + " old field associations for SBH Definition [" + sbhName + "]");
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("DELETE FROM sbh_field_mapping where sbh_id = " + 
				"(SELECT sbh_id FROM sbh_definition WHERE sbh_name = ?) AND field_id = ?");
			Iterator fieldIdsItr = fieldIds.iterator();
			while (fieldIdsItr.hasNext()) {
				long fieldId = ((Long)fieldIdsItr.next()).longValue();					
				ps.setString(1, sbhName);
				ps.setLong(2, fieldId);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			WmSqlUtil.close(ps);
		}		
	}
	
	private int countSBHFieldAssociations(long fieldId) throws SQLException {		
		Statement s = null;
		ResultSet rs = null;
		try {			
			s = conn.createStatement();
			rs = s.executeQuery("SELECT COUNT(*) FROM sbh_field_mapping where field_id = " + fieldId);
			// COUNT(*) always returns one row, so next() is not checked.
			rs.next();			
			return rs.getInt(1);
		} finally {
			WmSqlUtil.close(rs);
			WmSqlUtil.close(s);
		}
	}
	
	/**
	 * Entity mappings are replaced wholesale, deleting all old rows before inserting the new set;
	 * an empty set returns early and keeps the old mappings.
	 */
	private void addSBHEntityAssociations (String sbhName, Set entityIds) throws SQLException {
		if (entityIds == null || entityIds.isEmpty()) {
			return;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Creating " + entityIds.size() + " entity associations for SBH Definition [" + sbhName + "]");
		}
		PreparedStatement ps = null;
		try {
			String deleteSQL = 
				"DELETE FROM sbh_entity_mapping " +
				"WHERE sbh_id = (SELECT sbh_id from sbh_definition where sbh_name = ?)";
			String insertSQL = 
				"INSERT INTO sbh_entity_mapping " +
				"(sbh_id, entity_id) VALUES (" +
				"(SELECT sbh_id FROM sbh_definition WHERE sbh_name = ?), ?)";
			// Clear existing associations for this Busy Hour
			ps = conn.prepareStatement(deleteSQL);
			ps.setString(1, sbhName);
			ps.executeUpdate();
			WmSqlUtil.close(ps);
			
			// Add new associations
			ps = conn.prepareStatement(insertSQL);			
			Iterator entityIdsItr = entityIds.iterator();
			while (entityIdsItr.hasNext()) {				
				long entityId = ((Long)entityIdsItr.next()).longValue();				
				ps.setString(1, sbhName);
				ps.setLong(2, entityId);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			WmSqlUtil.close(ps);
		}		
	}  
	
	/**
	 * Removes every entity mapping of the named definition; an unknown name deletes nothing.
	 */
	private void removeSBHEntityAssociations (String sbhName) throws SQLException {		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Removing entity associations for SBH Definition [" + sbhName + "]");
		}
		PreparedStatement ps = null;
		try {
			String deleteSQL = 
				"DELETE FROM sbh_entity_mapping " + 
				"WHERE sbh_id = (SELECT sbh_id from sbh_definition where sbh_name = ?)";			
			ps = conn.prepareStatement(deleteSQL);
			ps.setString(1, sbhName);
			ps.executeUpdate();			
		} finally {
			WmSqlUtil.close(ps);
		}			
	}
}
