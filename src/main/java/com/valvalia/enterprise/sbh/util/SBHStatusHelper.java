package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinitionType;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.StatusList;

/**
 * Reads the run status of a definition.
 */
public class SBHStatusHelper {

	/**
	 * @return the definition's status for the interval, or null if it has none
	 */
	public static Status getStatus(BusyHourInterval interval, BusyHourDefinitionType def) {
		StatusList list = def.getStatusList();
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.getStatusCount(); i++) {
			Status status = list.getStatus(i);
			// Intervals are compared by ordinal. If several statuses share one, the first wins.
			if (status.getInterval() == interval.getOrdinal()) {
				return status;
			}
		}
		return null;
	}
}
