package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResultHandler;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourValues;

import java.text.DecimalFormat;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * SBHPDEStatisticsResultHandlerImpl counts the results received from PDE for a busy hour
 * definition and logs the number of results and the rate at which they arrive.
 */
public class SBHPDEStatisticsResultHandlerImpl implements PDEResultHandler {
    /**
     * Format for displaying the call rate
     */
    private static DecimalFormat formatter = new DecimalFormat();

    static {
        // Formats with no grouping separator and at most two decimals, for example 1234.567
        // becomes "1234.57".
        formatter.setMaximumFractionDigits( 2);
        formatter.setGroupingUsed( false);
    }
    
    private static final Logger logger = Logger.getLogger( SBHPDEStatisticsResultHandlerImpl.class);

    private BusyHourDefinition bhDef = null;
    private int calls = 0;
    private long start;
    private long end = 0;
    private double rate = 0.0;

    /**
     * Creates a new handler instance for the specified busy hour definition.
     */
    public SBHPDEStatisticsResultHandlerImpl(BusyHourDefinition bhDef) {
        this.bhDef = bhDef;

        BusyHourValues values = bhDef.getBusyHourValues();
        int size = (values == null ? 0 : values.getBusyHourValueCount());

        logger.info("SBHPDEStatisticsResultHandlerImpl() sbh name " + bhDef.getName() + " size " + size);
    }

    /**
     * Closes the handler and indicates there is nothing more to process
     */
    public void complete() {
        calcRate();
        logger.info( "complete() SBH: " + bhDef.getName() + " total results: " + calls + ", overall rate: " + formatter.format(rate) + " per sec");
    }

    /**
     * Handles a composite key with its corresponding values.
     */
    public void handle(PDECompositeKey key, Collection values) {
        // Timing starts at the first handled key, not at construction, so setup time before the
        // first result is excluded.
        if (calls == 0)
            start = System.currentTimeMillis() / 1000;

        calls++;
        // The rate is logged every 100 results, to keep log volume down.
        if (calls % 100 == 0) {
            calcRate();
            logger.info("handle() SBH: " + bhDef.getName() + ", results: " + calls + ", rate: " + formatter.format(rate) + " per sec");
        }
    }

    private void calcRate() {
        end = System.currentTimeMillis() / 1000;
        // Times are in whole seconds. When under a second has elapsed, the divisor is 0 and the
        // rate becomes Infinity, or NaN when there are no calls.
        rate = (double)calls / (end - start);
    }
}
