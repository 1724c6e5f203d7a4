package com.valvalia.enterprise.sbh.model.persist;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Reads and writes the run history of the definitions, table sbh_history: one row per definition
 * (sbh_id) and run type (0 daily, 1 weekly, 2 monthly).
 */
public class SBHHistoryDAO {

	/**
	 * The row is found by definition name through sbh_definition. One row per run type is
	 * expected; a second row of the same type replaces the status read from the first.
	 */
	private static final String SELECT_SQL = "SELECT h.sbh_run_type, h.first_avail, h.last_avail, h.last_success_run,"
			+ " h.last_run_start, h.last_run_secs, h.result, h.result_txt FROM sbh_history h, sbh_definition d"
			+ " WHERE h.sbh_id = d.sbh_id AND d.sbh_name = ?";

	/**
	 * INSERT_SQL and UPDATE_SQL take the same nine parameters in the same order, with sbh_id and
	 * run type last, so write fills either one.
	 */
	private static final String INSERT_SQL = "INSERT INTO sbh_history (first_avail, last_avail, last_success_run,"
			+ " last_run_start, last_run_secs, result, result_txt, sbh_id, sbh_run_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String UPDATE_SQL = "UPDATE sbh_history SET first_avail = ?, last_avail = ?, last_success_run = ?,"
			+ " last_run_start = ?, last_run_secs = ?, result = ?, result_txt = ? WHERE sbh_id = ? AND sbh_run_type = ?";

	/**
	 * @param firstDayOfWeek the first day of the week (a java.util.Calendar day); the history is read
	 *        and written as stored, so it does not depend on it
	 */
	public SBHHistoryDAO(int firstDayOfWeek) {
	}

	/**
	 * Fills the daily, weekly and monthly status of info from the history of the definition named
	 * sbhName (deleted or not); an interval without history is left null.
	 */
	public void readHistory(String sbhName, SBHDTO info, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SELECT_SQL);
			ps.setString(1, sbhName);
			rs = ps.executeQuery();
			// Each row fills the status of its run type. A run type other than 0, 1 or 2 is read
			// and then dropped by the switch.
			while (rs.next()) {
				SBHStatusDTO status = new SBHStatusDTO();
				status.setInterval(rs.getInt(1));
				status.setFirstAvail(toDate(rs.getTimestamp(2)));
				status.setLastAvail(toDate(rs.getTimestamp(3)));
				status.setLastSuccessRun(toDate(rs.getTimestamp(4)));
				status.setLastRunStart(toDate(rs.getTimestamp(5)));
				// getLong and getInt return 0 for SQL NULL, so a missing duration or result reads
				// as 0.
				status.setLastRunSecs(rs.getLong(6));
				status.setResult(rs.getInt(7));
				status.setResultTxt(rs.getString(8));
				switch (status.getInterval()) {
				case 0:
					info.setDailyStatus(status);
					break;
				case 1:
					info.setWeeklyStatus(status);
					break;
				case 2:
					info.setMonthlyStatus(status);
					break;
				}
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
	}

	/**
	 * Adds the history row of the definition sbhId for the status's interval.
	 */
	public void insertHistory(int sbhId, SBHStatusDTO status, Connection conn) throws SQLException {
		// The caller chooses between insert and update by first checking whether the row exists.
		write(INSERT_SQL, sbhId, status, conn);
	}

	/**
	 * Replaces the history row of the definition sbhId for the status's interval.
	 */
	public void updateHistory(int sbhId, SBHStatusDTO status, Connection conn) throws SQLException {
		// An update that matches no row changes nothing and throws nothing.
		write(UPDATE_SQL, sbhId, status, conn);
	}

	private void write(String sql, int sbhId, SBHStatusDTO status, Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setTimestamp(1, toTimestamp(status.getFirstAvail()));
			ps.setTimestamp(2, toTimestamp(status.getLastAvail()));
			ps.setTimestamp(3, toTimestamp(status.getLastSuccessRun()));
			ps.setTimestamp(4, toTimestamp(status.getLastRunStart()));
			ps.setLong(5, status.getLastRunSecs());
			ps.setInt(6, status.getResult());
			ps.setString(7, status.getResultTxt());
			ps.setInt(8, sbhId);
			ps.setInt(9, status.getInterval());
			ps.executeUpdate();
		} finally {
			WmSqlUtil.close(ps);
		}
	}

	private static Timestamp toTimestamp(Date date) {
		// A null date stays null, so its column is set to SQL NULL.
		return date == null ? null : new Timestamp(date.getTime());
	}

	private static Date toDate(Timestamp timestamp) {
		// A plain Date is returned, so callers compare it as a Date, not as a Timestamp.
		return timestamp == null ? null : new Date(timestamp.getTime());
	}
}
