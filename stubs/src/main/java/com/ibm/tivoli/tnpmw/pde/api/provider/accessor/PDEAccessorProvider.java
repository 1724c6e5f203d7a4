/*
 * Stand-in for the PDE API of the platform: how the engine reads
 * the performance data.
 */
package com.ibm.tivoli.tnpmw.pde.api.provider.accessor;

import com.valvalia.standin.BusyHourRanking;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PDEAccessorProvider {

	/**
	 * The values of the fields per instance of entity and window (see BusyHourRanking.aggregate).
	 *
	 * @param vendorId only instances of this vendor, or null for all
	 */
	List<BusyHourRanking.Candidate> aggregate(WmEntity entity, List<WmCalcField> fields, List<Date> windowStarts,
			int windowMinutes, double minimumSeconds, Integer vendorId);

	/**
	 * @return the distinct sample times of a traffic table from "from" (included) to "to" (excluded),
	 *         in time order
	 */
	List<Date> getSampleTimes(String table, Date from, Date to);

	/**
	 * @return per instance (nc_id) of entity, the nc_id of the instance of ancestor above it
	 */
	Map<Long, Long> getAncestors(WmEntity entity, WmEntity ancestor);
}
