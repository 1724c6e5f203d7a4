/*
 * Receives PDE results one composite key at a time, turns each group into determiner and busy hour
 * field values through SBHPDEResultAdapter, and hands non-empty collections to the persister. In
 * each group the first PDEResult holds the hours. Running totals are kept here and copied into the
 * shared SBHPDEResultCounter in complete(), after the persister finishes. The superclass handle
 * and complete run last, so its call count and rate logging cover every key.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResult;
import com.ibm.tivoli.tnpmw.pde.util.PrettyPrintResultHelper;
import com.valvalia.sbh.BusyHourDefinition;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of <code>{@link SBHPDEResultHandlerImpl}</code> manages results that are received
 * from PDE - its rather simple as all it basically does is transforms the results accordingly
 * for SBH use and then passes on the transformed values to the persister instance.
 */
public class SBHPDEResultHandlerImpl extends SBHPDEStatisticsResultHandlerImpl {

    private static final Log logger = LogFactory.getLog( SBHPDEResultHandlerImpl.class);

    /**
     * Filled with pretty-printed results only while debug logging is on, and written out in a
     * single message at completion.
     */
    private StringBuffer debugBuffer = null;
    private BusyHourDefinition def = null;
    private SBHPDEResultAdapter adapter = null;

    /**
     * Supplied by the caller and written in complete(), so the totals are readable once the run
     * has ended.
     */
    private SBHPDEResultCounter resultCounter = null;
    
    private SBHPDEResultPersister persister = null;

    private SBHFieldValueStorageResolver storageResolver = null;

    /**
     * These count persisted value objects, not keys; for example two keys yielding 3 and 2 field
     * values give a valueCount of 5.
     */
    private long determinerCount = 0;
    private long valueCount = 0;
    
    /**
     * Creates a new <code>{@link SBHPDEResultHandlerImpl}</code> instance.
     */
    public SBHPDEResultHandlerImpl(BusyHourDefinition def, SBHPDEResultPersister persister,
                                   SBHPDEFieldHelper fieldHelper, SBHFieldValueStorageResolver storageResolver,
                                   SBHPDEResultCounter resultCounter)
        throws IllegalArgumentException {
        super(def);

        if (def == null)
            throw new IllegalArgumentException("The specified busy hour definition cannot be null");

        if (persister == null)
            throw new IllegalArgumentException("The specified persister cannot be null");

        if (fieldHelper == null)
            throw new IllegalArgumentException("The specified field helper cannot be null");

        this.def = def;
        this.storageResolver = storageResolver;        

        // The adapter captures the definition and determiner ids from fieldHelper when built and
        // is reused for every key.
        adapter = new SBHPDEResultAdapter( def, fieldHelper, storageResolver);
            
        this.persister = persister;
        this.resultCounter = resultCounter;

        debugBuffer = new StringBuffer( 1000);
    }


    /* (non-Javadoc)
     * @see com.ibm.tivoli.tnpmw.pde.api.result.PDEResultHandler#complete()
     */
    @Override
    public void complete() {

        // finish pending work
        persister.finish();

        // set result counters
        resultCounter.setDeterminerCount(determinerCount);
        resultCounter.setValueCount(valueCount);
        
        // The superclass logs the total key count and overall rate, after pending persister work
        // was finished above.
        super.complete();

        if (logger.isDebugEnabled())
            logger.debug( "results from pde:\n " + debugBuffer);
    }

    
    /* (non-Javadoc)
     * @see com.ibm.tivoli.tnpmw.pde.api.result.PDEResultHandler#handle(com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey, java.util.Collection)
     */
    @Override
    public void handle(PDECompositeKey key, Collection results) {
        if (key == null)
            throw new IllegalArgumentException("the specified composite key cannot be null");

        // A group needs the hour result plus at least one field result; anything smaller is
        // rejected here.
        if (results == null || results.size() < 2)
            throw new IllegalArgumentException("the specified collection of values cannot be null");

        if (results.size() < 2)
            throw new IllegalArgumentException("the specified collection of values needs to contain at least 2 items: found " + results.size());

        if (logger.isDebugEnabled()) {
            PrettyPrintResultHelper.prettyPrintResult(key, results, debugBuffer);

            logger.debug("handling results for key: " + key);
        }

        // divide the group into hour results and raw values results
        Iterator it = results.iterator();
        // The iterator only takes the hours; each adapter method iterates results itself and skips
        // this first element again.
        PDEResult hours = (PDEResult) it.next();

        // create the SBH values for both the field and determiner value
        // tables
        Collection determinerValues = adapter.createSBHDeterminerValues( key, hours, results);
        // Both adapter calls read the same collection independently; the field values leave out
        // the second result when it matches the definition's determiner and focal entity.
        Collection fieldValues = adapter.createSBHFieldValues( key, hours, results);

        // persist
        if (determinerValues != null && !determinerValues.isEmpty()) {
            persister.persistDeterminerValues( determinerValues);
            determinerCount += determinerValues.size();
        } else if (logger.isDebugEnabled()) {
            logger.debug( "no determiner values for: " + key);
        }

        if (fieldValues != null && !fieldValues.isEmpty()) {
            persister.persistFieldValues( fieldValues);
            valueCount += fieldValues.size();
        } else if (logger.isDebugEnabled()) {
            logger.debug( "no busy hour values for: " + key);
        }

        // Counted for statistics only after persisting, so a persister exception keeps this key
        // out of the count.
        super.handle( key, results);
    }
}
