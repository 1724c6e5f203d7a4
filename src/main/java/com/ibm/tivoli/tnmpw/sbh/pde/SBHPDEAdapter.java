package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnmpw.sbh.pde.storage.SBHPDESuperFastResultPersisterImpl;
import com.ibm.tivoli.tnpmw.common.util.timer.ElapsedTimer;
import com.ibm.tivoli.tnpmw.pde.api.engine.PDEEngine;
import com.ibm.tivoli.tnpmw.pde.api.engine.PDEFactory;
import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.ibm.tivoli.tnpmw.pde.api.model.PDESession;
import com.ibm.tivoli.tnpmw.pde.api.provider.accessor.PDEAccessorProvider;
import com.ibm.tivoli.tnpmw.pde.api.provider.accessor.impl.TNPMWAccessorProviderImpl;
import com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.PDEDictionaryProvider;
import com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.impl.TNPMWDictionaryProviderImpl;
import com.ibm.tivoli.tnpmw.pde.api.result.PDEResultHandler;
import com.ibm.tivoli.tnpmw.pde.config.PDEConfig;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

import java.io.File;
import java.sql.Connection;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Adapter that binds busy hour definition to the PDE.</p>
 *
 */
public class SBHPDEAdapter {

    private final static Log logger = LogFactory.getLog( SBHPDEAdapter.class );

    //storage connection
    private Connection storageConnection = null;

    private PDEDictionaryProvider pdeDictionaryProvider = null;

    private PDEAccessorProvider pdeAccessorProvider = null;

    private BusyHourDefinition def = null;

    //service around busy hour definition
    private SBHPDEDefaultFieldHelperImpl helper = null;

    //LCM interval of the last executed session, -1 if not executed yet
    private int lcmSeconds = -1;

    /**
     * <P>Instantiates the adapter.</P>
     *
     * @param conn The dictionary connection
     * @param storageConn The storage connection
     * @param def The busy hour definition
     * @param uuidCache The uuid cache
     *
     * @exception RuntimeException Thrown if the dictionary cannot be created
     *
     */
    public SBHPDEAdapter( Connection conn, Connection storageConn, BusyHourDefinition def, UUIDCache uuidCache ) throws RuntimeException {
        // The dictionary is built once here and shared with both providers and the helper, so all
        // three resolve entities and fields against the same instance.
        WmProspectDictionary dict = null;

        try {
            dict = new WmProspectDictionary( conn );

        } catch ( Exception e ) {
            throw new RuntimeException( e );
        }

        storageConnection = storageConn;
        this.def = def;

        pdeDictionaryProvider = new TNPMWDictionaryProviderImpl( dict );

        pdeAccessorProvider = new TNPMWAccessorProviderImpl( dict, conn );

        // Passing true makes the helper load the definition id, the determiner id and the storage
        // settings of every field now, so a missing field fails construction rather than
        // execution.
        helper = new SBHPDEDefaultFieldHelperImpl( conn, dict, def, uuidCache, true );
    }

