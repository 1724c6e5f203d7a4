package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.types.DeterminerType;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <P><STRONG>BaseKPIDAO</STRONG></P>
 * Base Data Access Object for KPIs
 *
 */
public class BaseKPIDAO extends SBHBaseDAO {

   private static final Logger logger = LogHelper.getLogger(BaseKPIDAO.class);

    protected WmProspectDictionary dictionary = null;

    private static final String DETERMINER_MAX = "DESC";
    private static final String DETERMINER_MIN = "ASC";

    protected FieldHelper fieldHelper = null;

    protected final String truncWeekAlias = " WEEK_START ";
    protected String truncWeek = null;

    protected final String truncMonthAlias = " MONTH ";
    protected final String truncMonth = " to_char(bh_busy_hour, 'MM')  MONTH ";

    protected String firstDayOfWeek = null;

    protected static final String NC_ID = "nc_id";

    protected static final String INSTANCE_ID = "instance_id";

    /**
     * Create a new BaseKPIDAO with the given params. 
     * 
     * @param dictionary
     * @param fieldHelper
     * @param firstDayOfWeek
     */
    public BaseKPIDAO(WmProspectDictionary dictionary,
        FieldHelper fieldHelper, int firstDayOfWeek) {
        this.dictionary = dictionary;
        this.fieldHelper = fieldHelper;

        // The day name is built into the truncWeek SQL text below, so it must be set first.
        this.firstDayOfWeek = SBHServiceManagerHelper.getDayStr(firstDayOfWeek);
        // Oracle NEXT_DAY returns the first named weekday strictly after the date, so subtracting
        // 7 gives the start of the week containing bh_busy_hour. For example, with Monday as first
        // day and a Monday busy hour, NEXT_DAY gives the following Monday, and minus 7 gives the
        // same Monday truncated.
        this.truncWeek = " trunc(NEXT_DAY(bh_busy_hour, '" + this.firstDayOfWeek
            + "')  - 7) " + truncWeekAlias;
    }

    /**
     * 
     * Populate the global temp table for this entity context.
     * @param conn The connection
     * @param sbhId The SBH Id
     * @param bhName THe SBH name
     * @param period The period
     * @param interval The time interval
     * @throws SQLException If there is a problem with the SQL
     */
    public void populateGlobalTempTable(Connection conn, int sbhId,
        String bhName, SBHPeriod period, BusyHourInterval interval)
        throws SQLException {

        //ensure the table is empty
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting from temp table");
        }
        // The temp table is emptied first, so only rows for this sbh id and period are in it when
        // the merge joins to it.
        String deleteSql = "DELETE FROM sbh_bh_to_compute_tmp";
        Statement psDelete = null;
        try {
            psDelete = conn.createStatement();
            psDelete.executeUpdate(deleteSql);
        } finally {
            if (psDelete != null) {
                psDelete.close();
            }
        }
        
        // The busy-hour name is placed in a SQL comment only to label the statement. sbhId is
        // appended as an int.
        StringBuffer sql = new StringBuffer(
            "\nINSERT INTO sbh_bh_to_compute_tmp ")
            .append("\nSELECT bh_nc_id, bh_key, bh_busy_hour ").append(
                "\nFROM ").append(SBHConstants.getSBHTable(interval)).append(
                " ").append("\nWHERE sbh_id = ").append(sbhId)
            .append(" /* ")
            .append(commentText(bhName))
            .append(" */")
            .append("\n AND (").append(generateDateClause(period, "bh_busy_hour"))
            .append(")");

        if (logger.isDebugEnabled()) {
        	logger.debug("Temp table SQL: " + sql);
        }

