package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.watchmark.common.expressions.WmEntity;

/**
 * <P>Encapsulates a number of helper operation to interact with busy hour fields.</P>
 *
 */
public interface SBHPDEFieldHelper {

    /**
     * <p>Resolves and returns an entity.</p>
     *
     * @param name The entity name
     *
     * @return WmEntity The resolved entity
     *
     */
    public WmEntity getEntity( String name ) throws IllegalArgumentException;

    /**
     * <p>Returns the storage settings for the specified field.</p>
     *
     * @param entity The entity the field is defined on
     * @param name The name of the field
     *
     * @return SBHPDEFieldStorageSettings The storage settings
     *
     */
    public SBHPDEFieldStorageSettings getStorageSettings( String entity, String name );


    /**
     * Same lookup as the entity and name variant, keyed by the field's entity and name.
     */
    public SBHPDEFieldStorageSettings getStorageSettings( PDEField field );


    /**
     * <p>Returns the vendor id for a pde field.</p>
     *
     * @param field The busy hour field
     * @return int The vendor
     *
     */
    public int getVendor( PDEField field );


    /**
     * <p>Returns the id of the busy hour definition.</p>
     *
     * @return int the busy hour definition id
     *
     */
    public int getBusyHourDefinitionId();


    /**
     * <p>Returns the id of the busy hour count field.</p>
     *
     * @return int the busy hour count field id
     *
     */
    public int getDeterminerId();

}
