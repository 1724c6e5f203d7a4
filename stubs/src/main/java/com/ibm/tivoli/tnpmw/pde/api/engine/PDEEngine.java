/*
 * Stand-in for the Performance Data Engine (PDE) of the platform:
 * computes the busy hours of a session from the traffic data. Per day of the session's
 * dates and instance of the focal entity, the windows (clock hours; or 60-minute windows starting at
 * each quarter hour, or at each sample time of the determiner's table, for the sliding session
 * types) with enough measurement seconds are ranked by the determiner (MAX largest first, MIN
 * smallest first) and the top N kept. Each instance and day is handed to the result handler as one
 * group: the key (entity, instance_id, the entity's key attribute, day), then the busy hours
 * ("HH:mm" by rank, PDEStringValue.NULL where there are fewer windows than ranks), the determiner's
 * values, and each field's values in the windows. Fields of other entities are rolled up to the focal
 * entity, or, with rollup disabled, computed for their own instances at the busy hours of the focal
 * instance above them, in groups of their own (without the determiner). Then complete() once.
 */
package com.ibm.tivoli.tnpmw.pde.api.engine;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEEntity;
import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.ibm.tivoli.tnpmw.pde.api.model.PDEInterval;
import com.ibm.tivoli.tnpmw.pde.api.model.PDESession;
import com.ibm.tivoli.tnpmw.pde.api.model.PDESessionType;
import com.ibm.tivoli.tnpmw.pde.api.model.datatypes.PDEStringValue;
import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;
import com.ibm.tivoli.tnpmw.pde.api.provider.accessor.PDEAccessorProvider;
import com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.PDEDictionaryProvider;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResult;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResultHandler;
import com.valvalia.standin.BusyHourRanking;
import com.valvalia.standin.BusyHourRanking.Candidate;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PDEEngine {

	private static final int WINDOW_MINUTES = 60;

	private PDEDictionaryProvider dictionaryProvider;
	private PDEAccessorProvider accessor;
	private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

	public PDEEngine(PDEDictionaryProvider dictionaryProvider, PDEAccessorProvider accessor) {
		this.dictionaryProvider = dictionaryProvider;
		this.accessor = accessor;
	}

	/**
	 * Computes the session and hands its results to the handler; returns after complete().
	 */
	public void run(PDESession session, PDEResultHandler handler) {
		WmProspectDictionary dictionary = dictionaryProvider.getDictionary();
		WmEntity focal = findEntity(dictionary, session.getFocalEntity());
		WmCalcField determiner = findField(dictionary, session.getDeterminer());
		boolean max = !"MIN".equalsIgnoreCase(session.getDeterminerMethod());

		// the entities whose instances get result groups, with the indexes of their fields
		Map<WmEntity, List<Integer>> groups = new LinkedHashMap<WmEntity, List<Integer>>();
		groups.put(focal, new ArrayList<Integer>());
		List<WmCalcField> fields = new ArrayList<WmCalcField>();
		Set<String> tables = new LinkedHashSet<String>(getTables(determiner));
		for (PDEField field : session.getFields()) {
			WmCalcField calc = findField(dictionary, field);
			WmEntity entity = session.isDisabledRollup() ? calc.entity() : focal;
			if (!groups.containsKey(entity)) {
				groups.put(entity, new ArrayList<Integer>());
			}
			groups.get(entity).add(Integer.valueOf(fields.size()));
			fields.add(calc);
			tables.addAll(getTables(calc));
		}

		Calendar day = Calendar.getInstance();
		day.setTime(session.getStart());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (day.getTime().before(session.getEnd())) {
			Date from = day.getTime();
			day.add(Calendar.DAY_OF_MONTH, 1);
			List<Date> windows = getWindows(session.getSessionType(), determiner, from, day.getTime());

			// the busy windows per focal instance, in rank order
			List<Candidate> ranked = BusyHourRanking.rank(accessor.aggregate(focal, Collections.singletonList(determiner),
					windows, WINDOW_MINUTES, session.getMeasurementSeconds(), session.getVendor()), 0, max,
					session.getDeterminerRank());
			Map<Long, List<Candidate>> busy = new LinkedHashMap<Long, List<Candidate>>();
			for (Candidate candidate : ranked) {
				Long instance = Long.valueOf(candidate.instanceId);
				if (!busy.containsKey(instance)) {
					busy.put(instance, new ArrayList<Candidate>());
				}
				busy.get(instance).add(candidate);
			}

			for (Map.Entry<WmEntity, List<Integer>> group : groups.entrySet()) {
				WmEntity entity = group.getKey();
				// the values of each field of the group per instance and window start, and the
				// instances' keys
				Map<String, Double> values = new HashMap<String, Double>();
				Map<Long, String> keys = new LinkedHashMap<Long, String>();
				for (Integer index : group.getValue()) {
					for (Candidate candidate : accessor.aggregate(entity, Collections.singletonList(fields.get(index.intValue())),
							windows, WINDOW_MINUTES, 0, null)) {
						values.put(index + "/" + candidate.instanceId + "/" + candidate.start.getTime(), candidate.values[0]);
						keys.put(Long.valueOf(candidate.instanceId), candidate.key);
					}
				}

				if (entity.equals(focal)) {
					for (List<Candidate> windowsOfInstance : busy.values()) {
						Candidate first = windowsOfInstance.get(0);
						List<PDEResult> results = new ArrayList<PDEResult>();
						results.add(hours(session, windowsOfInstance));
						List<Serializable> determinerValues = new ArrayList<Serializable>();
						for (int rank = 0; rank < session.getDeterminerRank(); rank++) {
							determinerValues.add(rank < windowsOfInstance.size() ? windowsOfInstance.get(rank).values[0] : null);
						}
						results.add(new PDEResult(session.getDeterminer(), determinerValues));
						addFields(session, results, group.getValue(), values, first.instanceId, windowsOfInstance);
						handler.handle(key(focal, first.instanceId, first.key, from), results);
					}
				} else {
					Map<Long, Long> ancestors = accessor.getAncestors(entity, focal);
					for (Map.Entry<Long, String> instance : keys.entrySet()) {
						List<Candidate> windowsOfInstance = busy.get(ancestors.get(instance.getKey()));
						if (windowsOfInstance != null) {
							List<PDEResult> results = new ArrayList<PDEResult>();
							results.add(hours(session, windowsOfInstance));
							addFields(session, results, group.getValue(), values, instance.getKey().longValue(),
									windowsOfInstance);
							handler.handle(key(entity, instance.getKey().longValue(), instance.getValue(), from), results);
						}
					}
				}
			}
		}

		session.setLCMInterval(new PDEInterval(getLCMSeconds(tables, session)));
		handler.complete();
	}

	/**
	 * The window starts of a day: every hour, every quarter hour, or every sample time of the
	 * determiner's tables.
	 */
	private List<Date> getWindows(PDESessionType type, WmCalcField determiner, Date from, Date to) {
		if (type == PDESessionType.SlidingBusyHour15Minute) {
			return BusyHourRanking.windowStarts(from, to, 15);
		} else if (type == PDESessionType.SlidingBusyHourRaw) {
			Set<Date> starts = new LinkedHashSet<Date>();
			for (String table : getTables(determiner)) {
				starts.addAll(accessor.getSampleTimes(table, from, to));
			}
			List<Date> sorted = new ArrayList<Date>(starts);
			Collections.sort(sorted);
			return sorted;
		}
		return BusyHourRanking.windowStarts(from, to, WINDOW_MINUTES);
	}

	private PDEResult hours(PDESession session, List<Candidate> windows) {
		List<Serializable> hours = new ArrayList<Serializable>();
		for (int rank = 0; rank < session.getDeterminerRank(); rank++) {
			hours.add(rank < windows.size() ? hourFormat.format(windows.get(rank).start) : PDEStringValue.NULL.toStringValue());
		}
		return new PDEResult(null, hours);
	}

	private void addFields(PDESession session, List<PDEResult> results, List<Integer> indexes, Map<String, Double> values,
			long instanceId, List<Candidate> windows) {
		for (Integer index : indexes) {
			List<Serializable> column = new ArrayList<Serializable>();
			for (int rank = 0; rank < session.getDeterminerRank(); rank++) {
				column.add(rank < windows.size() ? values.get(index + "/" + instanceId + "/" + windows.get(rank).start.getTime())
						: null);
			}
			results.add(new PDEResult(session.getFields().get(index.intValue()), column));
		}
	}

	private static PDECompositeKey key(WmEntity entity, long instanceId, String key, Date day) {
		PDECompositeKey compositeKey = new PDECompositeKey(new PDEEntity(entity.entityName()));
		compositeKey.setValue("instance_id", Long.valueOf(instanceId));
		compositeKey.setValue(entity.getFdnAttr(), key);
		compositeKey.setValue("day", day);
		return compositeKey;
	}

	/**
	 * The least common multiple of the tables' data intervals (the shortest gap between their
	 * sample times in the session), 0 when there are none.
	 */
	private int getLCMSeconds(Set<String> tables, PDESession session) {
		int lcm = 0;
		for (String table : tables) {
			List<Date> times = accessor.getSampleTimes(table, session.getStart(), session.getEnd());
			int interval = 0;
			for (int i = 1; i < times.size(); i++) {
				int gap = (int) ((times.get(i).getTime() - times.get(i - 1).getTime()) / 1000);
				if (interval == 0 || gap < interval) {
					interval = gap;
				}
			}
			if (interval > 0) {
				lcm = lcm == 0 ? interval : lcm / gcd(lcm, interval) * interval;
			}
		}
		return lcm;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	private static List<String> getTables(WmCalcField field) {
		List<String> tables = new ArrayList<String>();
		for (WmStoredField stored : field.getExpression().getStoredFields()) {
			if (!tables.contains(stored.getTable().tableName())) {
				tables.add(stored.getTable().tableName());
			}
		}
		return tables;
	}

	private static WmEntity findEntity(WmProspectDictionary dictionary, String name) {
		try {
			return dictionary.findEntity(name);
		} catch (Exception e) {
			throw new RuntimeException("unknown entity " + name, e);
		}
	}

	private static WmCalcField findField(WmProspectDictionary dictionary, PDEField field) {
		WmCalcField calc = null;
		try {
			calc = dictionary.getKPIField(findEntity(dictionary, field.getEntity()), field.getName());
		} catch (Exception e) {
			throw new RuntimeException("unable to look up the field " + field, e);
		}
		if (calc == null) {
			throw new RuntimeException("unknown field " + field);
		}
		return calc;
	}
}
