package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSBHHistoryExistsDAO {

	/**
	 * Checks whether a history entry exists for the given SBH id and run type.
	 * @param connection SQL connection to retrieve the history
	 * @param sbhId id of the SBH definition to check
	 * @param period run type (refer to SBHConstants)
	 * @return <code>true</code> if a history entry exists, <code>false</code> otherwise
	 * @throws SBHExecutionException if unable to retrieve history.
	 */
	public static boolean execute(Connection connection, int sbhId, int period)
			throws SBHExecutionException {
		// A null connection fails right away instead of inside the try block, where only
		// SQLException is wrapped.
		if (connection == null) {
			throw new NullPointerException();
		}

		final String SQL = "SELECT sbh_id FROM sbh_history WHERE sbh_id = ? and sbh_run_type = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SQL);
			ps.setInt(1, sbhId);
			ps.setInt(2, period);
			rs = ps.executeQuery();
			// Only the presence of a row matters. Duplicate history rows for the same id and run
			// type still give true.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			throw new SBHExecutionException("Could not check SBH history for id " + sbhId
					+ " and period " + period, ex);
		}
		finally {
			// Runs on both return paths and when SQLException is wrapped, so the statement and
			// result set are released in every case.
			WmSqlUtil.close(ps, rs);
		}
	}
}
