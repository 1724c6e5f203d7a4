package com.ibm.tivoli.tnmpw.sbh.pde;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;
import com.ibm.tivoli.tnpmw.pde.api.model.impl.DefaultPDEFieldImpl;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>Default implementation of the SBH PDE field helper.</P>
 *
 */
public class SBHPDEDefaultFieldHelperImpl implements SBHPDEFieldHelper {

    /**
     * Settings are cached per lower-cased entity and name, so lookups ignore case but must have
     * been loaded by init.
     */
    private final static Log logger = LogFactory.getLog( SBHPDEDefaultFieldHelperImpl.class );

    //database connection
    private Connection connection = null;

    //busy hour definition
    private BusyHourDefinition definition = null;

    //cache
    private Map<String, SBHPDEFieldStorageSettings> cache = new HashMap<String, SBHPDEFieldStorageSettings>( 50 );

    /**
     * <p>The sql statement to retrieve the uuid & field-group values for a kpi/field</p>
     */
    private final static String UUID_AND_GROUP_SQL = "select vmm_tp_field_mapping.uuid, field_group_short "
            + " from wmd_dict_name"
            + " join wmn_entity on wmn_entity.entity_id = wmd_dict_name.entity_id "
            + " join wmd_field_def on wmd_field_def.field_id = wmd_dict_name.field_id "
            + " join wmd_field_group on wmd_field_group.field_group_id = wmd_field_def.field_group_id "
            + " left outer join vmm_tp_field_mapping on vmm_tp_field_mapping.field_id = wmd_dict_name.field_id ";

    /**
     * Replaces the last three characters of traffic table names and is appended after an
     * underscore to entity table names.
     */
    private final static String DBH_SUFFIX = "DBH";

    /**
     * <p>Creates a SBH field helper.</p>
     *
     * @param c The database connection
     * @param def The Busy Hour definition
     * @param uuidCache The uuid cache
     * @param init Whether the fields should initialized
     *
     * @exception RuntimeException Thrown if the dictionary cannot be created, a field cannot be resolved or in case there is a DB problem
     *
     */
    public SBHPDEDefaultFieldHelperImpl( Connection c, BusyHourDefinition def, UUIDCache uuidCache, boolean init ) throws IllegalArgumentException, RuntimeException {
        this.connection = c;
        try {
            // This constructor opens its own dictionary; the other one reuses a dictionary
            // supplied by the caller.
            this.dictionary = new WmProspectDictionary( c );
        } catch ( Exception e ) {
            throw new RuntimeException( "unable to create prospect dictionary", e );
        }
        this.definition = def;
        this.uuidCache = uuidCache;

        if ( init ) {
            init();
        }

    }

    public SBHPDEDefaultFieldHelperImpl( Connection c, WmProspectDictionary dict, BusyHourDefinition def, UUIDCache uuidCache, boolean init ) throws IllegalArgumentException, RuntimeException {
        this.connection = c;
        this.dictionary = dict;

        this.definition = def;
        this.uuidCache = uuidCache;

        if ( init ) {
            init();
        }
    }

