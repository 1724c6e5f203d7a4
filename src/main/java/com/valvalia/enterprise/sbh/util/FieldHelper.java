/*
 * Turns the fields named by a busy hour definition (its determiner and its value list) into
 * FieldInfo objects by looking them up in the expression dictionary and working out rollup, join
 * key, table names, traffic tables and either a mangled column alias for UDC fields or a UUID for
 * the others. The constructor must run first: it reads entity column mappings and secondary key
 * groups from the database and loads the column name manglers. The public lookups go through
 * findField or findFields to adaptWmCalcFieldtoFieldInfo, which calls getTables and, for compound
 * expressions, the recursive getTrafficTables. Value field lists are cached per definition name,
 * and isValid keeps per-entity verdicts, so one instance carries state across calls.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.model.persist.SBHEntityTableManager;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourFieldType;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.DefaultSmasher;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.ManglingPersister;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.WmVendorNameField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldHelper {
    /**
     * Used for every entity and field lookup; its own connection, not conn, is the one findUuid
     * queries.
     */
    private WmProspectDictionary dictionary = null;
    private static final Logger logger = LogHelper.getLogger(FieldHelper.class);
    /**
     * Maps an Integer entity id to an inner map of column name to table name, filled once by
     * loadEntityTableFieldMap and read only by getEntityTable.
     */
    private Map entities = new HashMap();
    /**
     * Cache keyed by definition name holding the filtered value-field lists from
     * getAllBhValueFields; nothing shown clears it, so a later definition with the same name gets
     * the first list back.
     */
    private Map bhValuesMap = new HashMap();
    /**
     * Maps a table name to the SecondaryKeyGroup built from its secondary key rows.
     */
    private Map secondaryKeys = new HashMap();
    /**
     * validEntities and invalidEntities memoize isValid by field entity alone, not by the pair, so
     * a verdict reached for one focal entity is returned for any focal entity checked later by
     * this instance.
     */
    private ArrayList validEntities = new ArrayList();
    private ArrayList invalidEntities = new ArrayList();
    /**
     * Loaded with the "GLOBAL" context in the constructor.
     */
    private Mangler mangler = new Mangler(new DefaultSmasher(true, false), true, false, false);
    /**
     * Produces the column alias for UDC fields in adaptWmCalcFieldtoFieldInfo.
     */
    private FieldNameMangler fieldMangler = null;
    private ManglingPersister manglePersist = null;
    private SBHEntityTableManager entityTableManager = null;
    /**
     * Kept for the UDC dependency query in getTrafficTablesForUDC.
     */
    private Connection conn = null;

    /**
     * Loads the entity column and secondary key mappings and sets up the column name manglers.
     *
     * @param conn
     * @param dictionary
     */
    public FieldHelper(Connection conn, WmProspectDictionary dictionary) throws SQLException {
        this.dictionary = dictionary;
        this.conn = conn;
        // A failure in this load is only logged, while a failure in loadSecondaryKeyGroups on the
        // next line aborts construction with the SQLException.
        loadEntityTableFieldMap(conn);
        loadSecondaryKeyGroups(conn);
        manglePersist = new DefaultSQLPersister(conn);
        // PersistenceException is rethrown as an unchecked IllegalStateException carrying only the
        // message, so the cause's stack trace is not kept.
        try {
            entityTableManager = new SBHEntityTableManager(conn);
            fieldMangler = new FieldNameMangler(manglePersist, true, false, false);
            mangler.load("GLOBAL", manglePersist);
        } catch (PersistenceException pe) {
            throw new IllegalStateException(pe.getMessage());
        }
        // The persister, field mangler and global load are built again on the same connection, so
        // the instances left after construction are the ones from this block; entityTableManager
        // keeps the persister from the first block.
        manglePersist = new DefaultSQLPersister(conn);
        try {
            fieldMangler = new FieldNameMangler(manglePersist, true, false, false);
            mangler.load("GLOBAL", manglePersist);
        } catch (PersistenceException pe) {
            throw new IllegalStateException(pe.getMessage());
        }
    }

    /**
     * Get FieldInfo from (fieldName, entityName).
     * UUID can be optionally passed in
     *
     * @param fieldName   the field name to get
     * @param uuid        the field uuid
     * @param entityName  the entity name of the field
     * @param focalEntity the focal entity of the field (either entityName or some downstream entity)
     * @param rollup      true if the field is to be rolled up
     * @param isDeterminer true if this field is the busy hour determiner
     */
    public FieldInfo findField(String fieldName, String uuid, String entityName, String focalEntity,
                               boolean rollup, boolean isDeterminer) throws WmDictionaryException, SQLException {
        logger.debug("findField() " + entityName + "." + fieldName);
        WmEntity entity = null;
        // The looked-up entity is passed on unchecked, and the overload calls entityName() on it
        // straight away.
        entity = dictionary.findEntity(entityName);
        return findField(fieldName, uuid, entity, focalEntity, rollup, isDeterminer);
    }

    /**
     * Same as above but passing WmEntity instead of entity name
     */
    public FieldInfo findField(String fieldName, String uuid, WmEntity entity, String focalEntity,
                               boolean rollup, boolean isDeterminer) throws WmDictionaryException, SQLException {
        String entityName = entity.entityName();
        WmCalcField detField = null;
        // A non-empty UUID selects the lookup by name and UUID; null or "" falls back to a lookup
        // by name alone.
        if (uuid != null && uuid.length() > 0) {
            detField = dictionary.getKPIFieldGivenNameAndUUID(entity, fieldName, uuid);
        } else {
            detField = dictionary.getKPIField(entity, fieldName);
        }
        // A missing field yields null rather than an exception; getAllBhFields turns that null
        // into a WmDictionaryException.
        if (detField == null) {
            logger.info("Field " + fieldName + " of entity " + entityName + " does not exist");
            return null;
        }
        return adaptWmCalcFieldtoFieldInfo(fieldName, uuid, entity, focalEntity, rollup, detField, isDeterminer);
    }

    /**
     * Given a BusyHourValues list return array of FieldInfo
     */
    public ArrayList<FieldInfo> findFields(BusyHourValues valueList, String focalEntity, boolean rollup,
                                           boolean isDeterminer)
        throws WmDictionaryException, SQLException {
        logger.debug("findFields() resolve bh value list size: " + valueList.getBusyHourValueCount());
        // The list is presized for every value, but entries whose field is not found in the
        // dictionary add nothing. Callers check the size against the value count to detect
        // unresolved fields.
        ArrayList<FieldInfo> resolvedFields = new ArrayList<FieldInfo>(valueList.getBusyHourValueCount());
        BusyHourValue[] valueArray = valueList.getBusyHourValue();
        // Values that carry a UUID are not resolved one by one; they are gathered as WmStoredField
        // keys so the dictionary can resolve them all in the single bulk call below.
        ArrayList<WmStoredField> fieldList = new ArrayList<WmStoredField>();
        HashMap<String,String> uuidMap = new HashMap<String, String>();
        for (int i = 0; i < valueArray.length; i++) {
            String uuid = valueArray[i].getTpFieldId();
            String fieldName = valueArray[i].getFieldName();
            WmEntity entity = dictionary.findEntity(valueArray[i].getEntity());
            if (uuid != null && uuid.length() > 0) {
                WmStoredField storedField = new WmStoredField(fieldName,entity,null, null, uuid);
                // Remembers which UUID was asked for per entity and field so it can be handed back
                // to the adapter after the bulk lookup.
                uuidMap.put(entity + "." + fieldName, uuid);
                fieldList.add(storedField);
            } else {
                // Values without a UUID are resolved here in input order; one that the dictionary
                // does not know adds nothing to the list.
                WmCalcField detField = dictionary.getKPIField(entity, fieldName);
                if (detField != null)
                    resolvedFields.add(adaptWmCalcFieldtoFieldInfo(fieldName, uuid, entity, focalEntity,
                                                                   rollup, detField, isDeterminer));
            }
        }
        // Bulk results come back as a set, so in the returned list they follow every field
        // resolved without a UUID and are not in input order.
        HashSet<WmCalcField> resolvedFieldSet = dictionary.bulkGetKPIFieldGivenNameAndUUID(fieldList);
        for (WmCalcField detField : resolvedFieldSet) {
            String mappedUUID = uuidMap.get(detField.entityName() + "." + detField.fieldName()); 
            resolvedFields.add(adaptWmCalcFieldtoFieldInfo(detField.fieldName(), 
                                  mappedUUID, detField.entity(), focalEntity, rollup, detField, isDeterminer));
        }        
        return resolvedFields;        
    }
    
    /**
     * Given a WmCalcField (resolved from the dictionary) return FieldInfo
     * We are using the input parameters (fieldName, uuid, entity, focalEntity,...) to validate 
     */
    private FieldInfo adaptWmCalcFieldtoFieldInfo(String fieldName, String uuid, WmEntity entity, String focalEntity,
                               boolean rollup, WmCalcField detField, boolean isDeterminer)
        throws WmDictionaryException, SQLException {
        // The focal entity is looked up by name here; its table and fdn attribute are used only
        // when the field is rolled up.
        WmEntity focal = dictionary.findEntity(focalEntity);
        String entityName = entity.entityName();
        FieldInfo fieldInfo = new FieldInfo();
        // A group holding exactly one calc is replaced by that calc, a group of more than one is
        // rejected, and an empty group is passed on unchanged.
        if ((Object)detField instanceof WmGroupField) {
            if ( ((WmGroupField)(Object)detField).getFields().length == 1 ) {
                detField = ((WmGroupField)(Object)detField).getFields()[0];
            } else if (((WmGroupField)(Object)detField).getFields().length > 1) {
                throw new IllegalStateException("Found more than one calc in the group " + detField.fieldName());
            }
        }
        fieldInfo.setFieldName(detField.fieldName());
        // The dictionary's name wins; a mismatch with the requested name is only logged.
        if (!detField.fieldName().equals(fieldName)) {
            logger.warn("The fieldName (" + detField.fieldName() + ") stored in the database for UUID " + uuid +
                        " does not match " + fieldName);
            fieldInfo.setFieldName(detField.fieldName());
        }
        fieldInfo.setEntity(entity);
        fieldInfo.setFieldGroup(detField.getGroup());
        fieldInfo.setPeg(false);
        // Rollup needs the field's entity to differ from the focal entity and either a rollup
        // request or the determiner flag; for entity "A" with focal "B", rollup false and
        // isDeterminer true gives true, while entity "B" gives false whatever the flags.
        fieldInfo.setRollup(!focalEntity.equals(entityName) && (rollup || isDeterminer));
        // A rolled-up field joins on the focal entity's fdn attribute, any other field on its own
        // entity's.
        String fdnAttr = fieldInfo.isRollup() ? focal.getFdnAttr() : entity.getFdnAttr();
        fieldInfo.setTableJoinKey(fdnAttr);
        fieldInfo.setAggregation(detField.aggregationType().time());
        fieldInfo.setFocalEntity(focal);
        fieldInfo.setDataType(detField.getDataType());
        // Vendor id 0 maps to type 'N', any other id to 'S'.
        if (detField.getVendor() == 0) {
            fieldInfo.setVendorType('N');
        } else {
            fieldInfo.setVendorType('S');
        }
        fieldInfo.setVendorId(detField.getVendor());

        ArrayList trafficTables = new ArrayList();
        // getTables works by side effect: besides filling trafficTables it may set fieldID,
        // tableName, uuid and peg on fieldInfo.
        getTables(fieldInfo, detField, entity, trafficTables, true);
        fieldInfo.setTrafficTables(trafficTables);

        // The table name from getTables is kept only for a peg field that is not rolled up;
        // otherwise it becomes the relevant entity table without its first three characters plus
        // "_TAB", e.g. "ENTCELL" becomes "CELL_TAB", so entity table names must be at least three
        // characters long.
        if (!fieldInfo.isPeg()) {
            if (fieldInfo.isRollup()) {
                fieldInfo.setTableName(focal.getEntTable().substring(3) + "_TAB");
            } else {
                fieldInfo.setTableName(entity.getEntTable().substring(3) + "_TAB");
            }
        }
        else if (fieldInfo.isRollup()) {
            fieldInfo.setTableName(focal.getEntTable().substring(3) + "_TAB");
        }

         //check if it is a UDC
        if (detField instanceof WmUDCField) {
            if (logger.isDebugEnabled()) {logger.debug("Field " + fieldInfo.getFieldName() +
                                                       " of entity " + entityName + " is a UDC");}
            fieldInfo.setUDC(true);
            fieldInfo.setUuid("");
            fieldInfo.setUDCSource(detField.getSource());
            if (((WmUDCField)detField).getSbhDefinitionName() != null) {
                fieldInfo.setSBHUDC(true);
            }
             // get the mangled column name
            String context = null;
            if (fieldInfo.isRollup()) {
                context = focal.getEntTable().substring(3) + "_DBH";
            } else {
                context = entity.getEntTable().substring(3) + "_DBH";
            }

            KPIColumnDesc descriptor = new KPIColumnDesc();
            descriptor.setFullName(fieldInfo.getFieldName());
            descriptor.setEntityName(fieldInfo.getEntity().entityName());
            fieldInfo.setColumnName(fieldMangler.getColumnAlias(descriptor, context));
        } else {
            // Non-UDC fields replace the column set by getTables with the UUID found for the field
            // id; findUuid returns "" when no mapping row exists.
            fieldInfo.setUuid(findUuid(fieldInfo.getFieldID()));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("found field info: " + fieldInfo.prettyPrint());
        }
        return fieldInfo;
    }

    /**
     * getTables(FieldInfo, WmField, WmEntity, ArrayList, boolean)
     *
     * Retrieve all the Traffic tables that this field might depend
     * upon. They are stored in a list so that we can create the from or
     * where clauses
     *
     * TODO: WmField is not part of Calc interface.  Need to cast to either
     * WmGroupField or WmCalcField.
     */
    protected void getTables(FieldInfo fieldInfo, WmField detField,
                             WmEntity entity,
                             ArrayList trafficTables, boolean firstLevel)
        throws SQLException {
        WmCalcField calc = null;

        // Same group rule as the adapter: one calc is unwrapped, more than one throws, and an
        // empty group leaves calc null so nothing is recorded.
        if (detField instanceof WmGroupField) {
            if ( ((WmGroupField)detField).getFields().length == 1) {
                calc = ((WmGroupField)detField).getFields()[0];
            }
            if (((WmGroupField)detField).getFields().length>1)
                throw new IllegalStateException("Found more than one calc in the group "+detField.fieldName());
        } else if (detField instanceof WmCalcField) {
            calc = (WmCalcField) detField;
        }

        if (calc != null)  {
            // Only the top-level call records the field id, so recursion into referenced calcs
            // does not overwrite it.
            if(firstLevel)
                fieldInfo.setFieldID(calc.getFieldId());
            WmExpNode expression = calc.getExpression();
            // A bare attribute reference is followed down to what it names; any other expression
            // is scanned by getTrafficTables, which records tables but never sets tableName, uuid
            // or peg.
            if (expression instanceof WmExpNamedAttributeNode) {
                WmExpNamedAttributeNode expNode = (WmExpNamedAttributeNode) expression;
                WmField innerField = expNode.getAttribute();
                if (innerField instanceof WmStoredField) {
                    WmStoredField stored = (WmStoredField) innerField;
                    // Only time-series tables count; the table name and column are written to
                    // fieldInfo, and a deeper recursive call overwrites what a shallower one
                    // wrote.
                    if (stored.getTable().isTimeSeries()) {
                        String tableName = stored.getTable().tableName();
                        fieldInfo.setTableName(tableName);
                        // Unlike getTrafficTables, this branch adds without checking for
                        // duplicates.
                        trafficTables.add(tableName);
                        fieldInfo.setUuid(stored.tableColumn());
                        //process only the original stored field
                        if (calc.getSource().startsWith("{&") && firstLevel)  {
                            fieldInfo.setPeg(true);
                        }
                    }
                } else if (innerField instanceof WmVendorNameField) {
                    // vendor name fields have no traffic tables
                } else if (innerField instanceof WmGroupField) {
                    // Referenced groups and calcs are followed with firstLevel false, so they can
                    // set table and column but not the field id or peg flag.
                    this.getTables(fieldInfo, innerField, entity, trafficTables, false);
                } else if (innerField instanceof WmCalcField) {
                    this.getTables(fieldInfo, innerField, entity, trafficTables, false);
                }
            } else {
                getTrafficTables(expression, trafficTables);
            }
        }

    }

    /**
     * getTrafficTables
     *
     * Traverse the children of an expression node to find the
     * traffic tables that the fieldInfo depends on.
     *
     * @param topnode the expression in the form of a tree.
     * @param tableNames a List of table names that this field depends on.
     */
    protected void getTrafficTables(WmExpNode topnode, List tableNames)      {
        // Only the node's own children are examined, and only named attribute children contribute
        // tables.
        List children = topnode.getChildren();
        Iterator it = children.iterator();


        while (it.hasNext()) {
            Object child = it.next();
            WmExpNamedAttributeNode attributeNode;
            if (child instanceof WmExpNamedAttributeNode) {
                attributeNode = (WmExpNamedAttributeNode)child;
            } else {
                continue;
            }
            WmField attribute = attributeNode.getAttribute();
            if (attribute instanceof WmStoredField) {
                if (((WmStoredField)attribute).getTable().isTimeSeries()) {
                    String tableName = ((WmStoredField)attribute).getTable().tableName();
                    // Duplicates are filtered with a linear contains check, so each table name
                    // appears once.
                    if (!tableNames.contains(tableName))
                        tableNames.add(tableName);
                }
            } else if (attribute instanceof WmVendorNameField) {
                continue;
            } else if (attribute instanceof WmGroupField) {
                // Unlike getTables, a group with several calcs is accepted here and every calc's
                // expression is scanned.
                WmGroupField group = (WmGroupField)attribute;
                WmCalcField[] calcs = group.getFields();

                for (int j = 0; j < calcs.length; j++) {
                    WmExpNode expr = calcs[j].getExpression();
                    getTrafficTables(expr, tableNames);
                }
            } else if (attribute instanceof WmCalcField) {
                WmCalcField calc = (WmCalcField)attribute;
                getTrafficTables(calc.getExpression(), tableNames);
            }
        }
    }

    /**
     * getAllBhFields()
     *
     * @return List of FieldInfo's, the determiner first
     * @param bhDef
     */
    public List getAllBhFields(BusyHourDefinition bhDef)
        throws WmDictionaryException, SQLException {
        List allFields = new ArrayList();
        BusyHourDeterminer bhDet = bhDef.getBusyHourDeterminer();
        // The determiner is resolved with isDeterminer true, so it is rolled up whenever its
        // entity differs from the focal entity even if the definition's rollup flag is false.
        FieldInfo determiner = findField(bhDet.getFieldName(), bhDet.getTpFieldId(),
                                         bhDet.getEntity(), bhDef.getFocalEntity(),
                                         bhDef.getRollup(), true);
        // An unknown determiner is an error, whereas getAllBhValueFields reports unknown value
        // fields separately.
        if (determiner == null)
            throw new WmDictionaryException("dictionary.field.notfound",
                                            bhDet.getEntity(), bhDet.getFieldName());

        allFields.add(determiner);
        // Value fields come after the determiner and may be the cached list from an earlier call.
        allFields.addAll(getAllBhValueFields(bhDef));

        return allFields;
    }

    /**
     * convert the list of BusyHourValues into FieldInfo's
     * @param bhDef
     * @return ArrayList of FieldInfo's
     */
    public ArrayList<FieldInfo> getAllBhValueFields(BusyHourDefinition bhDef)
        throws WmDictionaryException, SQLException {

        // A cache hit returns the stored list object itself, so a caller that changes it changes
        // what later calls receive.
        if (bhValuesMap.containsKey(bhDef.getName()))
            return (ArrayList)bhValuesMap.get(bhDef.getName());

        BusyHourValues bhValues = bhDef.getBusyHourValues();
        ArrayList<FieldInfo> allFields = new ArrayList<FieldInfo>();
        // Resolved once for the relationship checks below.
        WmEntity focalEntity = dictionary.findEntity(bhDef.getFocalEntity());
        if (bhValues != null && bhValues.getBusyHourValueCount() > 0) {
            ArrayList<FieldInfo> resolvedFields = findFields(bhValues, bhDef.getFocalEntity(), bhDef.getRollup(), false);
            // findFields drops unresolved values, so a shorter result means at least one lookup
            // failed.
            if (resolvedFields.size() != bhValues.getBusyHourValueCount()) {
                //find which one failed
                String unresolvedFields = "";
                BusyHourValue[] bhValueArray = bhValues.getBusyHourValue();
                for (int i = 0; i < bhValueArray.length; i++) {
                    WmEntity entity = dictionary.findEntity(bhValueArray[i].getEntity());
                    String fieldName = bhValueArray[i].getFieldName();
                    // The failing value is found by probing the resolved list with a FieldInfo
                    // built from entity and name, which depends on FieldInfo equality matching on
                    // those two.
                    FieldInfo fieldInfo = new FieldInfo(entity, fieldName);
                    if (false == resolvedFields.contains(fieldInfo)) {
                        logger.error("getAllBhValueFields() could not resolve field " + fieldInfo);
                        unresolvedFields += (fieldInfo + ",");
                    }
                }
                // Every unresolved field is named, each followed by a comma, in one exception.
                throw new WmDictionaryException("dictionary.field.notfound", "", unresolvedFields);
            }
            for (FieldInfo info : resolvedFields) {
                WmEntity fieldEntity = info.getEntity();
                // A value whose entity is neither the focal entity nor reachable from it through
                // isEntityAbove is dropped with a warning instead of failing the definition.
                if (!isValid(focalEntity, fieldEntity)) {
                    logger.warn(new LocalizedMessage("sbh.kpi.ignored.relationship",
                                                     bhDef.getName(), info.getEntity().entityName(),
                                                     info.getFieldName(), focalEntity.entityName()));
                } else {
                    allFields.add(info);
                }
            }
        }

        // An empty list is cached too when the definition has no values.
        bhValuesMap.put(bhDef.getName(), allFields);
        return allFields;
    }

    public FieldInfo getFieldInfo(BusyHourFieldType bhField,
                                  String focalEntity, boolean rollup, boolean isDeterminer)
        throws WmDictionaryException, SQLException {
        // The entity is passed on unchecked to the WmEntity overload of findField.
        WmEntity bhEntity = dictionary.findEntity(bhField.getEntity());
        return findField(bhField.getFieldName(), bhField.getTpFieldId(), bhEntity,
                         focalEntity, rollup, isDeterminer);
    }

    public Map getAllFieldUUIDMap(BusyHourDefinition bhDef)
        throws WmDictionaryException, SQLException {
        List bhFields = getAllBhFields(bhDef);
        Map fieldUUIDMap = new HashMap();
        for (Iterator it = bhFields.iterator(); it.hasNext(); ) {
            FieldInfo bhFieldInfo = (FieldInfo)it.next();
            String bhFieldUUID = bhFieldInfo.getUuid();
            // Keys are UUIDs, so UDC fields (all "") and fields without a mapping row (also "")
            // share one key and only the last of them stays in the map.
            fieldUUIDMap.put(bhFieldUUID, bhFieldInfo);
        }
        return fieldUUIDMap;
    }

    public String getEntityTable(int entityId, String fieldName) {
        // Returns null both for an entity with no mappings and for a column not mapped for that
        // entity.
        Integer entity = new Integer(entityId);
        Map fields = (Map)entities.get(entity);
        if (fields == null)
            return null;
        else
            return (String)fields.get(fieldName);
    }

    /**
     * Selects the tables of child fields recorded as UDC dependencies of type 'C' for the given
     * parent field id.
     */
    private static final String UDC_DEPENDENCIES = "SELECT table_name FROM wmd_dict_table WHERE table_id IN " +
        " (SELECT table_id FROM wmd_dict_field WHERE field_id IN " +
        "   (SELECT child_field_id FROM wmd_dict_field_depend " +
        "   WHERE is_udc = 1 and parent_field_id = ? and field_type = 'C'))";

    private ArrayList getTrafficTablesForUDC(int fieldId)
        throws SQLException {
        ArrayList tables = new ArrayList();
        ResultSet rs = null;
        PreparedStatement udcDependencies = null;
        try {
            udcDependencies = conn.prepareStatement(UDC_DEPENDENCIES);
            udcDependencies.setInt(1, fieldId);
            rs = udcDependencies.executeQuery();
            while (rs.next()) {
                String table = rs.getString(1);
                // The same table can come from several child fields, so duplicates are skipped.
                if (!tables.contains(table))
                    tables.add(table);
            }
        } finally {
            // Result set and statement are closed even when the query fails.
            WmSqlUtil.close(rs, udcDependencies);
        }

        return tables;
    }

    public SecondaryKeyGroup getSecondaryKeyGroup(String tableName) {
        return (SecondaryKeyGroup)secondaryKeys.get(tableName);
    }

    public SecondaryKeyGroup getSecondaryKeyGroup(List tables) {
        SecondaryKeyGroup skGroup = null;
        int size = tables.size();
        // The first non-null group found wins; a later group that differs only triggers a warning.
        // For tables [T1, T2] with unequal groups G1 and G2 the result is G1 plus one warning; an
        // empty list or tables with no keys give null.
        for (int i=0; i < size; i++) {
            SecondaryKeyGroup newGroup = (SecondaryKeyGroup)secondaryKeys.get(tables.get(i));
            if (skGroup==null) {
                skGroup=newGroup;
            }
            else
            if (!skGroup.equals(newGroup)) {
                logger.warn("Tables " + tables + " are used for a KPI but have inconsistent secondary keys");
            }
        }
        return skGroup;
    }

    private void loadEntityTableFieldMap(Connection conn) {
        String query = "SELECT entity_id, table_name, column_name FROM " +
            "sbh_entity_col_mappings";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // Rows are grouped by entity id into inner column-to-table maps; if one entity lists
            // the same column twice, the later row wins.
            while (rs.next()) {
                int id = rs.getInt(1);
                String tableName = rs.getString(2);
                String colName = rs.getString(3);
                Integer entityId = new Integer(id);
                Map fields = (Map)entities.get(entityId);
                if (fields == null) {
                    fields = new HashMap();
                    entities.put(entityId, fields);
                }
                fields.put(colName, tableName);

            }
        }
        catch (SQLException sqle) {
            logger.debug(sqle);
        }
        finally {
            WmSqlUtil.close(rs);
            WmSqlUtil.close(stmt);
        }
    }

    private void loadSecondaryKeyGroups(Connection conn) throws SQLException {
        SecondaryKeyGroup keyGroup = null;
        String sql="SELECT wmd_dict_table.table_name, secondary_field_order, field_name, wmd_dict_table_secondary_keys.entity_id \n"+
        "FROM wmd_dict_table_secondary_keys, wmd_dict_table \n"+
        "WHERE wmd_dict_table_secondary_keys.table_id = wmd_dict_table.table_id";
        Statement stmt=null;
        ResultSet rs=null;

        try {
            stmt=conn.createStatement();
            rs=stmt.executeQuery(sql);
            while(rs.next()) {
                String tableName=rs.getString(1);
                keyGroup=(SecondaryKeyGroup)secondaryKeys.get(tableName);
                if (keyGroup==null) {
                    keyGroup=new SecondaryKeyGroup();
                    secondaryKeys.put(tableName, keyGroup);
                }
                // Keys are appended in row order; the query has no ORDER BY, so
                // secondary_field_order is stored on each key but does not order the group here.
                keyGroup.add(new SecondaryKey(tableName, rs.getInt(2), rs.getString(3), rs.getInt(4)));
            }
        } finally {
            WmSqlUtil.close(rs);
            WmSqlUtil.close(stmt);
        }
    }

    public boolean isValid(WmEntity focalEntity, WmEntity fieldEntity) throws WmDictionaryException {
        // A field on the focal entity itself is always valid and needs no dictionary call.
        if (fieldEntity.equals(focalEntity))
            return true;
        if (invalidEntities.contains(fieldEntity))
            return false;
        if (!validEntities.contains(fieldEntity)) {
            // The dictionary is asked at most once per field entity; a null connection marks the
            // entity invalid for all later checks.
            EntityConnection ec = dictionary.isEntityAbove(focalEntity, fieldEntity);
            if (ec == null) {
                invalidEntities.add(fieldEntity);
                return false;
            } else {
                validEntities.add(fieldEntity);
            }
        }
        return true;
    }

    private String findUuid(int fieldId) throws SQLException{
        // Only the first matching row is read; with no row the method returns "".
        String sql="SELECT uuid FROM vmm_tp_field_mapping where field_id = " + fieldId;
        Statement stmt=null;
        ResultSet rs=  null;
        String result = "";
        try {
            stmt = this.dictionary.getConnection().createStatement();
            rs=stmt.executeQuery(sql);
            if (rs.next())   {
                result = rs.getString(1);
            }
        } finally {
            WmSqlUtil.close(rs, stmt);
        }
        return result;
    }
}
