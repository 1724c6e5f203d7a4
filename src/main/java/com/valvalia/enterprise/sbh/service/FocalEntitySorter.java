/*
 * Groups busy hour definitions into a TreeMap whose keys join the two-digit priority and the focal
 * entity, so iterating the map visits groups in ascending priority.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class FocalEntitySorter implements SBHSorter {
	private static final Logger logger = LogHelper
			.getLogger(FocalEntitySorter.class);

	/**
	 * Zero-padding keeps string order equal to numeric order for priorities 0 to 99, for example
	 * "05" before "12".
	 */
	private static NumberFormat priorityFormat = new DecimalFormat("00");

	public TreeMap groupSBHs(BusyHourDefinitionList bhList) {

		TreeMap focalToSBH = new TreeMap();
		
		BusyHourDefinition[] bhDefs = bhList.getBusyHourDefinition();
		logger.info("Grouping a list of SBHs for execution");

		for (int i = 0; i < bhDefs.length; i++) {
			BusyHourDefinition bhDef = bhDefs[i];
			// A definition with priority 5 and focal entity "CELL" gets the key "05-CELL".
			String key = priorityFormat.format(bhDef.getBusyHourAttributes().getPriority())
						+ "-" + bhDef.getFocalEntity();

			// Definitions that share a key go into the same list, in their input order.
			if (focalToSBH.containsKey(key)) { // if the key exists
				BusyHourDefinitionList list = (BusyHourDefinitionList) focalToSBH
						.get(key);
				list.addBusyHourDefinition(bhDef);

				logger.info("Added SBH " + bhDef.getName()
						+ " to the priority/entity group: " + key);
			} else {
				// We are creating a new list
				BusyHourDefinitionList newBHList = new BusyHourDefinitionList();
				newBHList.addBusyHourDefinition(bhDef);

				focalToSBH.put(key, newBHList);

				logger.info("Added SBH " + bhDef.getName()
						+ " to the priority/entity group: " + key);
			}
		}

		return focalToSBH;
        
	}

	public String getDescription() {
		return " Grouped by priority and focal entity ";
	}
}
