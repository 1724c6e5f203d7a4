package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import com.ibm.tivoli.tnmpw.sbh.pde.SBHDeterminerValue;
import com.ibm.tivoli.tnmpw.sbh.pde.SBHFieldValue;
import com.ibm.tivoli.tnmpw.sbh.pde.SBHFieldValueStorageDescriptor;
import com.ibm.tivoli.tnmpw.sbh.pde.SBHFieldValueStorageResolver;
import com.ibm.tivoli.tnmpw.sbh.pde.SBHPDEFieldHelper;
import com.ibm.tivoli.tnmpw.sbh.pde.SBHPDEResultPersister;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This impl persists PDE results through batched prepared statements
 * that are kept open for the whole session. 
 */
public class SBHPDESuperFastResultPersisterImpl implements SBHPDEResultPersister {

    /***************************************************************
     * Class attributes.
     **************************************************************/
    private static final Logger logger = Logger.getLogger(SBHPDESuperFastResultPersisterImpl.class);
    
    /***************************************************************
     * Instance attributes.
     **************************************************************/
    private SBHDeterminerStorageEngine determinerStorage = null; 
    private SBHDBHTableStorageInterface entityDBHStorage = null;
    private SBHPegDBHTableStorageEngine pegDBHStorage = null;
    private HashSet<String> pegTableSet = new HashSet<String>();
    
    private SBHPDEFieldHelper helper = null;
    
    /***************************************************************
     * Constructor. 
     * 
     * @param c Database connection to store the results. 
     * @throws IllegalArgumentException
     */
    public SBHPDESuperFastResultPersisterImpl(
            Connection c, SBHPDEFieldHelper helper, BusyHourDefinition def, 
            SBHPeriod sbhPeriod, SBHFieldValueStorageResolver storageResolver) 
    throws IllegalArgumentException {
        if (c == null) {
            throw new IllegalArgumentException("The specified connection cannot be null");
        }

        this.helper = helper;
        
        // All three engines share one connection and commit on it, so a commit from one also
        // commits pending work from the others.
        this.determinerStorage = new SBHDeterminerStorageEngine(c);
        this.pegDBHStorage = new SBHPegDBHTableStorageEngine(c, sbhPeriod);
        this.entityDBHStorage = new SBHEntityDBHTableStorageEngine(c);
       
        // The determiner statement is prepared once here for the focal entity and used for the
        // whole session.
        WmEntity focalEntity = this.helper.getEntity(def.getFocalEntity());
        determinerStorage.prepareStatementForDeterminer(
                focalEntity, def,  
                this.helper.getBusyHourDefinitionId(), 
                this.helper.getDeterminerId());

        Iterator<SBHFieldValueStorageDescriptor> storageDescriptors = 
            storageResolver.getStorageDescriptors().iterator();
        while (storageDescriptors.hasNext()) {
            SBHFieldValueStorageDescriptor desc = storageDescriptors.next();
            String destTable = desc.getTable();
            // A table is routed to the peg engine only when its matching temp table exists;
            // otherwise the entity engine handles it.
            if (hasTempTable(c, destTable)) {
                pegTableSet.add(destTable);
                pegDBHStorage.addStorageTable(desc.getTable(), desc.getEntityId(), desc.getColumns());
            } else {
                entityDBHStorage.addStorageTable(desc.getTable(), desc.getEntityId(), desc.getColumns());
            }
        }
    }
    
    
    
    /**
     * Adds the determiner values to the determiner storage batch. 
     * 
     * @param values the determiner values, cannot be null or empty. 
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public void persistDeterminerValues(Collection values) 
    throws IllegalArgumentException, RuntimeException {
        // Empty input is rejected here, unlike persistFieldValues, which accepts an empty
        // collection.
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("the specified collection of determiner values cannot be null or empty");
        } else {
            Iterator it = values.iterator();

            while( it.hasNext() ) {
                SBHDeterminerValue determinerValue = (SBHDeterminerValue) it.next();
                determinerStorage.add(determinerValue);
            }
        }
    }

    /**
     * This method is used to log the PDE Field Values. 
     * @param values the SBHFieldValue objects which will be logged 
     *               to the persistent store. 
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public void persistFieldValues(Collection values) 
    throws IllegalArgumentException, RuntimeException {      
        Iterator it = values.iterator();
        
        while(it.hasNext()) {
            SBHFieldValue value = (SBHFieldValue) it.next();
               
            // the storage belongs to 
            // a particular table and column list, need to rollup 
            // all those columns and pull them into the appropriate table 
            // insert bucket
            Map<String, List<Number>> groupedValues = new HashMap<String, List<Number>>();
            Iterator<SBHFieldValueStorageDescriptor> rawValues =
                    value.getBusyHourValues().iterator();
            while (rawValues.hasNext()) {
                SBHFieldValueStorageDescriptor desc = rawValues.next();
                String tab = desc.getTable();
                if (!groupedValues.containsKey(tab)) 
                    groupedValues.put(tab, new ArrayList<Number>());
                groupedValues.get(tab).add(desc.getValue());
            }
            
            // each of the tables has a column list associated with it
            // and now has a series of values that need to be associated
            // with those columns
            Iterator groupedValuesIt = groupedValues.entrySet().iterator();
            while (groupedValuesIt.hasNext()) {
                Map.Entry entry = (Map.Entry) groupedValuesIt.next();
                String table = (String) entry.getKey();
                
                List<Number> colValues = (List<Number>) entry.getValue();
                // The table name is checked exactly as given, while the entity engine looks it up
                // in upper case.
                if (pegTableSet.contains(table))
                    pegDBHStorage.add(value.getKey(), value.getInstanceId(), value.getHour(), table, colValues);
                else 
                    entityDBHStorage.add(value.getKey(), value.getInstanceId(), value.getHour(), table, colValues);
            } 
        }
    }
    
    /**
     * This method is used by an SBH provider to tell the 
     * PDEResultPersiter that the session is completed, and any
     * cleanup may be performed. 
     * 
     * @throws RuntimeException
     */
    public void finish() 
    throws RuntimeException {
         // Each engine flushes and commits its remainder in turn; if one throws, the ones after it
         // are not finished.
         logger.info("finish() PDESession complete, closing batch statements");
         determinerStorage.finish();
         entityDBHStorage.finish();
         pegDBHStorage.finish();
    }
    
    private boolean hasTempTable(Connection c, String dbhTable) {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement("select count(*) from user_tables where table_name = ?");
            // The last three characters of the table name are swapped for "LTM", so names shorter
            // than three characters throw here.
            String baseTable = dbhTable.substring(0, dbhTable.length() - 3);
            ps.setString(1,  baseTable.toUpperCase() + "LTM");
            rs = ps.executeQuery();
            rs.next();
            count = rs.getInt(1);
        } catch (SQLException e) {
            logger.error("hasTempTable() failed to check if " + dbhTable + " had associated temp table: " + e, e);
            throw new RuntimeException(e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
        logger.debug("hasTempTable() " + dbhTable + "? " + (count == 1));
        // Only an exact count of one counts as having a temp table.
        return (count == 1);
    }
    
}
