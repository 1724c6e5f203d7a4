package com.valvalia.enterprise.sbh.model.sorter;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;

import java.util.ArrayList;
import java.util.Collections;

public class SBHListSorter 
{

/** Sorts the busy hour def list based on priority and name.
 * 
 * @param instance The busy hour definition list.
 * @return An ArrayList containing all busy hour definition sorted in that list.
 */
public static ArrayList<BusyHourDefinition> sort(BusyHourDefinitionList instance)
{
        // The list is presized to the definition count and filled in index order, so the sort
        // works on a copy and leaves the source list untouched.
        ArrayList<BusyHourDefinition> tempList = new ArrayList<BusyHourDefinition>(instance.getBusyHourDefinitionCount());
        for (int i = 0; i < instance.getBusyHourDefinitionCount(); i++) 
        {
        	tempList.add(instance.getBusyHourDefinition(i));
        }
        // Collections.sort is stable, so definitions with the same priority and name keep their
        // original relative order.
        Collections.sort(tempList, new BusyHourDefinitionComparator());
        return tempList;
 }


}
