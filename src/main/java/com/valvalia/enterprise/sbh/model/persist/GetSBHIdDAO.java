package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSBHIdDAO {

	/**
	 * Retrieves the SBH id of the SBH with the given name.
	 * @param connection SQL connection to retrieve the SBH
	 * @param name the name of the SBH to retrieve
	 * @return the id of the SBH if found, -1 otherwise
	 * @throws SBHExecutionException if unable to retrieve SBH id
	 */
	public static int execute(Connection connection, String name)
			throws SBHExecutionException {
		// A null connection fails with NullPointerException instead of being wrapped in
		// SBHExecutionException.
		if (connection == null) {
			throw new NullPointerException();
		}

		// This is an exact, case-sensitive match. If several definitions share the name, the first
		// row the database returns wins.
		final String SQL = "SELECT sbh_id FROM sbh_definition WHERE sbh_name = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SQL);
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// Callers must check for -1, because no exception is raised when the name is not
				// found.
				return -1;
			}
		} catch (SQLException ex) {
			throw new SBHExecutionException("Could not get SBH Id for " + name,
					ex);
		}
		finally {
			WmSqlUtil.close(ps, rs);
		}
	}
}
