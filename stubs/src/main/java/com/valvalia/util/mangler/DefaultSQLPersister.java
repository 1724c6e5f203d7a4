/*
 * Stand-in for the platform name mangler's SQL persistence: the table vmm_name_mangling (context, full_name,
 * mangled_name) on the given connection. It does not commit; the connection's owner does.
 */
package com.valvalia.util.mangler;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DefaultSQLPersister implements ManglingPersister {

	private final Connection connection;

	public DefaultSQLPersister(Connection connection) {
		this.connection = connection;
	}

	public Map<String, String> load(String context) throws PersistenceException {
		Map<String, String> names = new HashMap<String, String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT full_name, mangled_name FROM vmm_name_mangling WHERE context = ?");
			ps.setString(1, context);
			rs = ps.executeQuery();
			while (rs.next()) {
				names.put(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			throw new PersistenceException("Cannot load the mangled names of " + context + ": " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return names;
	}

	public void save(String context, Map<String, String> names) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("INSERT INTO vmm_name_mangling (context, full_name, mangled_name) VALUES (?, ?, ?)");
			for (Map.Entry<String, String> name : names.entrySet()) {
				ps.setString(1, context);
				ps.setString(2, name.getKey());
				ps.setString(3, name.getValue());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new PersistenceException("Cannot save the mangled names of " + context + ": " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(ps);
		}
	}

	public void clear(String context) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("DELETE FROM vmm_name_mangling WHERE context = ?");
			ps.setString(1, context);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("Cannot clear the mangled names of " + context + ": " + e.getMessage(), e);
		} finally {
			WmSqlUtil.close(ps);
		}
	}
}
