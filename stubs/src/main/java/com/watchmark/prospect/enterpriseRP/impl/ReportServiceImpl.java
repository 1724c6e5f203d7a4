/*
 * Stand-in for the report service: runs the two hourly report types of stored busy hours on the traffic
 * data of the sample database (computing with com.valvalia.standin.BusyHourRanking):
 * - "report_context_sbh": for each interval, the hours of each instance of the report entity ranked by
 *   the busy hour's field (its only field), hours with fewer than the busy hour's minimum measurement
 *   seconds dropped, the busy hour's ranks kept; written as the daily busy hours of the busy hour's
 *   definition into sbh_busy_hour_daily.
 * - "report_context_sbh_value": the value of each field at the daily busy hours of the definition in
 *   the intervals, written into the field's column of the busy hour table that sbh_entity_col_mappings
 *   names for the report entity; the report that adds timestamps first creates the missing rows.
 * A field of the busy hour's vendor (a vendor other than "Neutral") counts only that vendor's instances.
 * A report finding no data fails with a ReportException whose cause has the key "report.nodata".
 */
package com.watchmark.prospect.enterpriseRP.impl;

import com.valvalia.standin.BusyHourRanking;
import com.valvalia.standin.BusyHourRanking.Candidate;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportContext;
import com.watchmark.prospect.enterpriseRP.api.ReportException;
import com.watchmark.prospect.enterpriseRP.api.ReportService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportServiceImpl implements ReportService {

	public ReportContext getNewReportContext(Connection conn, String entity, String resolution, int firstDayOfWeek) {
		return new ReportContextImpl(conn, entity, resolution);
	}

	public void run(ReportContext context) {
		ReportContextImpl report = (ReportContextImpl) context;
		if (!"h".equals(report.getResolution())) {
			throw new ReportException("Only hourly reports are supported, not " + report.getResolution(), null);
		}
		try {
			WmProspectDictionary dictionary = new WmProspectDictionary(report.getConnection());
			int rows;
			if ("report_context_sbh".equals(report.getType())) {
				rows = runBusyHour(report, dictionary);
			} else if ("report_context_sbh_value".equals(report.getType())) {
				rows = runValues(report, dictionary);
			} else {
				throw new ReportException("Unknown report type " + report.getType(), null);
			}
			if (rows == 0) {
				throw new ReportException("No data", new LocalizedException("report.nodata", report.getEntity()));
			}
		} catch (ReportException e) {
			throw e;
		} catch (Exception e) {
			throw new ReportException("The " + report.getType() + " report on " + report.getEntity() + " failed: "
					+ e.getMessage(), e);
		}
	}

	private int runBusyHour(ReportContextImpl report, WmProspectDictionary dictionary) throws Exception {
		Connection conn = report.getConnection();
		WmBusyHour busyHour = report.getDetails().getBusyHour();
		WmEntity entity = dictionary.findEntity(report.getEntity());
		List<WmCalcField> fields = getFields(report, dictionary);
		int sbhId = getSbhId(conn, busyHour.getName());
		Integer vendorId = getVendorId(conn, busyHour.getVendorName());
		BusyHourRanking ranking = new BusyHourRanking(dictionary);

		int rows = 0;
		PreparedStatement insert = null;
		try {
			insert = conn.prepareStatement("INSERT INTO sbh_busy_hour_daily VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			for (Date[] interval : report.getIntervals()) {
				List<Candidate> candidates = ranking.aggregate(entity, fields,
						BusyHourRanking.windowStarts(interval[0], interval[1], 60), 60, busyHour.getMinimumSeconds(),
						vendorId);
				for (Candidate candidate : BusyHourRanking.rank(candidates, 0, busyHour.isMax(), busyHour.getRank())) {
					insert.setInt(1, sbhId);
					insert.setInt(2, entity.entityId());
					insert.setInt(3, fields.get(0).getFieldId());
					insert.setLong(4, candidate.instanceId);
					insert.setString(5, candidate.key);
					insert.setInt(6, candidate.rank);
					insert.setTimestamp(7, new Timestamp(candidate.start.getTime()));
					insert.setDouble(8, candidate.values[0].doubleValue());
					rows += insert.executeUpdate();
				}
			}
		} finally {
			WmSqlUtil.close(insert);
		}
		return rows;
	}

	private int runValues(ReportContextImpl report, WmProspectDictionary dictionary) throws Exception {
		Connection conn = report.getConnection();
		WmEntity entity = dictionary.findEntity(report.getEntity());
		List<WmCalcField> fields = getFields(report, dictionary);
		int sbhId = getSbhId(conn, report.getDetails().getBusyHour().getName());
		List<String> tables = new ArrayList<String>();
		for (ReportContextImpl.ReportField field : report.getFields()) {
			tables.add(getValueTable(conn, entity, field.columnName));
		}
		BusyHourRanking ranking = new BusyHourRanking(dictionary);

		int rows = 0;
		for (Date[] interval : report.getIntervals()) {
			// the busy hours, as instance/time, and the times to aggregate
			Set<String> busyHours = new HashSet<String>();
			List<Date> starts = new ArrayList<Date>();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement("SELECT DISTINCT bh_nc_id, bh_busy_hour FROM sbh_busy_hour_daily"
						+ " WHERE sbh_id = ? AND bh_busy_hour >= ? AND bh_busy_hour <= ?");
				ps.setInt(1, sbhId);
				ps.setTimestamp(2, new Timestamp(interval[0].getTime()));
				ps.setTimestamp(3, new Timestamp(interval[1].getTime()));
				rs = ps.executeQuery();
				while (rs.next()) {
					Date start = new Date(rs.getTimestamp(2).getTime());
					busyHours.add(rs.getLong(1) + "/" + start.getTime());
					if (!starts.contains(start)) {
						starts.add(start);
					}
				}
			} finally {
				WmSqlUtil.close(rs, ps);
			}

			for (Candidate candidate : ranking.aggregate(entity, fields, starts, 60, 0, null)) {
				if (!busyHours.contains(candidate.instanceId + "/" + candidate.start.getTime())) {
					continue;
				}
				for (int i = 0; i < fields.size(); i++) {
					rows += store(conn, report.isAddTimestamps(), tables.get(i), report.getFields().get(i).columnName,
							entity, candidate, candidate.values[i]);
				}
			}
		}
		return rows;
	}

	/** Writes one value into its row of the busy hour table, first adding the row if asked to. */
	private int store(Connection conn, boolean addTimestamp, String table, String column, WmEntity entity,
			Candidate candidate, Double value) throws SQLException {
		String where = " WHERE instance_id = ? AND " + entity.getFdnAttr() + " = ? AND tstamp = ?";
		PreparedStatement ps = null;
		try {
			if (addTimestamp) {
				ps = conn.prepareStatement("INSERT INTO " + table + " (instance_id, " + entity.getFdnAttr() + ", tstamp)"
						+ " SELECT ?, ?, ? FROM dual WHERE NOT EXISTS (SELECT 1 FROM " + table + where + ")");
				setKey(ps, 1, candidate);
				setKey(ps, 4, candidate);
				ps.executeUpdate();
				ps.close();
			}
			ps = conn.prepareStatement("UPDATE " + table + " SET " + column + " = ?" + where);
			if (value == null) {
				ps.setNull(1, java.sql.Types.NUMERIC);
			} else {
				ps.setDouble(1, value.doubleValue());
			}
			setKey(ps, 2, candidate);
			return ps.executeUpdate();
		} finally {
			WmSqlUtil.close(ps);
		}
	}

	private static void setKey(PreparedStatement ps, int first, Candidate candidate) throws SQLException {
		ps.setLong(first, candidate.instanceId);
		ps.setString(first + 1, candidate.key);
		ps.setTimestamp(first + 2, new Timestamp(candidate.start.getTime()));
	}

	private static List<WmCalcField> getFields(ReportContextImpl report, WmProspectDictionary dictionary)
			throws Exception {
		List<WmCalcField> fields = new ArrayList<WmCalcField>();
		for (ReportContextImpl.ReportField field : report.getFields()) {
			WmCalcField calc = dictionary.getKPIField(dictionary.findEntity(field.entityName), field.fieldName);
			if (calc == null) {
				throw new IllegalArgumentException("No field " + field.entityName + "." + field.fieldName);
			}
			fields.add(calc);
		}
		return fields;
	}

	private static int getSbhId(Connection conn, String name) throws SQLException {
		return queryInt(conn, "SELECT sbh_id FROM sbh_definition WHERE sbh_name = ? AND deleted = 'N'", name,
				"No stored busy hour definition " + name);
	}

	/** @return null for the neutral vendor */
	private static Integer getVendorId(Connection conn, String vendorName) throws SQLException {
		if (vendorName == null || "Neutral".equals(vendorName)) {
			return null;
		}
		return Integer.valueOf(queryInt(conn, "SELECT vendor_id FROM wm_vendor WHERE vendor_name = ?", vendorName,
				"No vendor " + vendorName));
	}

	private static String getValueTable(Connection conn, WmEntity entity, String column) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT table_name FROM sbh_entity_col_mappings"
					+ " WHERE entity_id = ? AND UPPER(column_name) = UPPER(?)");
			ps.setInt(1, entity.entityId());
			ps.setString(2, column);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("No busy hour table of " + entity.entityName() + " holds " + column);
			}
			return rs.getString(1);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	private static int queryInt(Connection conn, String sql, String param, String missing) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, param);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException(missing);
			}
			return rs.getInt(1);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}
}
