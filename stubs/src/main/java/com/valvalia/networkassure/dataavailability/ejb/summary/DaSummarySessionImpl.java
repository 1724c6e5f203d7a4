/*
 * Stand-in for the data availability service's summary session bean: the loaded periods of traffic
 * tables, from DA_LOADED_TABLES (table_id, entity_id, nc_key, data_start, data_end, loaded_time,
 * percentage) joined to the dictionary's wmd_dict_table. A row's percentage counts for the part of
 * each day its data_start..data_end covers; a table's day is the sum of its rows, at most 100.
 */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import com.valvalia.networkassure.dataavailability.engine.summary.impl.to.LoadedTablesTO;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

public class DaSummarySessionImpl implements DaSummaryLocalSession {

	private static final String SQL = "SELECT d.data_start, d.data_end, d.percentage"
			+ " FROM da_loaded_tables d, wmd_dict_table t"
			+ " WHERE d.table_id = t.table_id AND UPPER(t.table_name) = UPPER(?) AND d.data_end > ?";

	private static final long DAY = 24L * 3600 * 1000;

	private final DataSource dataSource;

	public DaSummarySessionImpl(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List getLoadedTablePeriods(List tables, Date sinceDate) throws LocalizedException {
		List periods = new ArrayList();
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(SQL);
			for (Iterator it = tables.iterator(); it.hasNext();) {
				String table = (String) it.next();
				ps.setString(1, table);
				ps.setTimestamp(2, new Timestamp(sinceDate == null ? 0 : sinceDate.getTime()));
				// percentage per day start
				Map<Date, Double> days = new TreeMap<Date, Double>();
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					addRow(days, rs.getTimestamp(1), rs.getTimestamp(2), rs.getDouble(3));
				}
				rs.close();
				for (Map.Entry<Date, Double> day : days.entrySet()) {
					// the day's last second
					Calendar end = Calendar.getInstance();
					end.setTime(day.getKey());
					end.add(Calendar.DAY_OF_MONTH, 1);
					end.add(Calendar.SECOND, -1);
					periods.add(new LoadedTablesTO(table, end.getTime(), Math.min(100.0, day.getValue().doubleValue())));
				}
			}
		} catch (SQLException e) {
			throw new LocalizedException("general.sql.error", new Object[] { Integer.valueOf(e.getErrorCode()) }, e);
		} finally {
			WmSqlUtil.close(ps);
			WmSqlUtil.closeConnection(conn);
		}
		return periods;
	}

	/** Adds the row's share of each day it covers. */
	private static void addRow(Map<Date, Double> days, Date start, Date end, double percentage) {
		Calendar day = Calendar.getInstance();
		day.setTime(start);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (day.getTime().before(end)) {
			Date dayStart = day.getTime();
			day.add(Calendar.DAY_OF_MONTH, 1);
			long covered = Math.min(end.getTime(), day.getTimeInMillis()) - Math.max(start.getTime(), dayStart.getTime());
			Double sum = days.get(dayStart);
			days.put(dayStart, Double.valueOf((sum == null ? 0 : sum.doubleValue()) + percentage * covered / DAY));
		}
	}
}
