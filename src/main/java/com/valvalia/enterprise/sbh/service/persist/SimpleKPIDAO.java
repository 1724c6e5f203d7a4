package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimpleKPIDAO extends BaseKPIDAO
{
    private static final Logger logger = LogHelper.getLogger(SimpleKPIDAO.class);

    public SimpleKPIDAO(WmProspectDictionary dict, FieldHelper fieldHelper, int firstDayOfWeek)
    {
        super(dict, fieldHelper, firstDayOfWeek);
    }

    public void calculateBusyHourValuesSimple(Connection conn, SBHContext sbh, Map mergeMap, SBHPeriod dataPeriod,
                                              BusyHourInterval interval)
            throws SQLException, WmDictionaryException, SBHExecutionException {

        // With an empty mergeMap there is nothing to merge, so the global temp table is not populated
        // at all.
        if (!mergeMap.isEmpty())
        {
            // The temp table is filled once per call and shared by every merge context below, so
            // it must be loaded before the loop.
            populateGlobalTempTable(conn, sbh.getSbhId(), sbh.getName(), dataPeriod, interval);

            Iterator it = mergeMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                MergeContext context = (MergeContext)entry.getKey();
                List values = (List)entry.getValue();
                mergeGlobalTempTableSimple(conn, context, values, dataPeriod, interval);
            }
        }
    }

    /**
     * Execute a new statement to calculate the Simple Busy Hour over an SBH period provided. All details to calculate it
     * are provided in class context.
     * 
     * @param conn - the database connection. Should not be null.
     * @param sbh - the context for calculation of SBH.
     * @param period - the date range.
     * @return number of records inserted into the SBH table.
     * @throws SBHExecutionException - for any of the layer failures.
     * @throws WmDictionaryException - for any dictionary failures.
     */
    public int calculateSimpleBusyHour(Connection conn, SBHContext sbh, SBHPeriod period)
                throws SBHExecutionException, WmDictionaryException
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("Calculating simple busy hour for " + sbh.getName());
        }
        // actual number of records written
        int rowCount = 0;
        long start = System.currentTimeMillis();

        String entId = sbh.getFocalEntity().getFdnAttr();
        FieldInfo determiner = sbh.getDeterminer();

        WmEntity focalEntity = sbh.getFocalEntity();

        // Only the first traffic table of the determiner is queried; any others are ignored here.
        String trafficTable = (String)determiner.getTrafficTables().get(0);
        String direction = getMinOrMax(sbh.getDefinition());

        String entitySourceTable = null;
        StringBuffer ncTables = new StringBuffer();
        String join = null;
        String havingClause = null;
        String instanceId = null;
        String instanceIdGroupBy = null;

        // Rollup determiners take the key and instance from the focal entity's table through a
        // join, while plain ones read them straight from the traffic table and enforce a
        // data-availability threshold.
        if (determiner.isRollup()) /* All rollup functions use this path */
        {
            entitySourceTable = focalEntity.getEntTable() + ".";
            instanceId = entitySourceTable + "nc_id";
            instanceIdGroupBy = entitySourceTable + entId;
            join = getSBHDailyJoin(focalEntity, determiner.getEntity(), "tab", ncTables);
            havingClause = "";
        }
        else
        {
            entitySourceTable = " tab.";
            instanceId = entitySourceTable + "instance_id";
            instanceIdGroupBy = entitySourceTable + entId;
            join = "";
            // Hours whose summed measurement seconds fall below the configured minimum are dropped
            // before ranking; rollups skip this check.
            havingClause = "\n    HAVING SUM(tab.measurement_seconds) >= "
                                        + SBHConfig.getInstance().getMinimumDataAvailability();
        }

        // step 1: Get the set of choices.
        StringBuffer stmt = new StringBuffer("\n")
                .append("INSERT INTO sbh_busy_hour_daily ")
                .append("\n(SELECT ")

                // step 3: Tag with identification variables
                .append(sbh.getSbhId()).append(" AS sbh_id /* ").append(sbh.getName()).append("*/").append(",\n ")
                .append(focalEntity.entityId()).append(" AS entity_id").append(",\n ")
                .append(determiner.getFieldID()).append(" AS field_id").append(",\n ")
                .append("nc_id").append(",\n ")
                .append(entId).append(",\n ")
                .append("rank").append(",\n ")
                .append("candidate busy_hour").append(",\n ")
                .append("bh_value ")

                .append("\n FROM ")

                // step 2: Rank the candidates per key.
                .append("\n  (SELECT ")
                .append("nc_id").append(", ")
                .append(entId).append(", ")
                .append("candidate, bh_value, ")
                .append("row_number() over")
                .append("\n   (PARTITION BY ").append(entId)
                .append("\n    ORDER BY bh_value ").append(direction).append(", candidate ASC")
                .append(") AS rank")

                // S1: Get data for all the keys, the aggregated value and the choices.
                .append("\n   FROM")
                .append("\n   (SELECT min(").
                append(instanceId).append(")" ).append("nc_id")
                .append(",").append(entitySourceTable).append(entId)
                .append(", TRUNC(tab.tstamp, 'HH24') candidate,").append("\n     ")
                .append(determiner.getAggregation()).append("(tab.").append(determiner.getUuid()).append(") ")
                .append("bh_value /* ").append(determiner.getFieldName()).append(" */")
                .append("\n    FROM ").append(trafficTable).append(" tab").append(ncTables)
                .append("\n    WHERE (").append(generateDateClause(period, "tab.tstamp")).append(")")
                .append("\n    ")

                .append(" AND ").append(determiner.getUuid())
                .append(" is not NULL ")
                .append(join)
                .append("\n    GROUP BY ")
                .append(instanceIdGroupBy).append(", TRUNC(tab.tstamp, 'HH24') ")
                .append(havingClause )
                // step 2.1 close subquery S1
                .append(" ) T \n  ) U ")

                .append("\n WHERE rank <= ").append(sbh.getRank())
                // step 3.1 close the inline view & top level query.
                .append(")");

        Statement sbhStmt = null;
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(stmt.toString());
            }
            sbhStmt = conn.createStatement();
            sbhStmt.execute(stmt.toString());

            // use update count as # of records written.
            rowCount = sbhStmt.getUpdateCount();

            if (logger.isDebugEnabled())
            {
                logger.debug("Calculated daily stored busy hour in " + (System.currentTimeMillis() - start) + " millis");
            }
        }
        catch (SQLException sqle)
        {
            throw new SBHExecutionException(sqle);
        }
        finally
        {
            if (sbhStmt != null)
            {
                try
                {
                    sbhStmt.close();
                }
                catch (SQLException sqle)
                {
                    // A failure to close replaces any exception already thrown from the try block.
                    throw new SBHExecutionException(sqle);
                }
            }
        } // end database I/Os
        return rowCount;
    } // end DAO for 'Simple Busy Hour'

    /**
     * Calculates the weekly or monthly busy hours from the stored daily busy hours.
     * @param conn - the database connection.
     * @param sbh - the context for calculation of SBH.
     * @param period - the date range.
     * @param interval - the busy hour interval to calculate.
     * @return number of records inserted into the interval's SBH table.
     * @throws SBHExecutionException - for any database failures.
     */
    public long calculateNonDailyBusyHour(Connection conn, SBHContext sbh, SBHPeriod period,
                                          BusyHourInterval interval)
            throws SBHExecutionException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Calculating " + interval + " busy hour for " + sbh.getName());
        }
        long start = System.currentTimeMillis();
        long numRows = 0L;

        WmEntity entity = sbh.getFocalEntity();
        FieldInfo determiner = sbh.getDeterminer();

        // The target table is chosen by the interval's ordinal, so WEEKLY and MONTHLY write to
        // different tables.
        String tableName = SBHConstants.getSBHTable(interval.getOrdinal());
        String direction = getMinOrMax(sbh.getDefinition());

        // step 1: Get the set of choices.
        StringBuffer stmt = new StringBuffer("\n")
                .append("INSERT INTO ").append(tableName).append("\n(SELECT ")

                // step 3: Tag with identification variables
                .append(sbh.getSbhId()).append(" AS sbh_id /* ").append(sbh.getName()).append(" */").append(",\n ")
                .append(entity.entityId()).append(" AS entity_id").append(",\n ")
                .append(determiner.getFieldID()).append(" AS field_id").append(",\n ")
                .append("bh_nc_id").append(",\n bh_key")
                .append(",\n ").append("rank")
                .append(",\n ").append("candidate busy_hour")
                .append(",\n ").append("bh_value ")

                .append("\n FROM")

                // step 2: Rank the candidates per key.
                .append("\n  (SELECT ")
                .append("bh_nc_id")

                .append(", bh_key, candidate")
                .append(",  ").append("bh_value")
                .append(", row_number() over")
                .append("\n   (PARTITION BY bh_key")
                .append("\n    ORDER BY bh_value ").append(direction).append(", candidate ASC")
                .append(") AS rank")

                // S1: Get data for all the keys, the aggregated value and the choices.
                .append("\n   FROM ")
                .append("\n   (SELECT ")
                .append("bh_nc_id")
                .append(", bh_key, bh_busy_hour candidate")
                .append(", ").append("bh_value")
                .append("\n    FROM sbh_busy_hour_daily ")
                .append("\n    WHERE ( ").
                append(generateDateClause(period, "bh_busy_hour")).append(")")
                .append("\n     AND sbh_id = ").append(sbh.getSbhId())

                // step 2.1 close subquery S1
                .append(" ) T \n  ) U ")

                .append("\n WHERE rank <= ").append(sbh.getRank())
                // step 3.1 close the inline view & subquery..
                .append(")");

        Statement sbhStmt = null;
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(stmt.toString());
            }
            sbhStmt = conn.createStatement();
            sbhStmt.execute(stmt.toString());
            numRows = sbhStmt.getUpdateCount();
            if (logger.isDebugEnabled())
            {
                logger.debug("Calculated " + interval + " stored busy hour in " + (System.currentTimeMillis() - start) + " millis");
            }
        }
        catch (SQLException sqle)
        {
            throw new SBHExecutionException(sqle);
        }
        finally
        {
            if (sbhStmt != null)
            {
                try
                {
                    sbhStmt.close();
                }
                catch (SQLException sqle)
                {
                    throw new SBHExecutionException(sqle);
                }
            }
        } // end database I/Os

        return numRows;
    }


    public void mergeGlobalTempTableSimple(Connection conn, MergeContext context, List kpis,
                                           SBHPeriod dataPeriod, BusyHourInterval interval)
            throws SQLException, WmDictionaryException, SBHExecutionException {

        // point the into table at the interval's table
        String intoTable = context.getIntoTable().toUpperCase();
        // The "_TAB" suffix is swapped for the interval's suffix; a name without it is left
        // unchanged.
        if (intoTable.indexOf("_TAB") > -1)
        {
            context.setIntoTable(replaceSuffix(context.getIntoTable().toUpperCase(), "_TAB",
                                               SBHConstants.getTableSuffix(interval)));
        }

        // For non-daily intervals the rollup path reads from the interval table just computed,
        // while others read from the daily table.
        if (!interval.equals(BusyHourInterval.DAILY))
        {
            // calculate table name for entities
            String table = context.getIntoTable().toUpperCase();
            String nonDailyTable = getEntityBusyHourTableName(table, interval);
            context.setIntoTable(nonDailyTable);

            if (context.isRollup())
            {
                context.setFromTable(table);
                context.setIntoTable(nonDailyTable);
            }
            else
            {
                context.setFromTable(replaceSuffix(context.getFromTable().toUpperCase(), "_TAB",
                                                   SBHConstants.getTableSuffix(BusyHourInterval.DAILY).toUpperCase()));
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("interval " + interval.name() +
                         " has from table=" + context.getFromTable() +
                         " and into table=" + context.getIntoTable());
        }

        int size = kpis.size();
        int mergeCount = SBHConfig.getInstance().getMergeValueCount();

        // KPIs are merged in batches of the configured merge count; with 10 KPIs and a count of 4
        // the batches are 0-4, 4-8 and 8-10. A merge count of zero or less would make this loop
        // never end.
        for (int i = 0; i < size; i += mergeCount)
        {
            int to = i + mergeCount;
            if (to > size)
            {
                to = size;
            }
            mergeGlobalTempTable(conn, kpis.subList(i, to), dataPeriod, interval, context);
        }
    }
}// end class file: SimpleKPIDAO.java
