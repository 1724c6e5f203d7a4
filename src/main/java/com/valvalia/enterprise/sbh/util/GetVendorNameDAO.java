package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetVendorNameDAO
{

	/**
	 * Returns the vendor name associated with the id specified.
	 * If no vendor is found the "Neutral" name will be returned.
	 * 
	 */
	public static String execute(Connection connection, int id) throws SBHExecutionException
	{
		if (connection == null) throw new NullPointerException();

		// Only the first matching row is read; an unknown id yields "Neutral" rather than an
		// error.
		final String SQL = "SELECT vendor_name FROM wm_vendor WHERE vendor_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = connection.prepareStatement(SQL);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (!rs.next())
			{
				return "Neutral";
			}
			return rs.getString(1);
		}
		catch (SQLException ex)
		{
			throw new SBHExecutionException("Could not get Vendor Name for " + id, ex);
		}
		finally
		{
			// Runs after both the return paths and the wrapped SQLException, so statement and
			// result set are released either way.
			WmSqlUtil.close(ps, rs);
		}

	}

}
