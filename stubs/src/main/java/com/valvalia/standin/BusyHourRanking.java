/*
 * Stand-in helper, not a platform class: the busy hour computing shared by the stand-ins of the report
 * service (com.watchmark.prospect.enterpriseRP) and of the data engine (com.ibm.tivoli.tnpmw.pde). It
 * reads the traffic tables of the sample database through JDBC:
 * - aggregate: per instance of an entity and per window (an hour, or a sliding window), the value of
 *   each field: its dictionary expression with every stored column aggregated by the field's time
 *   aggregation (WmCalcField.toSql). A field on an entity below the given one is rolled up to it through
 *   the NC tables. Windows with less than the minimum measurement seconds are dropped.
 * - rank: per instance and day, the windows ordered by one of the values (MAX largest first, MIN
 *   smallest first, the earlier window first on a tie), the top N kept.
 */
package com.valvalia.standin;

import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusyHourRanking {

	/** The values of one instance in one window. */
	public static class Candidate {
		/** nc_id of the instance */
		public final long instanceId;
		/** the instance's key (FDN) */
		public final String key;
		/** the window start */
		public final Date start;
		/** the measurement seconds summed over the window (the least of the tables read) */
		public double measurementSeconds;
		/** one per field, in the order the fields were given; null where there is no data */
		public final Double[] values;
		/** 1 for the busiest window, set by rank */
		public int rank;

		Candidate(long instanceId, String key, Date start, int fieldCount) {
			this.instanceId = instanceId;
			this.key = key;
			this.start = start;
			this.values = new Double[fieldCount];
		}
	}

	private final WmProspectDictionary dictionary;

	public BusyHourRanking(WmProspectDictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * The window starts from "from" (included) to "to" (excluded), stepMinutes apart: 60 for hours,
	 * e.g. 15 for windows sliding by a quarter.
	 */
	public static List<Date> windowStarts(Date from, Date to, int stepMinutes) {
		List<Date> starts = new ArrayList<Date>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		while (cal.getTime().before(to)) {
			starts.add(cal.getTime());
			cal.add(Calendar.MINUTE, stepMinutes);
		}
		return starts;
	}

	/**
	 * Aggregates the fields per instance of entity and per window.
	 *
	 * @param entity the entity whose instances are returned
	 * @param fields fields of entity or of entities below it (rolled up); the stored columns of one field
	 *               must be in one table
	 * @param windowStarts the window starts
	 * @param windowMinutes the window length
	 * @param minimumSeconds windows with fewer measurement seconds are dropped
	 * @param vendorId when not null, only instances of this vendor (vendor_id of the NC table)
	 * @return the candidates, in no particular order
	 */
	public List<Candidate> aggregate(WmEntity entity, List<WmCalcField> fields, List<Date> windowStarts,
			int windowMinutes, double minimumSeconds, Integer vendorId) throws SQLException, WmDictionaryException {
		Map<String, Candidate> candidates = new LinkedHashMap<String, Candidate>();
		if (windowStarts.isEmpty()) {
			return new ArrayList<Candidate>();
		}
		// the fields reading the same table are aggregated by one query
		Map<String, List<Integer>> tableFields = new LinkedHashMap<String, List<Integer>>();
		for (int i = 0; i < fields.size(); i++) {
			String table = getTable(fields.get(i));
			List<Integer> indexes = tableFields.get(table);
			if (indexes == null) {
				indexes = new ArrayList<Integer>();
				tableFields.put(table, indexes);
			}
			indexes.add(i);
		}
		boolean first = true;
		for (Map.Entry<String, List<Integer>> entry : tableFields.entrySet()) {
			Map<String, Candidate> found = query(entity, entry.getKey(), fields, entry.getValue(), windowStarts,
					windowMinutes, vendorId);
			for (Iterator<Map.Entry<String, Candidate>> it = candidates.entrySet().iterator(); it.hasNext();) {
				// a window must have data in every table
				if (!found.containsKey(it.next().getKey())) {
					it.remove();
				}
			}
			for (Map.Entry<String, Candidate> f : found.entrySet()) {
				Candidate candidate = candidates.get(f.getKey());
				if (candidate == null) {
					if (!first) {
						continue;
					}
					candidate = f.getValue();
					candidates.put(f.getKey(), candidate);
				} else {
					candidate.measurementSeconds = Math.min(candidate.measurementSeconds, f.getValue().measurementSeconds);
				}
				for (Integer i : entry.getValue()) {
					candidate.values[i] = f.getValue().values[i];
				}
			}
			first = false;
		}
		List<Candidate> result = new ArrayList<Candidate>();
		for (Candidate candidate : candidates.values()) {
			if (candidate.measurementSeconds >= minimumSeconds) {
				result.add(candidate);
			}
		}
		return result;
	}

	private static String getTable(WmCalcField field) {
		String table = null;
		for (WmStoredField stored : field.getExpression().getStoredFields()) {
			String storedTable = stored.getTable().tableName();
			if (table != null && !table.equalsIgnoreCase(storedTable)) {
				throw new IllegalArgumentException("The columns of " + field.fieldName() + " are in more than one table");
			}
			table = storedTable;
		}
		if (table == null) {
			throw new IllegalArgumentException(field.fieldName() + " reads no stored column");
		}
		return table;
	}

	private Map<String, Candidate> query(WmEntity entity, String table, List<WmCalcField> fields,
			List<Integer> indexes, List<Date> windowStarts, int windowMinutes, Integer vendorId)
			throws SQLException, WmDictionaryException {
		WmEntity fieldEntity = fields.get(indexes.get(0)).entity();
		String instance = "t.instance_id";
		String key = "t." + entity.getFdnAttr();
		StringBuffer from = new StringBuffer(table).append(" t");
		StringBuffer join = new StringBuffer();
		if (!fieldEntity.equals(entity)) {
			// roll up from the field's entity along the NC path
			join.append(" AND t.instance_id = ").append(fieldEntity.getEntTable()).append(".nc_id")
					.append(pathJoin(entity, fieldEntity, from));
			instance = entity.getEntTable() + ".nc_id";
			key = entity.getEntTable() + "." + entity.getFdnAttr();
		}

		StringBuffer sql = new StringBuffer("SELECT ").append(instance).append(", ").append(key)
				.append(", w.ws, SUM(t.measurement_seconds)");
		for (Integer i : indexes) {
			sql.append(", ").append(fields.get(i).toSql("t"));
		}
		sql.append(" FROM ").append(from).append(", (");
		for (int i = 0; i < windowStarts.size(); i++) {
			sql.append(i == 0 ? "" : " UNION ALL ").append("SELECT CAST(? AS TIMESTAMP) ws, CAST(? AS TIMESTAMP) we FROM dual");
		}
		sql.append(") w WHERE t.tstamp >= w.ws AND t.tstamp < w.we").append(join);
		if (vendorId != null) {
			sql.append(" AND ").append(instance).append(" IN (SELECT nc_id FROM ").append(entity.getEntTable())
					.append(" WHERE vendor_id = ?)");
		}
		sql.append(" GROUP BY ").append(instance).append(", ").append(key).append(", w.ws");

		Map<String, Candidate> found = new LinkedHashMap<String, Candidate>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = dictionary.getConnection().prepareStatement(sql.toString());
			int param = 1;
			for (Date start : windowStarts) {
				ps.setTimestamp(param++, new Timestamp(start.getTime()));
				ps.setTimestamp(param++, new Timestamp(start.getTime() + windowMinutes * 60000L));
			}
			if (vendorId != null) {
				ps.setInt(param, vendorId.intValue());
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				Candidate candidate = new Candidate(rs.getLong(1), rs.getString(2), new Date(rs.getTimestamp(3).getTime()),
						fields.size());
				candidate.measurementSeconds = rs.getDouble(4);
				for (int j = 0; j < indexes.size(); j++) {
					double value = rs.getDouble(5 + j);
					candidate.values[indexes.get(j)] = rs.wasNull() ? null : Double.valueOf(value);
				}
				found.put(candidate.instanceId + "/" + candidate.start.getTime(), candidate);
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return found;
	}

	/**
	 * Appends ", table" to from for each NC table on the path from below up to above (below's own
	 * table first, above's last) and returns the conditions joining them, each " AND ...".
	 */
	private String pathJoin(WmEntity above, WmEntity below, StringBuffer from) throws WmDictionaryException {
		EntityConnection connection = dictionary.isEntityAbove(above, below);
		if (connection == null) {
			throw new IllegalArgumentException(below.entityName() + " is not below " + above.entityName());
		}
		WmNCField[] path = connection.getPath();
		StringBuffer join = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			WmEntity next = (i + 1 < path.length) ? path[i + 1].entity() : above;
			from.append(", ").append(path[i].tableName());
			join.append(" AND ").append(path[i].fieldName()).append(" = ").append(next.getEntTable()).append('.')
					.append(next.getFdnAttr());
		}
		from.append(", ").append(above.getEntTable());
		return join.toString();
	}

	/**
	 * @return the nc_id of each instance of entity mapped to the nc_id of its instance of ancestor
	 */
	public Map<Long, Long> ancestors(WmEntity entity, WmEntity ancestor) throws SQLException, WmDictionaryException {
		StringBuffer from = new StringBuffer();
		String join = pathJoin(ancestor, entity, from);
		Map<Long, Long> ancestors = new HashMap<Long, Long>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = dictionary.getConnection().prepareStatement("SELECT " + entity.getEntTable() + ".nc_id, "
					+ ancestor.getEntTable() + ".nc_id FROM " + from.substring(2) + " WHERE 1 = 1" + join);
			rs = ps.executeQuery();
			while (rs.next()) {
				ancestors.put(Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)));
			}
		} finally {
			WmSqlUtil.close(rs, ps);
		}
		return ancestors;
	}

	/**
	 * Ranks the candidates per instance and day of the window start by the value at index, and keeps
	 * the top ones. Candidates without that value are left out.
	 *
	 * @param max true when the largest value is the busiest
	 * @param top how many ranks to keep
	 * @return the kept candidates with their rank set, per instance and day in rank order
	 */
	public static List<Candidate> rank(List<Candidate> candidates, final int index, final boolean max, int top) {
		Map<String, List<Candidate>> groups = new LinkedHashMap<String, List<Candidate>>();
		Calendar cal = Calendar.getInstance();
		for (Candidate candidate : candidates) {
			if (candidate.values[index] == null) {
				continue;
			}
			cal.setTime(candidate.start);
			String group = candidate.instanceId + "/" + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.DAY_OF_YEAR);
			List<Candidate> list = groups.get(group);
			if (list == null) {
				list = new ArrayList<Candidate>();
				groups.put(group, list);
			}
			list.add(candidate);
		}
		List<Candidate> ranked = new ArrayList<Candidate>();
		for (List<Candidate> list : groups.values()) {
			Collections.sort(list, new Comparator<Candidate>() {
				public int compare(Candidate a, Candidate b) {
					int order = a.values[index].compareTo(b.values[index]);
					return order != 0 ? (max ? -order : order) : a.start.compareTo(b.start);
				}
			});
			for (int i = 0; i < list.size() && i < top; i++) {
				list.get(i).rank = i + 1;
				ranked.add(list.get(i));
			}
		}
		return ranked;
	}
}
