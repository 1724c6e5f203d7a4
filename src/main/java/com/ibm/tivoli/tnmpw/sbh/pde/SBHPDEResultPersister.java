package com.ibm.tivoli.tnmpw.sbh.pde;

import java.util.Collection;

/**
 * An instance of <code>{@link SBHPDEResultPersister}</code> simply persists the specified
 * collection of values to a storage tier.
 */
public interface SBHPDEResultPersister {

    /**
     * Persists the specified collection of determiner values.
     *
     * @throws IllegalArgumentException if the specified collection is either null or empty
     * @throws RuntimeException if any error occurs while storing the determiner values
     */
    void persistDeterminerValues( Collection values)
        throws IllegalArgumentException, RuntimeException;

    /**
     * Persists the specified collection of values.
     *
     * @throws IllegalArgumentException if the specified collection is either null or empty
     * @throws RuntimeException if any error occurs while storing the values
     */
    void persistFieldValues( Collection values)
        throws IllegalArgumentException, RuntimeException;

    /**
     * Finish any pending database work.
     *
     * @throws RuntimeException if any error occurs while committing persisted items
     */
    void finish()
        throws RuntimeException;
}
