package com.valvalia.enterprise.sbh.service;

import com.ibm.tivoli.tnmpw.sbh.pde.SBHPDEAdapter;
import com.ibm.tivoli.tnpmw.itm.util.ItmHelper;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.itm.SBHItmLog;
import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;
import com.valvalia.enterprise.sbh.model.persist.GetSBHHistoryExistsDAO;
import com.valvalia.enterprise.sbh.model.persist.GetSBHIdDAO;
import com.valvalia.enterprise.sbh.model.persist.SBHHistoryDAO;
import com.valvalia.enterprise.sbh.model.persist.SBHStatusDTO;
import com.valvalia.enterprise.sbh.service.persist.SimpleKPIDAO;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.GetVendorNameDAO;
import com.valvalia.enterprise.sbh.util.MergeContext;
import com.valvalia.enterprise.sbh.util.SBHContext;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHFieldInfoTableColumnAppender;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.enterprise.sbh.util.SBHUUIDCacheFactory;
import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.types.DeterminerType;
import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Calculates the stored busy hours of definitions, one after the other, on a connection of its own:
 * for each period the daily busy hours and their values, then the weekly and monthly ones from the
 * daily ones, and records each interval's run in the history.
 */
public class SBHServiceManager
{
    private static final Logger logger = LogHelper.getLogger(SBHServiceManager.class);

    /**
     * Both bounds are included, matching a day's 00:00:00.000 to 23:59:59.999.
     */
    private static final String COUNT_DAILY_SQL = "SELECT COUNT(*) FROM sbh_busy_hour_daily "
        + "WHERE sbh_id = ? AND bh_busy_hour >= ? AND bh_busy_hour <= ?";

    private SBHModelManager modelManager = null;

    private Connection conn = null;

    private WmProspectDictionary dictionary = null;

    private FieldHelper fieldHelper = null;

    private int firstDayOfWeek;

    private SimpleKPIDAO kpiDAO = null;

    /** The data engine adapter of the definition being run; null when the settings switch the engine off */
    private SBHPDEAdapter pdeAdapter = null;

    private ReportingPipelineAccess reportingAccess = null;

    private SBHHistoryDAO historyDAO = null;

    /**
     * null when ITM logging is off
     */
    private SBHItmLog itmLog = null;

    public SBHServiceManager(SBHModelManager modelManager) throws Exception
    {
        this.modelManager = modelManager;
        // The manager owns this connection until release. Every step below runs on it, so each
        // commit covers all their writes.
        conn = ConnectionProvider.getDirectConnection();
        try
        {
            dictionary = new WmProspectDictionary(conn);
            fieldHelper = new FieldHelper(conn, dictionary);
            // The first day of the week is read once and used for the weeks of every definition
            // this manager runs.
            firstDayOfWeek = GetStartOfWeekDAO.execute(conn);
            kpiDAO = new SimpleKPIDAO(dictionary, fieldHelper, firstDayOfWeek);
            reportingAccess = ReportingPipelineAccessFactory.getInstance();
            reportingAccess.init(conn);
            historyDAO = new SBHHistoryDAO(firstDayOfWeek);
            if (new ItmHelper().isEnabled())
            {
                itmLog = new SBHItmLog();
            }
        }
        catch (Exception e)
        {
            // the task gets no manager to release, so the connection is released here
            release();
            throw e;
        }
    }

    /**
     * Releases the connection. Never throws.
     */
    public void release()
    {
        ConnectionProvider.releaseConnection(conn);
        // Setting conn to null makes a second release pass null, which releaseConnection ignores.
        conn = null;
    }

