/*
 * Maps a busy-hour view type (0 daily, 1 weekly, 2 monthly) to its view suffix, table suffix and
 * busy-hour table name through three parallel arrays indexed by that type.
 */
package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;

public class SBHConstants {
    /**
     * The three arrays must keep the same length and order, since one index selects from each; for
     * example, index 1 yields "_WBH_V", "_WBH" and "sbh_busy_hour_weekly".
     */
    private static final String [] viewSuffixes = { "_DBH_V", "_WBH_V", "_MBH_V"};
    private static final String [] tableSuffixes = { "_DBH", "_WBH", "_MBH"};
    private static final String [] sbhTables = { "sbh_busy_hour_daily", "sbh_busy_hour_weekly", "sbh_busy_hour_monthly"};

    public static final String DATE_FORMAT = "dd/MM/yy";
    
    /**
    * @pre interval != null;
    * @post viewSuffixes[interval.getOrdinal()]
    */
   public static String getViewSuffix( BusyHourInterval interval ) {
       return viewSuffixes[ interval.getOrdinal() ];
   }
   
   /**
    * The int overloads accept only 0 to 2 and throw IllegalStateException otherwise.
    */
   public static String getViewSuffix( int viewType  ) {
       if (viewType>=0 && viewType<=2) {
           return viewSuffixes[ viewType ];
       } else {
           throw new IllegalStateException("Invalid view type" + viewType);
       }
   }
   
   public static String getTableSuffix( int viewType  ) {
       if (viewType>=0 && viewType<=2) {
           return tableSuffixes[ viewType ];
       } else {
           throw new IllegalStateException("Invalid view type" + viewType);
       }
   }
   /**
    * @pre interval != null;
    * @post tableSuffixes[interval.getOrdinal()]
    */
   public static String getTableSuffix( BusyHourInterval interval ) {
       // The interval overloads index by getOrdinal() without a range check, so an ordinal outside
       // 0 to 2 raises ArrayIndexOutOfBoundsException.
       return tableSuffixes[ interval.getOrdinal() ];
   }
   
   public static String getSBHTable( int viewType ) {
       if (viewType>=0 && viewType<=2) {
           return sbhTables[ viewType ];
       } else {
           throw new IllegalStateException("Invalid view type" + viewType);
       }
   }

   public static String getSBHTable( BusyHourInterval interval ) {
       return sbhTables[ interval.getOrdinal() ];
   }


}