    /**
     * Returns true only for a rollup definition that has at least one value defined on an entity
     * other than the focal entity, compared ignoring case; a null value list gives false.
     */
    private boolean validateRollup( BusyHourDefinition definition ) {
        boolean result = false;
        if ( definition.isRollup() && ( definition.getBusyHourValues() != null ) ) {
            BusyHourValue[] values = definition.getBusyHourValues().getBusyHourValue();
            for ( BusyHourValue value : values ) {
                if ( !( value.getEntity().equalsIgnoreCase( definition.getFocalEntity() ) ) ) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Decides whether the PDE run is needed. It is skipped only when the determiner is a peg on
     * the focal entity and every selected value is also a peg on the focal entity, or when no
     * values are selected.
     */
    public boolean shouldBeExecuted() {

        if ( ( def.getRollup() && validateRollup( def ) ) ) {
            return true;

        } else {
            String focalEntity = def.getFocalEntity();
            BusyHourDeterminer determiner = def.getBusyHourDeterminer();

            // Unlike validateRollup, this comparison is case sensitive, so a focal entity
            // differing only in case counts as a different entity.
            if ( !determiner.getEntity().equals( focalEntity ) ) {
                //determiner is at kpi entity: other code path applies 
                return true;

            } else {

                // Throws if the determiner was not cached, which the helper built with init true
                // guarantees it was.
                SBHPDEFieldStorageSettings determinerSettings = helper.getStorageSettings( determiner.getEntity(), determiner.getFieldName() );

                if ( determinerSettings.isPeg() ) {

                    BusyHourValues busyHourValues = def.getBusyHourValues();
                    if ( busyHourValues != null ) {
                        Enumeration values = busyHourValues.enumerateBusyHourValue();

                        while ( values.hasMoreElements() ) {
                            BusyHourValue value = ( BusyHourValue ) values.nextElement();

                            SBHPDEFieldStorageSettings settings = helper.getStorageSettings( value.getEntity(), value.getFieldName() );

                            // A single value that is not a focal peg is enough to require
                            // execution, so the loop returns on the first one.
                            if ( settings.isPeg() && value.getEntity().equals( focalEntity ) ) {
                                //peg | focal
                                continue;

                            } else {
                                //other kind of fields: incl udc & pcalc
                                return true;
                            }
                        }

                        //all fields pegs: all are defined on focal
                        return false;

                    } else {
                        //no value selected
                        return false;
                    }

                } else {
                    //determiner is anything other than a peg
                    return true;
                }
            }
        }
    }

    /**
     * Stays -1 until execute has run once; afterwards it holds the interval of the most recent
     * session.
     */
    public int getLCMSeconds() {
        return lcmSeconds;
    }


    /**
     * <p>Executes the perf data engine including moving data into the associated persister.</p>
     *
     * @param bhDef The busy hour definition
     * @param period The aggregation period
     *
     * @return long The number of determiner values counted by the result handler
     *
     * @exception RuntimeException Thrown if unable to perform operation
     *
     **/
    public long execute( BusyHourDefinition bhDef, SBHPeriod period ) throws IllegalArgumentException, RuntimeException {

        //create the perf data configuration
        //init the perf provider
        PDEConfig config = new PDEConfig( new File( SBHConfig.getSBHConfigFileName() ) );

        // A new factory and session are made on every call, so calls do not share session state;
        // the config file is reread each time as well.
        PDEFactory factory = new PDEFactory( pdeDictionaryProvider, pdeAccessorProvider, config );

        //get the session
        PDESession session = factory.createSession();

        SBHPDESessionAdapter sessionAdapter = new SBHPDESessionAdapter( session, bhDef, period );

        // The session must be adapted to the definition and period before the vendor filter reads
        // its determiner.
        sessionAdapter.adapt();

        if ( SBHConfig.getInstance().isVendorFilterEnabled() ) {
            //fetch determiner, get its vendor & apply it to the session
            applyVendorFilter( session );
        } else {
            if ( logger.isInfoEnabled() ) {
                logger.info( "vendor filtering in the PDE is disabled" );
            }
        }

        //create a persister        
        SBHFieldValueStorageResolver storageResolver = new SBHFieldValueStorageResolver( helper, bhDef );

        // The persister is created even when the statistics handler is chosen, because only the
        // real handler is given it.
        SBHPDEResultPersister persister = new SBHPDESuperFastResultPersisterImpl( storageConnection, helper, bhDef, period, storageResolver );

        //register a pde result handler
        //pass persister to handler
        //the result handler will redirect the results into the persister
        PDEResultHandler resultHandler = null;

        SBHPDEResultCounter resultCounter = new SBHPDEResultCounter();

        // With the dummy handler the counter is never fed, so the returned determiner count stays
        // at its initial value.
        if ( SBHConfig.getInstance().isUseDummyPDEResultHandler() ) {
            //statistics only, nothing is persisted
            resultHandler = new SBHPDEStatisticsResultHandlerImpl( bhDef );
        } else {

            resultHandler = new SBHPDEResultHandlerImpl( bhDef, persister, helper, storageResolver, resultCounter );
        }

        //create a engine
        PDEEngine engine = factory.createEngine();

        ElapsedTimer pdeRunTimer = new ElapsedTimer( "pde execution" );

        // Blocks until the engine has pushed every result through the handler; the LCM interval is
        // read only after it returns.
        engine.run( session, resultHandler );

        //save the LCM interval
        lcmSeconds = session.getLCMInterval().getSeconds();

        pdeRunTimer.stop();

        if ( logger.isInfoEnabled() ) {
            logger.info( "execute(): " + pdeRunTimer );
        }

        // Counts determiner values only, not field values.
        return resultCounter.getDeterminerCount();
    }

    /**
     * Only pcalc and peg determiners carry a vendor filter; a vendor of -1, which also covers a
     * stored 0, leaves the session unfiltered.
     */
    private void applyVendorFilter( PDESession session ) {
        PDEField det = session.getDeterminer();

        SBHPDEFieldStorageSettings settings = helper.getStorageSettings( det );
        if ( settings.isPCalc() || settings.isPeg() ) {
            int vendorId = helper.getVendor( det );
            if ( vendorId != -1 ) {
                session.setVendor( vendorId );
                if ( logger.isInfoEnabled() ) {
                    logger.info( "applied vendor filter=" + vendorId + " to PDE session" );
                }
            }
        }
    }

}
