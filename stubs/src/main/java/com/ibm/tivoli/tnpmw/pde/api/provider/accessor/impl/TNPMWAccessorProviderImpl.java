/*
 * Stand-in for the PDE API of the platform: the accessor reading
 * the platform's traffic and NC tables through JDBC (aggregation by the shared stand-in helper
 * com.valvalia.standin.BusyHourRanking).
 */
package com.ibm.tivoli.tnpmw.pde.api.provider.accessor.impl;

import com.ibm.tivoli.tnpmw.pde.api.provider.accessor.PDEAccessorProvider;
import com.valvalia.standin.BusyHourRanking;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TNPMWAccessorProviderImpl implements PDEAccessorProvider {

	private Connection connection;
	private BusyHourRanking ranking;

	public TNPMWAccessorProviderImpl(WmProspectDictionary dictionary, Connection connection) {
		this.connection = connection;
		ranking = new BusyHourRanking(dictionary);
	}

	public List<BusyHourRanking.Candidate> aggregate(WmEntity entity, List<WmCalcField> fields, List<Date> windowStarts,
			int windowMinutes, double minimumSeconds, Integer vendorId) {
		try {
			return ranking.aggregate(entity, fields, windowStarts, windowMinutes, minimumSeconds, vendorId);
		} catch (Exception e) {
			throw new RuntimeException("unable to read the data of " + fields + " for " + entity, e);
		}
	}

	public List<Date> getSampleTimes(String table, Date from, Date to) {
		List<Date> times = new ArrayList<Date>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT DISTINCT tstamp FROM " + table
					+ " WHERE tstamp >= ? AND tstamp < ? ORDER BY tstamp");
			ps.setTimestamp(1, new Timestamp(from.getTime()));
			ps.setTimestamp(2, new Timestamp(to.getTime()));
			rs = ps.executeQuery();
			while (rs.next()) {
				times.add(new Date(rs.getTimestamp(1).getTime()));
			}
		} catch (Exception e) {
			throw new RuntimeException("unable to read the sample times of " + table, e);
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return times;
	}

	public Map<Long, Long> getAncestors(WmEntity entity, WmEntity ancestor) {
		try {
			return ranking.ancestors(entity, ancestor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("unable to read the instances of " + ancestor + " above " + entity, e);
		}
	}
}
