/*
 * Stand-in for the platform's GetStartOfWeekDAO: reads the configured first day of the week from the
 * platform settings table wm_platform_settings (stand-in database, standin/platform.sql).
 */
package com.watchmark.prospect.common.dao;

import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public final class GetStartOfWeekDAO {

	private static final Logger logger = LogHelper.getLogger(GetStartOfWeekDAO.class);

	private static final String SQL = "SELECT setting_value FROM wm_platform_settings WHERE setting_name = ?";

	private GetStartOfWeekDAO() {
	}

	/**
	 * @return the first day of the week, a java.util.Calendar day (SUNDAY 1 ... SATURDAY 7);
	 *         Calendar.MONDAY when the setting is missing or unreadable
	 */
	public static int execute(Connection conn) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SQL);
			ps.setString(1, "FIRST_DAY_OF_WEEK");
			rs = ps.executeQuery();
			String value = rs.next() ? rs.getString(1) : null;
			int day = value == null ? 0 : Integer.parseInt(value.trim());
			if (day >= Calendar.SUNDAY && day <= Calendar.SATURDAY)
				return day;
			logger.warn("No first day of week in wm_platform_settings, using Monday");
		} catch (SQLException | NumberFormatException e) {
			logger.warn("Could not read the first day of week, using Monday: " + e.getMessage());
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return Calendar.MONDAY;
	}
}