    /**
     * <p>Initializes the helper applying caching as far as possible.</p>
     *
     * @exception RuntimeException Thrown if the implementation is improperly configured or a field cannot be resolved
     *
    **/
    private void init() {
        // The definition id, then the determiner id, are looked up first, so an unknown definition
        // or determiner fails before any field is cached.
        initBusyHourDefinitionId();

        initDeterminerId();

        //caching        
        SBHPDEFieldStorageSettings detSettings = convertToStorageSettings( definition.getBusyHourDeterminer() );

        // The determiner is cached without a table, because only busy hour values go through the
        // append methods below.
        cache.put( getCacheKey( detSettings.getField() ), detSettings );

        BusyHourValues busyHourValues = definition.getBusyHourValues();

        if ( busyHourValues != null ) {

            WmEntity focalEntity = getEntity( definition.getFocalEntity() );

            Enumeration e = busyHourValues.enumerateBusyHourValue();
            while ( e.hasMoreElements() ) {
                BusyHourValue val = ( BusyHourValue ) e.nextElement();

                SBHPDEFieldStorageSettings settings = convertToStorageSettings( val );

                cache.put( getCacheKey( settings.getField() ), settings );

                // Values on the focal entity, or any value when rollup is off, are stored against
                // their own entity. Values on other entities in a rollup definition are stored
                // against the focal entity.
                if ( val.getEntity().equalsIgnoreCase( definition.getFocalEntity() ) || ( !definition.getRollup() ) ) {
                    /*
                     * The current value is defined on focal entity in the UI or rollup is not enabled.
                     */

                    if ( settings.isPeg() ) {
                        // For a peg the lookup uses the field's own entity as the focal entity as
                        // well.
                        appendTableAndColumnForPeg( settings );

                    } else if ( settings.isPCalc() ) {
                        appendTableAndColumnForPCalc( settings, settings.getEntity() );

                    } else if ( settings.isUDC() ) {

                        appendTableAndColumnForUDC( settings, settings.getEntity() );
                    } else {
                        throw new RuntimeException( "implementation error: field: " + settings + " should be either a udc, pcalc or peg" );
                    }

                } else {
                    // rollup
                    if ( settings.isPeg() ) {
                        appendTableAndColumnForPeg( settings, focalEntity );

                    } else if ( settings.isPCalc() ) {
                        appendTableAndColumnForPCalc( settings, focalEntity );

                    } else if ( settings.isUDC() ) {

                        appendTableAndColumnForUDC( settings, focalEntity );
                    } else {
                        throw new RuntimeException( "implementation error: field: " + settings + " should be either a udc, pcalc or peg" );
                    }
                }
            }
        }
    }

