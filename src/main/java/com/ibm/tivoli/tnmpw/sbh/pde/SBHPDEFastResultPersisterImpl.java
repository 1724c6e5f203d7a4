/*
 * Buffers busy hour results through a batch executor. The constructor prepares one statement for
 * determiner rows, then one merge statement for each storage descriptor the resolver returns, so
 * the persist methods only add rows. Determiner values are added one at a time. Each field value's
 * numbers are grouped by target table, and each group becomes one row. finish() hands control to
 * the batch executor once the session's results are in.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <P>A batch based implementation of the SBH result persister.</P>
 *
 */
public class SBHPDEFastResultPersisterImpl implements SBHPDEResultPersister {

    //logger
    private final static Logger logger = Logger.getLogger( SBHPDEFastResultPersisterImpl.class );

    //batch executor MERGE
    private SBHOptimizedBatchExecutor batch = null;

    private SBHPDEFieldHelper helper = null;

    private SBHFieldValueStorageResolver storageResolver = null;


    /**
     * <p>Instantiates a persister.</p>
     *
     * @param c The database connection to be used
     * @param helper The field helper
     * @param def The busy hour definition
     * @param storageResolver The storage resolver
     *
     * @exception IllegalArgumentException Thrown if connection argument is null
     *
     */
    public SBHPDEFastResultPersisterImpl( Connection c, SBHPDEFieldHelper helper, BusyHourDefinition def, SBHFieldValueStorageResolver storageResolver ) throws IllegalArgumentException {

        // Only the connection is checked. A null helper, definition or resolver fails later,
        // inside this constructor.
        if ( c == null ) {
            throw new IllegalArgumentException( "The specified connection cannot be null" );
        }

        this.helper = helper;
        this.storageResolver = storageResolver;

        batch = new SBHOptimizedBatchExecutor( c );


        def.getBusyHourDeterminer();
        WmEntity focalEntity = this.helper.getEntity( def.getFocalEntity() );

        //prepare SQL statement for insertion into SBH_
        batch.prepareStatementForDeterminer( focalEntity, def, this.helper.getBusyHourDefinitionId(), this.helper.getDeterminerId() );

        // Merge statements are prepared here, once per descriptor table, before any rows arrive.
        Iterator<SBHFieldValueStorageDescriptor> storageDescriptors = storageResolver.getStorageDescriptors().iterator();

        while ( storageDescriptors.hasNext() ) {
            SBHFieldValueStorageDescriptor desc = storageDescriptors.next();

            //prepare statement for writing field values into mapped DBH_ table

            batch.prepareMergeStatementFor( desc.getTable(), desc.getEntityId(), desc.getColumns() );

        }
    }

    public void persistDeterminerValues( Collection values ) throws IllegalArgumentException, RuntimeException {

        // Null or empty input is rejected here, but persistFieldValues has no such check. There a
        // null collection throws NullPointerException at iterator().
        if ( ( values == null ) || ( values.isEmpty() ) ) {
            throw new IllegalArgumentException( "the specified collection of determiner values cannot be null or empty" );

        }

        Iterator it = values.iterator();
        while ( it.hasNext() ) {
            // Every element must be an SBHDeterminerValue, or the cast throws ClassCastException.
            SBHDeterminerValue determinerValue = ( SBHDeterminerValue ) it.next();

            batch.add( determinerValue );

        }

    }


    public void persistFieldValues( Collection values ) throws IllegalArgumentException, RuntimeException {


        Iterator it = values.iterator();
        while ( it.hasNext() ) {

            SBHFieldValue value = ( SBHFieldValue ) it.next();

            // The map is rebuilt for each field value, so values sharing a table but belonging to
            // different keys or hours are never merged into one row.
            Map<String, List<Number>> groupedValues = new HashMap<String, List<Number>>();

            //group by table                      
            Iterator<SBHFieldValueStorageDescriptor> rawValues = value.getBusyHourValues().iterator();
            while ( rawValues.hasNext() ) {
                SBHFieldValueStorageDescriptor desc = rawValues.next();
                String tab = desc.getTable();

                if ( !groupedValues.containsKey( tab ) ) {
                    groupedValues.put( tab, new ArrayList<Number>() );
                }

                // Values keep descriptor order within a table. For example, (T1,5), (T2,7), (T1,9)
                // yields T1→[5,9] and T2→[7], which gives two batch rows.
                groupedValues.get( tab ).add( desc.getValue() );
            }

            //write record into tables
            Iterator groupedValuesIt = groupedValues.entrySet().iterator();

            // The HashMap gives no fixed order, so the per-table rows of one field value may reach
            // the batch in any table order.
            while ( groupedValuesIt.hasNext() ) {
                Map.Entry entry = ( Map.Entry ) groupedValuesIt.next();

                String table = ( String ) entry.getKey();
                List<Number> colValues = ( List<Number> ) entry.getValue();

                //persist                
                batch.add( value.getKey(), value.getInstanceId(), value.getHour(), table, colValues );
            }
        }

    }

    public void finish() throws RuntimeException {
        logger.info( "finish() PDESession complete, closing batch statements" );

        // All prepared statements live in the batch executor, so closing them is left to it.
        batch.finish();

    }

}
