/*
 * Batches rows into sbh_busy_hour_daily through one prepared INSERT. The definition, entity and
 * determiner ids are written into the SQL text, and the other five columns are bound for each
 * value. prepareStatementForDeterminer must run before add or finish. add sends and commits every
 * batchSize rows, and finish sends the remainder, commits and closes the statement.
 */
package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import com.ibm.tivoli.tnmpw.sbh.pde.SBHDeterminerValue;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * This class uses the JDBC API to perform the storage of SBH
 * determiner values from the PDE engine.
 *
 * The values are inserted into the database in batches.
 */
public class SBHDeterminerStorageEngine {
    /***************************************************************
     * Constants.
     **************************************************************/
    private static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";

    /***************************************************************
     * Class attributes.
     **************************************************************/
    private static final Logger logger = Logger.getLogger(SBHDeterminerStorageEngine.class);

    /***************************************************************
     * Instance attributes.
     **************************************************************/
    private int addedSoFar = 0;
    /**
     * The default of 100 is replaced in the constructor by the configured results batch size.
     */
    private int batchSize = 100;
    private Connection c = null; 
    private PreparedStatement determinerStatement = null; 
    /**
     * The pattern matches the 'YYYY-MM-DD HH24:MI' mask of the to_date call. A 2:30 pm hour is
     * therefore sent as text ending in "14:30" and parsed back by the database.
     */
    private SimpleDateFormat oracleHourFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM);
   
    /***************************************************************
     * Constructor. 
     * 
     * @param c the database connection. 
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public SBHDeterminerStorageEngine(Connection c) 
    throws IllegalArgumentException, RuntimeException {
        /******************************
         * Validation.
         *****************************/
        if (c == null) {
            throw new IllegalArgumentException("the specified connection cannot be null");
        } 
        
        this.c = c;
        this.batchSize = SBHConfig.getInstance().getPdeResultsBatchSize();
    }
    
    /**
     * Prepares the insert statement.
     */
    public void prepareStatementForDeterminer(WmEntity entity, BusyHourDefinition def, int defId, int determinerId) {
        StringBuffer sql = new StringBuffer(200);
        
        // Only the three ids are concatenated into the SQL. The placeholder order is BH_NC_ID,
        // BH_KEY, BH_RANK, BH_BUSY_HOUR, BH_VALUE, which add follows.
        try {
            // set up the insert statement here 
            sql.append("INSERT INTO sbh_busy_hour_daily ")
               .append("( SBH_ID, ENTITY_ID, FIELD_ID, BH_NC_ID, BH_KEY, BH_RANK, BH_BUSY_HOUR, BH_VALUE ) VALUES( ")
               .append(defId).append(", ")
               .append(entity.entityId()).append(", ")
               .append(determinerId).append(", ")
               .append("?, ").
               append("?, ").
               append("?, ").
               append("to_date( ?, 'YYYY-MM-DD HH24:MI' ), ").
               append("? ) ");
    
               determinerStatement = c.prepareStatement(sql.toString());
        } catch (Exception e) {
             throw new RuntimeException("unable to prepare statement to insert into sbh_busy_hour_daily (sql=" + sql + ")", e);
       }
      
    }
    
    /**
     * Adds a determiner value to the insert batch.
     * 
     * @param det the determiner value to be captured in the
     *            persistent store
     *                      
     * @throws RuntimeException
     */
    public void add(SBHDeterminerValue det)
    throws RuntimeException {
        try {   
            if (logger.isDebugEnabled()) 
                logger.debug("inserting determiner value: " + det.getKey() + ", " + det.getValue() + ", hour " + det.getHour());
            // The instance id fills BH_NC_ID, the first placeholder.
            determinerStatement.setInt(1, det.getInstanceId());
            determinerStatement.setString(2, det.getKey());
            determinerStatement.setInt(3, det.getRank());
            determinerStatement.setString(4, oracleHourFormat.format(det.getHour()));
            // The value is converted through its text form, so any object whose toString reads as
            // a number works; "12.5" binds 12.5, and text that does not parse fails the add.
            determinerStatement.setDouble(5, new Double(det.getValue().toString()));
            determinerStatement.addBatch();
            addedSoFar++;
            // The count spans the whole session: with a batch size of 100, the batch is sent and
            // committed on the 100th add, the 200th and so on. finish sends whatever is left, for
            // example the last 50 of 250.
            if (addedSoFar % batchSize == 0) {
                if (logger.isInfoEnabled()) 
                    logger.info("flushing pde results (" + addedSoFar + ")");
                determinerStatement.executeBatch();
                c.commit();
            }
        } catch (Exception e) {
            // On any failure the statement is passed to WmSqlUtil.close before the exception is
            // wrapped together with the offending value.
            WmSqlUtil.close(determinerStatement);
            throw new RuntimeException("could not add determiner value to the batch: " + det, e);
        } 
    }
    
    public void finish() {
         try {
            // Sends any rows left since the last flush and commits; the finally block closes the
            // statement whether or not this succeeds.
            determinerStatement.executeBatch();
            logger.debug("finish() determiner complete");
            c.commit();
        } catch (Exception e) {
            throw new RuntimeException("could not flush remaining sql to the batch", e);
        } finally {
            closeAllStatements();
        }
    }

    private void closeAllStatements() {
        WmSqlUtil.close(determinerStatement);
    }

}
