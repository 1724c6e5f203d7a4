package com.valvalia.enterprise.sbh.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Declaration order matters because getEnumeration indexes values() by position.
 */
public enum BusyHourInterval
{
    DAILY,
    WEEKLY,
    MONTHLY;

    /**
     * The interval list - is a sorted list containing possible intervals
     * of the SBHs
     */
    private static ArrayList<BusyHourInterval> intervalList;

    /**
     * Add the Valid values to a sorted list
     */
    static
    {
        // Kept in DAILY, WEEKLY, MONTHLY order so iteration goes from shortest to longest
        // interval.
        intervalList = new ArrayList<BusyHourInterval>(3);
        intervalList.add(DAILY);
        intervalList.add(WEEKLY);
        intervalList.add(MONTHLY);
    }

    /**
     * Method getOrdinal.
     * @return int - the ordinal value calculated for the enum
     */
    public int getOrdinal()
    {
        if (this == DAILY)
        {
            return 0;
        }
        else if (this == WEEKLY)
        {
            return 1;
        }
        else if (this == MONTHLY)
        {
            return 2;
        }
        // Unreachable while only three constants exist; a new constant would get -1 unless added
        // above.
        return -1;
    }

    /**
     * Method getEnumeration.
     * @param position int
     * @return BusyHourInterval
     */
    public static BusyHourInterval getEnumeration(int position)
    {
        // Throws ArrayIndexOutOfBoundsException for any position outside 0 to 2.
        return BusyHourInterval.values()[position];
    }

    /**
     * Method iterator.
     * @return Iterator
     */
    public static Iterator iterator() {
        return intervalList.iterator();
    }
}
