/*
 * Builds Oracle SQL date-range predicates for subclasses to splice into WHERE clauses. Both clause
 * builders turn each SBHPeriod into a half-open range on the given column and render its bounds
 * through getToDate, which relies on the shared formatter field.
 */
package com.valvalia.enterprise.sbh.service.persist;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.logging.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SBHBaseDAO
{
    private static final Logger logger = LogHelper.getLogger(SBHBaseDAO.class);

    /**
     *  formatter to write timestamps into SQL date literals.
     */
    protected SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Each period adds one bracketed range, and the ranges are joined with OR; an empty list
     * returns an empty string.
     */
    protected String generateDateClauses(List periods, String column)
    {
        StringBuffer dateSQL = new StringBuffer();
        int numPeriods = periods.size();
        for (int i = 0; i < numPeriods; i++)
        {
            SBHPeriod dataPeriod = (SBHPeriod)periods.get(i);
            // The separator goes only before the second and later periods, so the text never
            // starts with OR.
            if (i > 0)
            {
                dateSQL.append(" OR \n   ");
            }
            // The start is inclusive and the end exclusive, so periods sharing a boundary do not
            // count the same row twice.
            dateSQL.append("( ").append(column).
                    append(" >= ").append(getToDate(dataPeriod.getStart())).
                    append(" AND ").append(column).
                    append(" < ").append(getToDate(dataPeriod.getEnd())).
                    append(") ");
        }
        return dateSQL.toString();
    }

    protected String generateDateClause(SBHPeriod period, String column)
    {
        StringBuffer dateSQL = new StringBuffer();
        dateSQL.append(" ( ").append(column).
                append(" >= ").append(getToDate(period.getStart())).
                append(" AND ").append(column).
                append(" < ").append(getToDate(period.getEnd())).
                append(") ");
        return dateSQL.toString();
    }

    protected String getToDate(Date date)
    {
        // The Oracle mask must stay in step with the Java pattern above; the four-digit year and
        // 24-hour fields are matched one for one.
        return "to_date('" + formatter.format(date) + "', 'DD-MM-YYYY HH24:MI:SS')";
    }
}
