/*
 * Stand-in for the report definition client's trend handler: the trend (forecasting) functions defined on a
 * field, read from the dictionary table wmd_trend_function.
 */
package com.watchmark.prospect.enterprise.api.reportDefClient.handlers;

import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class ReportTrendHandler {

	private ReportTrendHandler() {
	}

	/**
	 * @param ignoreCase whether the field name is matched ignoring case
	 * @return the names of the trend functions of the entity's field, empty if it has none
	 */
	public static List getTrendFunctionList(WmProspectDictionary dictionary, WmEntity entity, String fieldName,
			boolean ignoreCase) throws WmDictionaryException {
		String nameMatch = ignoreCase ? "UPPER(n.name) = UPPER(?)" : "n.name = ?";
		List functions = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = dictionary.getConnection().prepareStatement("SELECT t.function_name FROM wmd_trend_function t, wmd_dict_name n"
					+ " WHERE t.field_id = n.field_id AND n.entity_id = ? AND " + nameMatch + " ORDER BY t.function_name");
			ps.setInt(1, entity.entityId());
			ps.setString(2, fieldName);
			rs = ps.executeQuery();
			while (rs.next()) {
				functions.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new WmDictionaryException("dictionary.sql.error", e.getMessage());
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return functions;
	}
}