    /**
     * Calculates the busy hours of one definition. A disabled definition is skipped.
     *
     * @param def the definition
     * @param period the days to calculate (with the weeks and months holding them), or null to
     *               calculate what data availability says is due
     */
    public void runSBH(BusyHourDefinition def, SBHPeriod period) throws Exception
    {
        String name = def.getName();
        // A disabled definition leaves its history and its last run definition untouched.
        if (def.getBusyHourAttributes().isDisable())
        {
            logger.info("Busy hour " + name + " is disabled, it is not calculated");
            return;
        }
        // One start time is kept for all intervals of this run; each interval's duration is timed
        // on its own.
        Date runStart = getNow();

        int sbhId = GetSBHIdDAO.execute(conn, name);
        if (sbhId == -1)
        {
            throw new SBHExecutionException("No stored busy hour definition named " + name);
        }

        // The cache is flushed and closed in finally, also when an interval fails.
        UUIDCache uuidCache = SBHUUIDCacheFactory.createCache(conn, def);
        try
        {
            SBHContext ctx = createContext(def, sbhId, uuidCache);
            // The adapter is replaced on every run, so it always belongs to the current
            // definition.
            pdeAdapter = SBHConfig.getInstance().isPDEEnabled()
                ? new SBHPDEAdapter(conn, conn, def, uuidCache) : null;

            // A definition changed since its last run is calculated again from its first
            // required date.
            BusyHourDefinition lastRunDef = modelManager.getLastRunDef(conn, 0, name);
            // A definition that was never run counts as changed. A changed one ignores its last
            // available date, so its periods are due again from the first required date.
            boolean changed = lastRunDef == null
                || !getCalculationKey(lastRunDef).equals(getCalculationKey(def));
            modelManager.refreshSBHHistory(conn, 0, def);

            List intervals = new ArrayList();
            intervals.add(BusyHourInterval.DAILY);
            // Daily must stay first in this list, because weekly and monthly busy hours are built
            // from the daily ones.
            if (!SBHConfig.getInstance().isRunDailyOnly())
            {
                intervals.add(BusyHourInterval.WEEKLY);
                intervals.add(BusyHourInterval.MONTHLY);
            }

            for (Iterator it = intervals.iterator(); it.hasNext(); )
            {
                BusyHourInterval interval = (BusyHourInterval)it.next();
                long intervalStart = System.currentTimeMillis();
                List periods = new ArrayList();
                long rows = 0;
                try
                {
                    periods = getPeriods(ctx, period, interval, changed);
                    for (int i = 0; i < periods.size(); i++)
                    {
                        SBHPeriod p = (SBHPeriod)periods.get(i);
                        rows += (interval == BusyHourInterval.DAILY) ? calculateDay(ctx, p)
                                                                     : calculatePeriod(ctx, p, interval);
                        // Each period is committed on its own. A failure rolls back only the
                        // period in progress; earlier periods stay stored.
                        conn.commit();
                    }
                }
                catch (Exception e)
                {
                    WmSqlUtil.rollback(conn);
                    logger.error("Calculating the " + interval + " busy hours of " + name + " failed", e);
                    // recordRun commits its own history row after the rollback, so the failure is
                    // kept. The rethrow skips the remaining intervals and the last run update.
                    recordRun(ctx, interval, periods, runStart, intervalStart, rows, e);
                    throw e;
                }
                recordRun(ctx, interval, periods, runStart, intervalStart, rows, null);
            }

            // The definition is stored as last run only after every interval has succeeded, so a
            // changed definition stays changed until a full run passes.
            modelManager.updateLastRunDef(conn, 0, name, def);
            conn.commit();
        }
        finally
        {
            SBHUUIDCacheFactory.flushAndCloseCache(uuidCache);
        }
    }

    /**
     * Resolves the fields of the definition and the busy hour tables and columns of its values.
     */
    private SBHContext createContext(BusyHourDefinition def, int sbhId, UUIDCache uuidCache)
        throws Exception
    {
        WmEntity focal = dictionary.findEntity(def.getFocalEntity());
        List fields = fieldHelper.getAllBhFields(def);
        // The first field is the determiner and the rest are values. An empty list throws here.
        FieldInfo determiner = (FieldInfo)fields.get(0);
        determiner.setDeterminer(true);
        // The values are copied out of the subList view, so changes to them never reach fields.
        List values = new ArrayList(fields.subList(1, fields.size()));
        new SBHFieldInfoTableColumnAppender(conn, uuidCache).appendTableColumnInformation(def, values);

        // The ranks kept: RankType 0 is rank 1.
        int rank = def.getBusyHourAttributes().getRankCount().getType() + 1;
        return new SBHContext(sbhId, def.getName(), focal, determiner, values, def, rank);
    }

