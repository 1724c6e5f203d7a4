/*
 * Checks that FocalEntitySorter.groupSBHs splits a definition list into groups keyed by priority
 * and focal entity, in key order. Definitions are built with only a name, focal entity and
 * priority. The test then compares the map's keys and each group's member names.
 */
package com.valvalia.enterprise.sbh.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;

public class FocalEntitySorterTest {

	private static void add(BusyHourDefinitionList list, String name, int priority, String focal) {
		BusyHourDefinition def = new BusyHourDefinition();
		def.setName(name);
		def.setFocalEntity(focal);
		BusyHourAttributes attributes = new BusyHourAttributes();
		attributes.setPriority(priority);
		def.setBusyHourAttributes(attributes);
		list.addBusyHourDefinition(def);
	}

	/**
	 * Joins the group's names in list order with single spaces; trim drops the trailing one.
	 */
	private static String names(Object group) {
		BusyHourDefinitionList list = (BusyHourDefinitionList) group;
		String names = "";
		for (int i = 0; i < list.getBusyHourDefinitionCount(); i++) {
			names += list.getBusyHourDefinition(i).getName() + " ";
		}
		return names.trim();
	}

	@Test
	public void definitionsAreGroupedByPriorityThenFocalEntity() {
		BusyHourDefinitionList list = new BusyHourDefinitionList();
		add(list, "a", 5, "Cell");
		add(list, "b", 10, "Cell");
		add(list, "c", 5, "Bsc");
		add(list, "d", 2, "Cell");
		add(list, "e", 5, "Cell");

		// Keys look like "05-Cell". Because a TreeMap sorts them as strings, the two-digit padding
		// is what puts 10 after 5, since "10" would sort before "5" unpadded.
		TreeMap groups = new FocalEntitySorter().groupSBHs(list);

		// priorities are zero padded, so 10 comes after 5
		assertEquals(Arrays.asList("02-Cell", "05-Bsc", "05-Cell", "10-Cell"), new ArrayList(groups.keySet()));
		// a and e share priority 5 and Cell, and keep their order from the input list.
		assertEquals("a e", names(groups.get("05-Cell")));
		assertEquals("c", names(groups.get("05-Bsc")));
		assertEquals("b", names(groups.get("10-Cell")));
	}
}