    /**
     * Unlike the adapter's version, this one does not check for null values and would throw on a
     * rollup definition without values.
     */
    private boolean validateRollup( BusyHourDefinition definition ) {
        boolean result = false;
        if ( definition.isRollup() ) {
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
     * <p>Returns the storage settings for the specified field.</p>
     *
     * @param entity The entity the field is defined on
     * @param name The name of the field
     *
     * @return SBHPDEFieldStorageSettings The storage settings
     *
     * @exception RuntimeException Thrown if no settings with the specified name were found
     *
     */
    public SBHPDEFieldStorageSettings getStorageSettings( String entity, String name ) throws RuntimeException {
        // Lookups never query the database; any field that init did not cache raises an exception.
        String cacheKey = getCacheKey( entity, name );

        if ( !cache.containsKey( cacheKey ) ) {

            throw new RuntimeException( "no storage settings found for field: entity=" + entity + ", name=" + name );
        }

        return cache.get( cacheKey );
    }

    public SBHPDEFieldStorageSettings getStorageSettings( PDEField field ) {
        return getStorageSettings( field.getEntity(), field.getName() );
    }

    private String getCacheKey( String entity, String name ) {
        // Entity and name are joined with no separator, so for example "Cell" with "Drops" and
        // "CellD" with "rops" both give "celldrops".
        return new StringBuffer( 40 ).append( entity ).append( name ).toString().toLowerCase();
    }

    public String getCacheKey( PDEField field ) {
        return getCacheKey( field.getEntity(), field.getName() );
    }

    /**
     * <p>Converts a determiner into a storage settings by retrieving table/column information from the database.</p>
     *
     * @param d The busy hour determiner
     *
     * @return SBHPDEFieldStorageSettings The storage settings
     *
     * @exception RuntimeException Thrown if the determiner cannot be resolved or in case there is a db problem
     *
     */
    public SBHPDEFieldStorageSettings convertToStorageSettings( BusyHourDeterminer d ) {

        return retrieveStorageSettings( d.getEntity(), d.getFieldName() );

    }

    /**
     * <p>Converts a field value into a storage settings by retrieving table/column information from the database.</p>
     *
     * @param v The busy hour field value
     *
     * @return SBHPDEFieldStorageSettings The storage settings
     *
     * @exception RuntimeException Thrown if the field cannot be resolved or in case there is a db problem
     *
     */
    public SBHPDEFieldStorageSettings convertToStorageSettings( BusyHourValue v ) {                                   
        return retrieveStorageSettings( v.getEntity(), v.getFieldName() );
    }

    private SBHPDEFieldStorageSettings retrieveStorageSettings( String entity, String name ) {   
        // Only the first matching row is used; the uuid column comes from an outer join and may be
        // null.
        StringBuffer sb = new StringBuffer( UUID_AND_GROUP_SQL ).append( " WHERE entity_name = ? and name = ? " );

        PreparedStatement st = null;

        ResultSet rs = null;

        SBHPDEFieldStorageSettings settings = null;

        try {
            st = connection.prepareStatement( sb.toString() );
            st.setString( 1, entity );
            st.setString( 2, name );
            rs = st.executeQuery();

            if ( rs.next() ) {
                PDEField field = new DefaultPDEFieldImpl( entity, name );
                settings = new SBHPDEFieldStorageSettings( field, dictionary.findEntity( entity ) );
                settings.setGroup( rs.getString( 2 ) );                
                settings.setColumn( rs.getString( 1 ) );

            } else {

                // Thrown inside the try block, so it arrives wrapped again by the catch below.
                throw new RuntimeException( "no kpi group found: " + sb );
            }

        } catch ( Exception e ) {
            throw new RuntimeException( "Unable to execute: " + sb, e );
        } finally {
            WmSqlUtil.close( st, rs );
        }

        return settings;
    }

    /**
     * <p>Returns the corresponding daily busy hour table for the traffic/perf table.</p>
     *
     * @param trafficTable The traffic table
     *
     * @return String The corresponding daily busy hour table instance
     *
     */
    public String toDailyBusyHourTable( String trafficTable ) {
        // Drops the last three characters and appends the suffix, for example "ABC_RAW" becomes
        // "ABC_DBH". The name must be at least three characters long.
        return new StringBuffer( trafficTable.length() ).append( trafficTable.substring( 0, trafficTable.length() - 3 ) ).append( DBH_SUFFIX ).toString().toUpperCase();
    }

    /**
     * <p>Returns the corresponding daily busy hour table for the entity table.</p>
     *
     * @param entity The entity
     *
     * @return String The corresponding daily busy hour table instance
     *
     */
    public String toDailyBusyHourTable( WmEntity entity ) {
        // Drops the first three characters of the entity table, for example "XX_CELL" becomes
        // "CELL_DBH".
        return new StringBuffer( entity.getEntTable().substring( 3, entity.getEntTable().length() ) ).append( "_" ).append( DBH_SUFFIX ).toString().toUpperCase();
    }

    public void appendTableAndColumnForPeg( SBHPDEFieldStorageSettings settings ) {

        String kpiEntity = settings.getField().getEntity();
        String kpiName = settings.getField().getName();        

        settings.setTable( uuidCache.getTable( kpiEntity, kpiEntity, kpiName ) );
        settings.setFocalEntity( settings.getEntity() );
    }

    public void appendTableAndColumnForPeg( SBHPDEFieldStorageSettings settings, WmEntity focalEntity ) {

        String focal = focalEntity.entityName();
        String kpiEntity = settings.getField().getEntity();
        String kpiName = settings.getField().getName();        

        settings.setTable( uuidCache.getTable( focal, kpiEntity, kpiName ) );
        settings.setFocalEntity( focalEntity );
    }

    public void appendTableAndColumnForPCalc( SBHPDEFieldStorageSettings settings, WmEntity focalEntity ) {

        String focal = focalEntity.entityName();
        String kpiEntity = settings.getField().getEntity();
        String kpiName = settings.getField().getName();

        settings.setTable( uuidCache.getTable( focal, kpiEntity, kpiName ) );
        settings.setFocalEntity( focalEntity );
    }

    public void appendTableAndColumnForUDC( SBHPDEFieldStorageSettings settings, WmEntity focalEntity ) {
        String focal = focalEntity.entityName();
        String kpiEntity = settings.getField().getEntity();
        String kpiName = settings.getField().getName();        

        // UDC values also take their column from the uuid cache; pegs and pcalcs keep the uuid
        // column loaded from the database.
        settings.setColumn( uuidCache.getColumn( focal, kpiEntity, kpiName ) );

        settings.setTable( uuidCache.getTable( focal, kpiEntity, kpiName ) );
        settings.setFocalEntity( focalEntity );
    }

    private WmProspectDictionary dictionary = null;

    /**
     * <p>Resolves and returns an entity.</p>
     *
     * @param name The entity name
     *
     * @return WmEntity The resolved entity
     *
     * @exception RuntimeException Thrown if the entity cannot be resolved
     *
     */
    public WmEntity getEntity( String name ) {
        try {
            return dictionary.findEntity( name );

        } catch ( Exception e ) {
            throw new RuntimeException( "Unable to resolve entity: " + name, e );
        }
    }

    private static final String FIND_SBH_ID_SQL = "SELECT sbh_id FROM sbh_definition";

    private int definitionId;

    private void initBusyHourDefinitionId() {
        PreparedStatement st = null;

        ResultSet rs = null;

        String sql = new StringBuffer( FIND_SBH_ID_SQL ).append( " WHERE sbh_name = ?" ).toString();

        try {
            st = connection.prepareStatement( sql );
            st.setString( 1, definition.getName() );
            rs = st.executeQuery();

            // Only the first definition with this name is used.
            if ( rs.next() ) {
                definitionId = rs.getInt( 1 );
            } else {
                throw new RuntimeException( "no busy hour definition was found: " + sql );

            }

        } catch ( Exception e ) {
            throw new RuntimeException( "Unable to execute: " + sql, e );
        } finally {
            WmSqlUtil.close( st, rs );
        }
    }

    /**
     * <p>Returns the id of the busy hour definition.</p>
     *
     * @return int the busy hour definition id
     *
     */
    public int getBusyHourDefinitionId() throws IllegalArgumentException {
        return definitionId;
    }

    private static final String FIND_FIELD_ID_SQL = "select field_id "
            + " from wmd_dict_name"
            + " join wmn_entity on wmn_entity.entity_id = wmd_dict_name.entity_id ";

    private int determinerId;

    private void initDeterminerId() {
        PreparedStatement st = null;

        ResultSet rs = null;

        BusyHourDeterminer det = definition.getBusyHourDeterminer();
        String sql = new StringBuffer( FIND_FIELD_ID_SQL ).append( " WHERE entity_name = ? and name=? " ).toString();

        try {
            st = connection.prepareStatement( sql );
            st.setString( 1, det.getEntity() );
            st.setString( 2, det.getFieldName() );
            rs = st.executeQuery();

            if ( rs.next() ) {
                // Only the first matching field id is used.
                determinerId = rs.getInt( 1 );
            } else {
                throw new RuntimeException( "no busy hour definition was found: " + sql );

            }

        } catch ( Exception e ) {
            throw new RuntimeException( "Unable to execute: " + sql, e );
        } finally {
            WmSqlUtil.close( st, rs );
        }

    }

    /**
     * <p>Returns the id of the busy hour count field.</p>
     *
     * @return int the busy hour count field id
     *
     */
    public int getDeterminerId() {
        return determinerId;
    }

    /**
     * Returns -1 when the field has no vendor: a stored 0 is turned into -1 as well. Lookup
     * failures raise an exception without the cause attached.
     */
    public int getVendor( PDEField field ) {

        int vendor = -1;
        try {
            WmEntity entity = dictionary.findEntity( field.getEntity() );

            WmCalcField wmField = dictionary.findKPIField( entity, field.getName() );

            vendor = wmField.getVendor();
        } catch ( Exception e ) {
            throw new RuntimeException( "unable to retrieve vendor for field " + field );
        }

        if ( vendor == 0 ) {
            vendor = -1;
        }

        return vendor;
    }

    private UUIDCache uuidCache = null;

}
