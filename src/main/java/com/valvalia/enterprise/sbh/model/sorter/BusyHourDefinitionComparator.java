/*
 * Orders busy hour definitions by ascending priority number, then by name in natural String order.
 * A priority 1 definition sorts before a priority 2 one, and definitions with equal priorities
 * fall back to their names.
 */
package com.valvalia.enterprise.sbh.model.sorter;

import com.valvalia.sbh.BusyHourDefinition;

import java.util.Comparator;

/**
 * Sorts busyhour definitions on priority then name.
 */
class BusyHourDefinitionComparator implements Comparator<BusyHourDefinition> {

    @Override
    public int compare(BusyHourDefinition first, BusyHourDefinition second)
    {

        int firstPriority = first.getBusyHourAttributes().getPriority();
        int secondPriority = second.getBusyHourAttributes().getPriority();
        if (firstPriority != secondPriority)
            return firstPriority - secondPriority;

        String firstName = first.getName();
        String secondName = second.getName();

        return firstName.compareTo(secondName);

    }

}
