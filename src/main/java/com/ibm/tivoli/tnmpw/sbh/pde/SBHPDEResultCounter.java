/*
 * Holds the determiner and busy hour value totals; SBHPDEResultHandlerImpl writes both once its
 * complete() runs, so callers read them afterwards.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

public class SBHPDEResultCounter {

    long determinerCount = 0;
    long valueCount = 0;

    public long getDeterminerCount() {
        return determinerCount;
    }

    public void setDeterminerCount(long determinerCount) {
        this.determinerCount = determinerCount;
    }

    public long getValueCount() {
        return valueCount;
    }

    public void setValueCount(long valueCount) {
        this.valueCount = valueCount;
    }
}