        Statement psInsert = null;
        try {
            psInsert = conn.createStatement();
            // If the first insert fails for any reason, the connection is committed and the same
            // insert is retried once. A second failure reaches the caller as SQLException. The
            // commit also makes the delete above permanent.
            try {
                psInsert.executeUpdate(sql.toString());
            } catch (Exception e) {
                conn.commit();
                psInsert.executeUpdate(sql.toString());
            }
        } finally {
            if (psInsert != null) {
                psInsert.close();
            }
        }
    }

    /**
     * Get the SBH daily join
     * @param parent The parent entity
     * @param child The child entity
     * @param trafficTable The traffic table
     * @param ncTables String used to return the list of network class tables
     * @return The join SQL statement
     * @throws WmDictionaryException If the is a problem with the dictionary
     * @throws SBHExecutionException If there is a problem with the BH infrastructure
     */
    protected String getSBHDailyJoin(WmEntity parent, WmEntity child, String trafficTable, StringBuffer ncTables)
        throws WmDictionaryException, SBHExecutionException {

        // A null connection means the parent is not above the child in the dictionary, so no path
        // join can be built.
        EntityConnection ec = dictionary.isEntityAbove(parent, child);

        if (ec == null) {
            throw new SBHExecutionException("No relationship found for parent ["
                + parent.entityName() + "] and child [" + child.entityName() + "]");
        }

        WmNCField[] fields = ec.getPath();

        StringBuffer join = new StringBuffer();
        WmNCField field;
        // The path runs from the lowest component upward. Each field is equated to the next
        // entity's key, and the last field to the parent's key. Every table crossed is added to
        // ncTables with a leading comma, ready to append after a FROM list.
        for (int i =0; i < fields.length; i++) {
            field = fields[i];

            //append the where clause for the join
            join.append(" \n  AND ").append(field.fieldName()).append(" = ");

            // The last element hooks to the parent, so fields[i + 1] is never read past the end.
            if ((i + 1) == fields.length) {
                //hook the top of the join to the parent table
                join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());

                //append the parent table to the ncTable string
                ncTables.append(", ").append(parent.getEntTable());
            } else {

            //hook the network component with the next highest network component
            join.append(fields[i + 1].entity().getEntTable()).append(".")
                .append(fields[i + 1].entity().getFdnAttr());
            }

            //append the child and parent network component tables to the ncTables string
            ncTables.append(", ")
                .append(field.tableName());
        }

        //prepend the join with the instance_id join clause
        join.insert(0, new StringBuffer("\n  AND ")
            .append(trafficTable).append(".INSTANCE_ID = ")
            .append(fields[0].getTable().tableName()).append(".NC_ID ")
            );

        return join.toString();
    }

    /**
     * Get the SBH non rollup join
     * @param parent The parent entity
     * @param child  The child entity
     * @param trafficTable The traffic table
     * @param ncTables String used to return the list of network class tables
     * @return The join SQL statement
     * @throws WmDictionaryException If the is a problem with the dictionary
     * @throws SBHExecutionException If there is a problem with the BH infrastructure
     */
    protected String getNonRollupJoin(WmEntity parent, WmEntity child, String trafficTable, StringBuffer ncTables)
        throws WmDictionaryException, SBHExecutionException {
        EntityConnection ec = dictionary.isEntityAbove(parent, child);

        if (ec == null) {
            throw new SBHExecutionException("No relationship found for parent ["
                + parent.entityName() + "] and child [" + child.entityName() + "]");
        }

        WmNCField[] fields = ec.getPath();

        StringBuffer join = new StringBuffer();
        WmNCField field;
        for (int i = 0; i < fields.length; i++) {
            field = fields[i];

            //append the where clause for the join
            join.append(" \n  AND ").append(field.fieldName()).append(" = ");

            if ((i + 1) == fields.length) {
                //hook the top of the join to the parent table
                join.append(parent.getEntTable()).append(".").append(parent.getFdnAttr());

                //append the parent table to the ncTable string
                ncTables.append(", ").append(parent.getEntTable());
            } else {

            //hook the network component with the next highest network component
            join.append(fields[i + 1].entity().getEntTable()).append(".")
                .append(fields[i + 1].entity().getFdnAttr());
            }

            //append the child and parent network component tables to the ncTables string
            ncTables.append(", ").append(field.tableName());
        }

        //join to the lowest traffic finest network component table
        WmNCField bottom = fields[0];
        // Besides the instance id join, this also matches the traffic table's own key column to
        // the lowest component table, which the daily join leaves out.
        join.insert(0, new StringBuffer("\n  AND ").append(trafficTable)
            .append(".INSTANCE_ID = ").append(bottom.getTable().tableName())
            .append(".NC_ID ")).append("\n  AND ").append(trafficTable).append(".")
            .append(bottom.entity().getFdnAttr()).append(" = ").append(bottom.getTable().tableName())
            .append(".").append(bottom.entity().getFdnAttr());

        return join.toString();
    }

    /**
     * Merge the global SBH temp table.
     * @param conn The connection
     * @param kpis The list of kpi fields
     * @param dataPeriod The period to merge for
     * @param interval The time interval
     * @param context The MergeContext which stores various properties for the merge
     * @throws WmDictionaryException If the is a problem with the dictionary
     * @throws SBHExecutionException If there is a problem with the BH infrastructure
     */
    protected void mergeGlobalTempTable(Connection conn, List kpis, SBHPeriod dataPeriod,
        BusyHourInterval interval, MergeContext context)
        throws WmDictionaryException, SBHExecutionException {

    	boolean complexCalculation = false;
        String src = "src";
        String dst = "dst";
        String mergeIntoTable = context.getIntoTable();
        String mergeFromTable = context.getFromTable();

        // The first field decides the source entity for all KPIs in the list. An empty list throws
        // IndexOutOfBoundsException here.
        FieldInfo firstBhField = (FieldInfo)kpis.get(0);
        WmEntity entity = firstBhField.getEntity();
        WmEntity focalEntity = context.getFocalEntity();

        StringBuffer entityJoin = new StringBuffer();
        StringBuffer ncTables = new StringBuffer();
        String focalTable = focalEntity.getEntTable();

        String dstPK = null;
        String sourcePK = entity.getFdnAttr();
        String ncId = null;
        String entityId = null;

        // Four join shapes follow. When the busy-hour entity differs from the focal entity, the
        // network component path joins source rows up to the focal table. When they are equal, the
        // source rows are matched directly to sbh on instance_id and key.
        if (focalEntity.entityId() != entity.entityId()) {

            if (interval.equals(BusyHourInterval.DAILY)) {
                
                if (context.isRollup()) {

                    dstPK = focalEntity.getFdnAttr();
                   
                    ncId = focalTable + "." + NC_ID;
                    entityId = focalTable + "." + dstPK;

                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));
                    entityJoin.append("\n   AND ").append(focalTable).append(".").append(NC_ID)
                        .append(" = ").append("sbh").append(".").append("bh_nc_id ").append(" ").toString();

                    entityJoin.append("\n   AND ").append(entityId).append(" = ")
                                .append("sbh").append(".").append("bh_key ").append(" ").toString();

                } else {

                    dstPK = sourcePK;
                    
                    entityId = src + "." + sourcePK;

                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));                    

                    entityJoin.append("\n   AND ").append(focalTable).append(".").append(NC_ID)
                        .append(" = ").append("sbh").append(".").append("bh_nc_id ").append(" ").toString();

                    entityJoin.append("\n   AND ").append(focalTable).append(".")
                        .append(focalEntity.getFdnAttr())
                        .append(" = ")
                        .append("sbh").append(".").append("bh_key ").append(" ").toString();

                    ncId = src + ".instance_id";
                }
            } else {
                // In a non-daily rollup the source already carries the focal key, so no path join
                // is built, ncTables stays empty, and src joins sbh directly.
                if (context.isRollup()) {
                    dstPK  = focalEntity.getFdnAttr();
                    
                    entityId = src + "." + dstPK;
                    
                    entityJoin = new StringBuffer().append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                        .append(" = ").append("sbh.bh_nc_id AND ").append(src).append(".").append(dstPK).append(" = sbh.bh_key");
                    
                    ncId = src + ".instance_id";
                    
                    
                } else {
                    dstPK = sourcePK;

                    entityId = src + "." + sourcePK;

                    entityJoin.append(getNonRollupJoin(focalEntity, entity, src, ncTables));

                    entityJoin.append("\n   AND ").append(focalTable).append(".").append(NC_ID)
                        .append(" = ").append("sbh").append(".").append("bh_nc_id ").append(" ").toString();

                    entityJoin.append("\n   AND ").append(focalTable).append(".")
                        .append(focalEntity.getFdnAttr())
                        .append(" = ")
                        .append("sbh").append(".").append("bh_key ").append(" ").toString();

                    ncId = src + ".instance_id";                                            
                }
            }
        } else {
            //the bh entity is the focal entity, so no network component join is needed
            if (interval.equals(BusyHourInterval.DAILY)) {

                dstPK = entity.getFdnAttr();

                entityId = src + "." + sourcePK;

                entityJoin = new StringBuffer().append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                    .append(" = ").append("sbh.bh_nc_id AND ").append(src).append(".").append(sourcePK).append(" = sbh.bh_key");

            } else {
                dstPK  = focalEntity.getFdnAttr();
                
                entityId = src + "." + dstPK;

                entityJoin = new StringBuffer().append("\n   AND ").append(src).append(".").append(INSTANCE_ID)
                    .append(" = ").append("sbh.bh_nc_id AND ").append(src).append(".").append(dstPK).append(" = sbh.bh_key");
            }

            ncId = src + ".instance_id";
        }

        StringBuffer fieldAggregationSql = new StringBuffer();
        StringBuffer updateSql = new StringBuffer("UPDATE SET ");
        StringBuffer insertFieldsSql = new StringBuffer("\nINSERT(").append(dst).append(".")
            .append(INSTANCE_ID).append(", ").append(dst).append(".")
            .append(dstPK).append(", ").append(dst).append(".").append("tstamp, ");
        // The column order must match insertFieldsSql: instance id, key, timestamp, then the KPIs
        // in list order.
        StringBuffer insertValuesSql = new StringBuffer("\nVALUES(t.nc_id, t.bh_key, t.bh_busy_hour, ");

        // The nameComment is built once per KPI and reused in the update, insert-field and
        // insert-value lists.
        for (int i=0; i < kpis.size(); i++) {
            FieldInfo kpiFieldInfo = (FieldInfo)kpis.get(i);

            StringBuffer nameComment = new StringBuffer()
            .append(" /* ").append(commentText(kpiFieldInfo.getFieldName())).append(" */");

            String kpiColumnName = null;
            String kpiDestColumnName = null;

            if (kpiFieldInfo.isPeg()) {
                //pegs are read by uuid, destination table uses column name
                kpiColumnName = kpiFieldInfo.getUuid();
                kpiDestColumnName = kpiFieldInfo.getColumnName();

            } else {
                //kpis are read by column name, destination table uses column name
                kpiColumnName = kpiFieldInfo.getColumnName();
                kpiDestColumnName = kpiColumnName;
                complexCalculation = true;
            }

             fieldAggregationSql.append("\n   ");

             if (interval.equals(BusyHourInterval.DAILY)) {

                fieldAggregationSql.append(kpiFieldInfo.getAggregation()).append("(").append(src)
                    .append(".").append(kpiColumnName).append(") ").append(kpiDestColumnName);

             } else {
                 // Rollup buckets read the column under its destination name, because daily
                 // already aggregated and renamed it. Non-rollup reads the peg uuid or column as
                 // the source names it.
                 if (context.isRollup()) {

                     //daily does the aggregation, no reason to aggregate a second time.  The
                     //other kpis are already basically the same as their destination column names
                     fieldAggregationSql.append(src).append(".").append(kpiDestColumnName)
                         .append(" ").append(kpiDestColumnName);

                 } else {

                     //non rollup buckets copy the source column into the destination column
                     fieldAggregationSql.append(src).append(".").append(kpiColumnName)
                         .append(" ").append(kpiDestColumnName);
                 }
             }

             //field comment
             fieldAggregationSql.append(" /* ").append(commentText(kpiFieldInfo.getFieldName()))
                 .append(" */ ");

             updateSql.append("\n ").append(dst).append(".").append(kpiDestColumnName)
                    .append(" = t.")
                    .append(kpiDestColumnName)
                    .append(nameComment);

             insertFieldsSql.append("\n ").append(dst).append(".").append(kpiDestColumnName)
                    .append(nameComment);

             insertValuesSql.append("\n t.")
                    .append(kpiDestColumnName)
                    .append(nameComment);

             // The separators keep all four lists in step. Every item but the last gets a comma,
             // and the last closes the INSERT field and value lists with ")".
             if ((i + 1) < kpis.size()) {
                 fieldAggregationSql.append(", ");
                 updateSql.append(", ");
                 insertFieldsSql.append(", ");
                 insertValuesSql.append(", ");
             } else {
                 fieldAggregationSql.append(" ");
                 updateSql.append(" ");
                 insertFieldsSql.append(") ");
                 insertValuesSql.append(") ");
             }
        }
        
        StringBuffer measurementSecondsSql = new StringBuffer();
        StringBuffer groupBySql = null;

        if(interval.equals(BusyHourInterval.DAILY)){
        	// measurement_seconds is selected only when every field is a peg. One non-peg KPI in
        	// the list sets complexCalculation and drops the column for the whole merge.
        	if (!complexCalculation){
        		measurementSecondsSql.append("SUM(").append(src).append(".")
            		.append("measurement_seconds").append(") ")
            		.append("measurement_seconds").append(",");
        	}
        	
            // The group by must list the same nc_id, bh_key and busy-hour expressions as the
            // SELECT. Otherwise the aggregated columns chosen for DAILY would fail to group.
            groupBySql = new StringBuffer("\n   GROUP BY ").append(ncId).append(",").append(entityId).append(", sbh.bh_busy_hour ");
        }else{        	
        	if(!complexCalculation){
        	    measurementSecondsSql.append(src).append(".")
                    .append("measurement_seconds").append(" ")
                    .append("measurement_seconds").append(",");	
        	}
        	
        	groupBySql = new StringBuffer();
        }
 
        // The MERGE keys on bh_key, nc_id and tstamp. A row of the into-table matching all three
        // is updated and any other is inserted, so running twice over the same period rewrites
        // rows rather than duplicating them.
        StringBuffer sql = new StringBuffer("\nMERGE ")
            .append("INTO ").append(mergeIntoTable).append(" ").append(dst)
            .append(" USING \n")
            .append(" (SELECT ").append(ncId).append(" nc_id, ").append(entityId).append(" bh_key, ")
            .append("sbh.bh_busy_hour bh_busy_hour, ")
            .append(measurementSecondsSql)
            .append(fieldAggregationSql)
            .append("\n  FROM ").append(mergeFromTable).append(" ").append(src).append(", ")
            .append("sbh_bh_to_compute_tmp sbh ").append(ncTables)
            .append("\n  WHERE ").append("(").append(generateDateClause(dataPeriod, "tstamp")).append(")")
            .append(entityJoin);

        if (interval.equals(BusyHourInterval.DAILY)) {
            sql.append("\n   AND ").append(src).append(".").append("tstamp >= sbh.bh_busy_hour ");
            // The source rows joined to a daily busy hour are those stamped from the hour start up
            // to 59 minutes later. 59/1440 of a day is 59 minutes, so a row at exactly hour start
            // plus 60 minutes falls into the next hour, not this one.
            sql.append("\n   AND ").append(src).append(".").append("tstamp <= sbh.bh_busy_hour + 59 / 1440 ");
        } else {
            // Non-daily buckets join on an exact timestamp match, because the source already holds
            // one row per busy hour.
            sql.append("\n   AND ").append(src).append(".").append("tstamp = sbh.bh_busy_hour");
        }

        sql.append(groupBySql)
            .append(") t ")
            .append("\nON (").append(dst).append(".")
            .append(dstPK).append(" = t.bh_key AND ")
            .append(dst).append(".").append(INSTANCE_ID).append(" = t.nc_id AND ")
            .append(dst).append(".").append("tstamp")
            .append(" = t.bh_busy_hour) ")
            .append("\nWHEN MATCHED THEN ")
            .append(updateSql)
            .append("\nWHEN NOT MATCHED THEN ")
            .append(insertFieldsSql)
            .append(insertValuesSql);
            
        if (logger.isDebugEnabled()) {
            logger.debug("Merge SQL for interval " + interval.name() + ": " + sql);
        }
        
        //Let this exception bubble out to the caller
        Statement ps = null;
        try {
            ps = conn.createStatement();
            ps.executeUpdate(sql.toString());
        } catch (SQLException se) {
        	
        	String message = "mergeGlobalTempTable() SQLException with code "
        		+ se.getErrorCode() + " while executing MERGE: " + sql ;
        	logger.error(message, se);
        	
        	// The failing statement is carried in both the log and the thrown exception.
        	throw new SBHExecutionException(message, se);
        } finally {
            WmSqlUtil.close(ps);
        }

    }

    public void clearTableForCalculation(Connection conn, SBHPeriod period,
        int sbhId, String sbhName, BusyHourInterval interval) throws SQLException {
        //Clear the table for the sbh id in the given time period and the given
        //time interval
        String table = SBHConstants.getSBHTable(interval.getOrdinal());

        String sql = new StringBuffer(
        "\nDELETE FROM ").append(table).append("\n")
        .append(" WHERE sbh_id = ").append(sbhId)
        .append(" /* ").append(commentText(sbhName)).append(" */ \n")
        .append(" AND (").append(generateDateClause(period, "bh_busy_hour")).append(")")
        .toString();

        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            if (logger.isDebugEnabled()) {
            	logger.debug(sql);
			}
            stmt.executeUpdate(sql);

            // A commit here depends on configuration. Without it the delete stays in the caller's
            // transaction.
            if (SBHConfig.getInstance().isCommitAfterClearTables()) {
                conn.commit();
                if (logger.isDebugEnabled()) {
                	logger.debug("DELETE FROM " + table + " was committed");
				}
            } else {
                if (logger.isDebugEnabled()) {
                	logger.debug("commit after clearing tables is disabled");
				}
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    public String getEntityPkName(String entityName)
        throws WmDictionaryException {

        // No null check is made on the entity that is found.
        WmEntity entity = dictionary.findEntity(entityName);
        return entity.getFdnAttr();
    }

    protected String getEntityBusyHourTableName(String table, BusyHourInterval interval) {
        int underScore = table.lastIndexOf("_");
        char[] charTable = table.toCharArray();
        // Only the single character after the last underscore is replaced, with the second
        // character of the interval suffix. For example "X_H" with suffix "_D" gives "X_D". A name
        // with no underscore has its first character changed.
        charTable[underScore + 1] = SBHConstants.getTableSuffix(interval).charAt(1);

        return new String(charTable);
    }

    protected String replaceSuffix(String str, String replace, String with) {
        int ndx = str.length();

        // The suffix is always appended. For example ("A_H","_H","_D") gives "A_D", and
        // ("A","_H","_D") gives "A_D" too.
        if (str.endsWith(replace)) {
            ndx -= replace.length();
        }

        return str.substring(0, ndx)+with;
    }

    protected String getMinOrMax(BusyHourDefinition bhDef) {

        // Only MIN sorts ascending. A null or any other determiner type sorts descending, so the
        // largest value wins.
        if (bhDef.getDeterminerType() != null &&
        		bhDef.getDeterminerType().getType() == DeterminerType.MIN.getType()) {
            return DETERMINER_MIN;
        } else {
            return DETERMINER_MAX;
        }
    }

    private static String commentText(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\*/", "* /");
    }
}
