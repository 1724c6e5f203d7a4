/*
 * Holds bookkeeping for one destination table: the smallest and largest keys seen, a running row
 * count, an expected value count and two prepared statements. It also keeps an elapsed timer named
 * after the table. The statements are only stored and returned here, never executed or closed.
 * toString reports the table, row count, key range and timer.
 */
package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import com.ibm.tivoli.tnpmw.common.util.timer.ElapsedTimer;

import java.sql.PreparedStatement;

/**
 * This class is used to group information about a particular database table
 * ie: the DBH table.
 *
 * This information includes keys of the BHD's being added, as well as a
 * prepared statement to batch insert the results. 
 * 
 */
public class DestinationStorageTable {
    private String dbhTable; 
    
    private String minKey = null;
    private String maxKey = null;
    private PreparedStatement mergeStatement;
    private PreparedStatement insertStatement;
    private int rowCount = 0;
    private int expectedNumberOfValues;
    private ElapsedTimer mergeTimer;
    
    /**
     * Constructor. 
     * 
     * @param dbhTable the DBH table. 
     */
    public DestinationStorageTable(String dbhTable) {
        this.dbhTable = dbhTable;
        // The timer is stopped as soon as it is created; callers reach it through getMergeTimer.
        this.mergeTimer = new ElapsedTimer(dbhTable);
        mergeTimer.stop();
    }
   
    /**
     * Widens the key range using String.compareTo ordering: after keys "b", "a", "c" the minimum
     * is "a" and the maximum "c". The first key sets both bounds because both start as null.
     */
    public void updateMinMaxKeys(String newKey) {
        if (minKey == null || minKey.compareTo(newKey) > 0) {
            this.minKey = newKey;
        }
        if (maxKey == null || maxKey.compareTo(newKey) < 0) {
            this.maxKey = newKey;
        }
    }

    public String getMinKey() {
        return minKey;
    }

    public String getMaxKey() {
        return maxKey;
    }
    
    /**
     * Clears only the key range; the row count keeps growing across resets.
     */
    public void resetKeys() {
        this.maxKey = null;
        this.minKey = null;
    }
    
    public int incrementRowCount() {
        this.rowCount++;
        return this.rowCount;
    }
    
    public PreparedStatement getInsertStatement() {
        return insertStatement;
    }

    public void setInsertStatement(PreparedStatement ps) {
        this.insertStatement = ps;
    }

    public void setMergeStatement(PreparedStatement ps) {
        this.mergeStatement = ps;
    }

    public PreparedStatement getMergeStatement() {
        return mergeStatement;
    }
    
    public int getExpectedNumberOfValues() {
        return expectedNumberOfValues;
    }

    public void setExpectedNumberOfValues(int expected) {
        this.expectedNumberOfValues = expected;
    }

    @Override
    public String toString() {
        // Rendering pushes the current row count into the timer, so each toString call changes the
        // timer's count.
        mergeTimer.setCount(rowCount);
        return dbhTable + ", " + rowCount + ", min: " + minKey + ", max: " + maxKey + " rate: " + mergeTimer;
    }

    public ElapsedTimer getMergeTimer() {
        return this.mergeTimer;
    }
}
