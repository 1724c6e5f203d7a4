package com.valvalia.enterprise.sbh.service;

import com.valvalia.sbh.BusyHourDefinitionList;

import java.util.TreeMap;

/**
 * Splits definitions into groups that each run as one task. The factory needs implementations to
 * have a public no-argument constructor.
 */
public interface SBHSorter
{
	/**
	 * The class name of a class implementing this interface
	 * is taken from the configured execution grouper.
	 * 
	 * @param sbhs the list of SBHs to be executed
	 * 
	 * @return the map with the key as the "group identifier" and the value as the
	 * BusyHourDefinitionList, for the group
	 */
	public TreeMap groupSBHs( BusyHourDefinitionList sbhs );
	
	/**
	 * Provide a general description for this sorter.
	 * 
	 * @return the description, in any format
	 */
	public String getDescription();

}