    /**
     * What decides the busy hours of a definition and the values stored with them.
     */
    private String getCalculationKey(BusyHourDefinition def)
    {
        BusyHourAttributes attrs = def.getBusyHourAttributes();
        BusyHourDeterminer det = def.getBusyHourDeterminer();
        // A change to any of these parts marks the definition as changed, and so does reordering
        // its values. Disable, first required and late data settings are not part of the key.
        StringBuffer key = new StringBuffer(def.getFocalEntity()).append('|').append(def.getRollup())
            .append('|').append(def.getDeterminerType()).append('|').append(attrs.getRankCount())
            .append('|').append(attrs.getBusyHourCalculationType())
            .append('|').append(det.getEntity()).append('.').append(det.getFieldName());
        if (def.getBusyHourValues() != null)
        {
            BusyHourValue[] values = def.getBusyHourValues().getBusyHourValue();
            for (int i = 0; i < values.length; i++)
            {
                key.append('|').append(values[i].getEntity()).append('.').append(values[i].getFieldName());
            }
        }
        return key.toString();
    }

    /**
     * The periods of an interval to calculate, in time order: those holding the days of the given
     * period, or else those that data availability says are due and have ended by now.
     */
    private List getPeriods(SBHContext ctx, SBHPeriod period, BusyHourInterval interval, boolean changed)
        throws Exception
    {
        List periods = new ArrayList();
        if (period != null)
        {
            // The walk goes day by day, adding each day's period once. Days 30 to 2 of the next
            // month give two months. Given periods are not checked against now or data
            // availability.
            Calendar day = Calendar.getInstance();
            day.setTime(period.getStart());
            while (!day.getTime().after(period.getEnd()))
            {
                SBHPeriod p = getPeriodContaining(day.getTime(), interval);
                if (!periods.contains(p))
                    periods.add(p);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            return periods;
        }

        BusyHourDefinition def = ctx.getDefinition();
        BusyHourAttributes attrs = def.getBusyHourAttributes();
        List tables = new ArrayList();
        addTables(tables, ctx.getDeterminer());
        for (Iterator it = ctx.getValues().iterator(); it.hasNext(); )
            addTables(tables, (FieldInfo)it.next());
        Date since = attrs.getFirstRequired() == null ? null : attrs.getFirstRequired().toDate();
        boolean lateData = attrs.getCalculateLateData();
        // When set, this property overrides calculateLateData: "true" in any case turns it on, and
        // any other value turns it off.
        String testLateData = System.getProperty("test.sbh.loadlatedata");
        if (testLateData != null)
            lateData = Boolean.valueOf(testLateData).booleanValue();
        Date lastAvailable = null;
        Status status = SBHStatusHelper.getStatus(interval, def);
        // When the definition has changed, lastAvailable stays null, so availability offers
        // periods from since again.
        if (status != null && !changed)
            lastAvailable = status.getLastAvailable();

        List due = DataAvailabilityAccessFactory.getInstance().getDataPeriods(since, lastAvailable, tables,
            lateData, interval, firstDayOfWeek);
        Date now = getNow();
        for (Iterator it = due.iterator(); it.hasNext(); )
        {
            // a week or month comes as its last day
            SBHPeriod p = getPeriodContaining(((SBHPeriod)it.next()).getStart(), interval);
            // A week or month that has not ended by now is left for a later run. Several due days
            // can fall in one week, so duplicates are dropped.
            if (!p.getEnd().after(now) && !periods.contains(p))
                periods.add(p);
        }
        // Periods are sorted by start so they are calculated and committed in time order.
        Collections.sort(periods, new Comparator() {
            public int compare(Object a, Object b)
            {
                return ((SBHPeriod)a).getStart().compareTo(((SBHPeriod)b).getStart());
            }
        });
        return periods;
    }

    private void addTables(List tables, FieldInfo field)
    {
        for (Iterator it = field.getTrafficTables().iterator(); it.hasNext(); )
        {
            Object table = it.next();
            if (!tables.contains(table))
                tables.add(table);
        }
    }

    private SBHPeriod getPeriodContaining(Date day, BusyHourInterval interval)
    {
        if (interval == BusyHourInterval.WEEKLY)
            return SBHPeriod.getWeekContaining(day, firstDayOfWeek);
        if (interval == BusyHourInterval.MONTHLY)
            return SBHPeriod.getMonthContaining(day);
        return SBHPeriod.getNormalisedPeriod(day, day);
    }

    /**
     * Now, or the time the test.now property gives (dd-MM-yyyy-HH-mm) when it is set.
     */
    private Date getNow() throws SBHExecutionException
    {
        String testNow = System.getProperty(DataAvailabilityAccessImpl.TEST_NOW_PROPERTY_NAME);
        // A malformed test.now stops the run with an exception; it does not fall back to the
        // current time.
        if (testNow == null)
            return new Date();
        try
        {
            return new SimpleDateFormat(DataAvailabilityAccessImpl.TEST_NOW_DATE_FORMAT_STRING).parse(testNow);
        }
        catch (ParseException pe)
        {
            throw new SBHExecutionException("test.now " + testNow + " is not in the format "
                + DataAvailabilityAccessImpl.TEST_NOW_DATE_FORMAT_STRING, pe);
        }
    }

    /**
     * Calculates the daily busy hours of one day and their values.
     *
     * @return the number of busy hours stored
     */
    private long calculateDay(SBHContext ctx, SBHPeriod day) throws Exception
    {
        // The day is cleared before either path below fills it.
        kpiDAO.clearTableForCalculation(conn, day, ctx.getSbhId(), ctx.getName(), BusyHourInterval.DAILY);

        if (pdeAdapter != null && pdeAdapter.shouldBeExecuted())
        {
            // The data engine handles the whole day, values included; its count is returned and
            // the rest is skipped.
            return pdeAdapter.execute(ctx.getDefinition(), day);
        }

        FieldInfo determiner = ctx.getDeterminer();
        WmBusyHour busyHour = null;
        long rows;
        // A peg determiner is calculated in SQL. Any other determiner goes through the report
        // service, which returns no count, so its rows are counted afterwards.
        if (determiner.isPeg())
        {
            rows = kpiDAO.calculateSimpleBusyHour(conn, ctx, day);
        }
        else
        {
            busyHour = getBusyHour(ctx);
            List kpis = new ArrayList();
            kpis.add(determiner);
            reportingAccess.calculateBusyHour(ctx.getFocalEntity().entityName(), kpis, day, busyHour);
            rows = countDailyBusyHours(ctx.getSbhId(), day);
        }

        // pegs are merged from their traffic tables, other KPIs come from the report service
        List pegs = new ArrayList();
        List kpis = new ArrayList();
        for (Iterator it = ctx.getValues().iterator(); it.hasNext(); )
        {
            FieldInfo value = (FieldInfo)it.next();
            if (value.isPeg())
                pegs.add(value);
            else
                kpis.add(value);
        }
        kpiDAO.calculateBusyHourValuesSimple(conn, ctx, getMergeMap(ctx, pegs), day, BusyHourInterval.DAILY);
        if (!kpis.isEmpty())
        {
            // The WmBusyHour is built only when needed and is reused if the determiner already
            // made it.
            if (busyHour == null)
                busyHour = getBusyHour(ctx);
            calculateReportValues(ctx, kpis, day, busyHour);
        }
        return rows;
    }

    /**
     * Sends the KPIs to the report service in groups reading the same traffic tables, at most
     * kpisPerReport in one report.
     */
    private void calculateReportValues(SBHContext ctx, List kpis, SBHPeriod day, WmBusyHour busyHour)
    {
        // A LinkedHashMap keeps the groups in the order of their first KPI, so the reports run in
        // a fixed order.
        Map groups = new LinkedHashMap();
        for (Iterator it = kpis.iterator(); it.hasNext(); )
        {
            FieldInfo kpi = (FieldInfo)it.next();
            SBHKPITableGroup group = new SBHKPITableGroup(kpi.getTrafficTables());
            List groupKpis = (List)groups.get(group);
            if (groupKpis == null)
            {
                groupKpis = new ArrayList();
                groups.put(group, groupKpis);
            }
            groupKpis.add(kpi);
        }

        // With kpisPerReport 3, seven KPIs in one group go out as reports of 3, 3 and 1.
        int kpisPerReport = SBHConfig.getInstance().getKpisPerReport();
        List periods = new ArrayList();
        periods.add(day);
        // The reset comes once per day, so the first value report of the day adds the busy hour
        // timestamps again.
        reportingAccess.reset();
        for (Iterator it = groups.values().iterator(); it.hasNext(); )
        {
            List groupKpis = (List)it.next();
            for (int i = 0; i < groupKpis.size(); i += kpisPerReport)
            {
                List chunk = groupKpis.subList(i, Math.min(i + kpisPerReport, groupKpis.size()));
                reportingAccess.calculateSBHValues(ctx.getFocalEntity().entityName(), chunk, periods, busyHour);
            }
        }
    }

    /**
     * Calculates the busy hours of a week or month from the daily ones, and copies their values.
     *
     * @return the number of busy hours stored
     */
    private long calculatePeriod(SBHContext ctx, SBHPeriod period, BusyHourInterval interval) throws Exception
    {
        // Weekly and monthly busy hours are built from the daily ones, which the interval order in
        // runSBH stores first.
        kpiDAO.clearTableForCalculation(conn, period, ctx.getSbhId(), ctx.getName(), interval);
        long rows = kpiDAO.calculateNonDailyBusyHour(conn, ctx, period, interval);
        // Here every value, peg or not, is merged from its table; no report is run.
        kpiDAO.calculateBusyHourValuesSimple(conn, ctx, getMergeMap(ctx, ctx.getValues()), period, interval);
        return rows;
    }

    /**
     * Groups the values by the table they are stored in and the table they come from. A peg comes
     * from its traffic table, other KPIs from the busy hour table of their entity, named as
     * FieldHelper named it (ending _TAB). The SQL adapts the contexts to the interval, so a new map
     * is made for every calculation.
     */
    private Map getMergeMap(SBHContext ctx, List values)
    {
        Map mergeMap = new HashMap();
        for (Iterator it = values.iterator(); it.hasNext(); )
        {
            FieldInfo value = (FieldInfo)it.next();
            String fromTable;
            if (value.isPeg())
            {
                fromTable = (String)value.getTrafficTables().get(0);
            }
            else
            {
                // A rollup value is read from the focal entity's busy hour table, not from its own
                // entity's table.
                WmEntity entity = value.isRollup() ? ctx.getFocalEntity() : value.getEntity();
                fromTable = SBHNamingUtils.extractRootTableName(entity) + "_TAB";
            }
            MergeContext context = new MergeContext(value.getTableName(), fromTable);
            List contextValues = (List)mergeMap.get(context);
            if (contextValues == null)
            {
                // The first value of a context sets its rollup flag for all values merged through
                // it.
                context.setFocalEntity(ctx.getFocalEntity());
                context.setRollup(value.isRollup());
                contextValues = new ArrayList();
                mergeMap.put(context, contextValues);
            }
            contextValues.add(value);
        }
        return mergeMap;
    }

    /**
     * The determiner as the report service takes it.
     */
    private WmBusyHour getBusyHour(SBHContext ctx) throws SBHExecutionException
    {
        FieldInfo determiner = ctx.getDeterminer();
        DeterminerType type = ctx.getDefinition().getDeterminerType();
        // The determiner ranks by maximum unless its type is MIN; a missing type also means
        // maximum.
        boolean max = type == null || type.getType() != DeterminerType.MIN.getType();
        return new WmBusyHour(ctx.getName(), GetVendorNameDAO.execute(conn, determiner.getVendorId()), ctx.getRank(),
            max, SBHConfig.getInstance().getMinimumDataAvailability());
    }

    private long countDailyBusyHours(int sbhId, SBHPeriod day) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(COUNT_DAILY_SQL);
            ps.setInt(1, sbhId);
            ps.setTimestamp(2, new Timestamp(day.getStart().getTime()));
            ps.setTimestamp(3, new Timestamp(day.getEnd().getTime()));
            rs = ps.executeQuery();
            // COUNT always returns exactly one row.
            rs.next();
            return rs.getLong(1);
        }
        finally
        {
            WmSqlUtil.close(ps, rs);
        }
    }

    /**
     * Records the run of one interval in the history and the ITM log. A successful run moves the
     * first and last available dates out to the periods calculated; a failed one leaves them, so
     * its periods are due again.
     *
     * @param failure the failure, null when the run succeeded
     */
    private void recordRun(SBHContext ctx, BusyHourInterval interval, List periods, Date runStart,
                           long startMillis, long rows, Exception failure) throws Exception
    {
        Status previous = SBHStatusHelper.getStatus(interval, ctx.getDefinition());
        // On failure these previous dates are stored again unchanged, so the failed periods stay
        // due.
        Date firstAvail = previous == null ? null : previous.getFirstAvailable();
        Date lastAvail = previous == null ? null : previous.getLastAvailable();
        Date lastSuccess = previous == null ? null : previous.getLastSuccessful();
        String message;
        if (failure == null)
        {
            for (Iterator it = periods.iterator(); it.hasNext(); )
            {
                SBHPeriod p = (SBHPeriod)it.next();
                if (firstAvail == null || p.getStart().before(firstAvail))
                    firstAvail = p.getStart();
                // to the second, as the history stores it
                if (lastAvail == null || p.getEnd().after(lastAvail))
                    lastAvail = new Date(p.getEnd().getTime() / 1000 * 1000);
            }
            // The last success time is taken when the run is recorded, not when it started.
            lastSuccess = getNow();
            message = "Success: " + periods.size() + " periods, " + rows + " busy hours";
        }
        else
        {
            message = "Failed: " + failure.getMessage();
        }
        long duration = System.currentTimeMillis() - startMillis;

        SBHStatusDTO status = new SBHStatusDTO();
        status.setInterval(interval.getOrdinal());
        status.setFirstAvail(firstAvail);
        status.setLastAvail(lastAvail);
        status.setLastSuccessRun(lastSuccess);
        status.setLastRunStart(runStart);
        // The remainder is dropped: 1999 ms is stored as 1.
        status.setLastRunSecs(duration / 1000);
        status.setResult(failure == null ? 1 : 0);
        status.setResultTxt(message);
        try
        {
            // There is one row per definition and interval ordinal: it is updated when present and
            // inserted otherwise.
            if (GetSBHHistoryExistsDAO.execute(conn, ctx.getSbhId(), interval.getOrdinal()))
                historyDAO.updateHistory(ctx.getSbhId(), status, conn);
            else
                historyDAO.insertHistory(ctx.getSbhId(), status, conn);
            // The history has its own commit, so it survives the rollback of a failed period.
            conn.commit();
        }
        catch (Exception e)
        {
            WmSqlUtil.rollback(conn);
            // the failure of the run itself is the one reported
            if (failure != null)
                logger.error("Recording the history of " + ctx.getName() + " failed", e);
            else
                throw e;
        }

        // The ITM entry is written even when recording the history of a failed run failed too.
        // When recording a successful run fails, the rethrow above skips it.
        if (itmLog != null)
            itmLog.writeLog(ctx.getName(), interval.getOrdinal(), startMillis, duration, failure == null, message, rows);
    }
}
