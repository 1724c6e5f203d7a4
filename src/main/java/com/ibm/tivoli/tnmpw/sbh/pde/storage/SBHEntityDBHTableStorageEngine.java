/*
 * Merges rows of per-hour values into any number of tables. addStorageTable gives each table name
 * one cached MERGE statement plus its column count. Each add binds one row to its table's
 * statement, matching on instance id, hour and key, and updates the value columns if the row is
 * found or inserts it otherwise. A single counter across all tables decides when the statement
 * that received the row is sent and committed. finish sends what remains in every statement,
 * commits and closes them, and tables must be registered before add is called for them.
 */
package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class uses the JDBC API to perform the storage of SBH
 * output values from the PDE engine.
 *
 * The values are merged into the database in batches.
 */
public class SBHEntityDBHTableStorageEngine implements SBHDBHTableStorageInterface {
    /***************************************************************
     * Constants.
     **************************************************************/
    private static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";

    /***************************************************************
     * Class attributes.
     **************************************************************/
    private static final Logger logger = Logger.getLogger(SBHEntityDBHTableStorageEngine.class);

    /***************************************************************
     * Instance attributes.
     **************************************************************/
    private int addedSoFar = 0;
    /**
     * Replaced in the constructor by the configured batch size; a value of zero would make the
     * modulo in add throw, which surfaces as a failed add.
     */
    private int batchSize = 100;
    private Connection c = null; 
    private SimpleDateFormat oracleHourFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM);
   
    /***************************************************************
     * Constructor. 
     * 
     * @param c the database connection. 
     * @throws IllegalArgumentException
     * @throws RuntimeException
     */
    public SBHEntityDBHTableStorageEngine(Connection c) 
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
     * Both maps are keyed by the table name exactly as passed to addStorageTable and are filled
     * together, so a table with a statement also has a count.
     */
    private Map<String, Integer> expectedValuesInStatements = new HashMap<String, Integer>();
    private Map<String, PreparedStatement> fieldValuesStatements = new HashMap<String, PreparedStatement>();
    
    /**
     * A repeated name overwrites both entries, so finish only sees the newest statement for it.
     */
    public void addStorageTable(String dbhTable, String entityFdnAttr, String[] columns) {
        // keep a prepared merge statement and the expected column count per table
        String sql = sqlForMerge(dbhTable, entityFdnAttr, columns);
        try {
            fieldValuesStatements.put(dbhTable, c.prepareStatement(sql));
            expectedValuesInStatements.put(dbhTable, new Integer(columns.length));
            if (logger.isDebugEnabled()) 
                logger.debug("addStorageTable() compiled prepared statement: " + sql + " for table: " + dbhTable + " (expected size: " + columns.length + ")");
        } catch (Exception e) {
            throw new RuntimeException("addStorageTable() unable to prepare statement: " + sql, e);
        }
    }
    
    private String sqlForMerge(String dbhTable, String entityFdnAttr, String[] columns) {
        // A line break follows every twentieth assignment after the first: with 45 columns, breaks
        // come after the 21st and 41st "col= ?" pairs, which only affects layout.
        int maxColumnsPerLine = 20;
        // update the specified table if the row exists for this particular
        // instance, or insert if it needs to be added
        StringBuffer sql = new StringBuffer(200)
            .append("MERGE INTO ").append(dbhTable).append(" dbh USING ")
            .append("( SELECT ? as instance_id, ? as key, " +
                    "to_date( ?, 'YYYY-MM-DD HH24:MI') as tstamp FROM DUAL ) t  ")
            .append("ON ( dbh.instance_id = t.instance_id ")
                .append("AND dbh.tstamp = t.tstamp ")
                .append("AND dbh.").append(entityFdnAttr).append("= t.key ) ")
            .append("WHEN MATCHED THEN  UPDATE SET ");
        // Placeholders 1 to 3 are the instance id, key and hour in the USING row; the update
        // assignments take the next columns.length placeholders, starting at 4.
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]).append("= ?");
            if (i < columns.length - 1)
                sql.append(", ");
            // keep the lines of the statement manageable
            if (i > 0 && i % maxColumnsPerLine == 0)
                sql.append("\n");
        }
        // The insert part repeats instance id, hour and key in that order before the value
        // columns, so for N columns it takes placeholders 4+N to 6+N and then 7+N to 6+2N.
        sql.append(" WHEN NOT MATCHED THEN INSERT ( dbh.instance_id, dbh.tstamp, dbh.")
           .append(entityFdnAttr).append(", ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(columns[i]);
            if (i < columns.length - 1)
                sql.append(", ");
        }
        sql.append(") VALUES ( ?, to_date( ?, 'YYYY-MM-DD HH24:MI'), ?, ");
        for (int i = 0; i < columns.length; i++) {
            sql.append("?");
            if (i < columns.length - 1)
                sql.append(", ");
        }
        sql.append(") ");
        return sql.toString();
    }
    
    public void add(String key, int instanceId, Date hour, String forTable, List<Number> columnValues)
    throws RuntimeException {
        // The lookup upper-cases the name, so it only finds tables registered under upper-case
        // names.
        String upperCaseTable = forTable.toUpperCase();
        PreparedStatement st = fieldValuesStatements.get(upperCaseTable);
        if (st == null)
            throw new RuntimeException("no prepared statement found for busy hour values table: " + forTable);
        
        // terminate early if there is nothing to process
        boolean allNulls = true;
        // An empty list also counts as all nulls, so it returns here silently before the size
        // check.
        Iterator<Number> checkForNulls = columnValues.iterator();
        Number v = null;
        while (checkForNulls.hasNext()) {
            v = checkForNulls.next();
            if (v != null) {
                allNulls = false;
                break;
            }
        }
        if (allNulls) {
            if (logger.isDebugEnabled()) 
                logger.debug("skipping batch insert of all null values for key=" + key);
            return;
        }
        
        int expectedNumberOfValues = expectedValuesInStatements.get(upperCaseTable).intValue();
        // Each value needs one column, so a list of 3 values for a table registered with 4 columns
        // is rejected rather than bound in part.
        if (expectedNumberOfValues != columnValues.size())
            throw new RuntimeException("mismatch between expected values: " + 
                    expectedNumberOfValues + " and available busy hours to insert: " +
                    columnValues.size() + ", cannot batch merge!");

        try {   
            // the hour is bound as a string and converted with to_date
            // inside the statement
            String oracleHour = oracleHourFormat.format(hour);
            if (logger.isDebugEnabled()) 
                logger.debug("add() for: " + forTable + " keys: " + instanceId + ", " + key + ", " + oracleHour);
            // Worked binding for N=2 columns: 1 instance id, 2 key, 3 hour, 4 and 5 the update
            // values, 6 instance id, 7 hour, 8 key, 9 and 10 the insert values.
            st.setInt(1, instanceId);
            st.setString(2, key);
            st.setString(3, oracleHour);
            // note this relies on a calculated number of values from the columnValues.size();
            int valuesSize = columnValues.size();
            Number value = null;
            for (int i = 0; i < columnValues.size(); i++) {
                value = columnValues.get(i);
                if (value != null) {
                    double val = value.doubleValue();
                    // negligible values are stored as zero
                    if (Math.abs(val) < 1e-10) { 
                        val = 0;
                    }
                    st.setDouble(4 + i, val);
                    // Each value is bound twice, once for the update at 4+i and once for the
                    // insert at 7+N+i.
                    st.setDouble(4 + valuesSize + 3 + i, val);
                } else {
                    // A null value binds SQL NULL in both places, so a matched row has that column
                    // set to NULL.
                    st.setNull(4 + i, Types.DOUBLE);
                    st.setNull(4 + valuesSize + 3 + i, Types.DOUBLE);
                }
            }
            st.setInt(4 + valuesSize, instanceId);
            st.setString(5 + valuesSize, oracleHour);
            st.setString(6 + valuesSize, key);
            st.addBatch();
            addedSoFar++;
            // The counter spans all tables, but only the statement for this row is sent and
            // committed. Other tables keep their pending rows until one of their own rows lands on
            // a multiple or finish runs. Progress is logged only on multiples of 500 that are also
            // batch boundaries.
            if (addedSoFar % batchSize == 0) {
                if (logger.isInfoEnabled() && addedSoFar % 500 == 0) 
                    logger.info("add() starting merge of results to " + forTable + " (" + addedSoFar + ")");
                st.executeBatch();
                c.commit();
                if (logger.isInfoEnabled() && addedSoFar % 500 == 0) 
                    logger.info("add() finished merge of results to " + forTable);
            }
        } catch (Exception e) {
            // The failed table's statement is passed to WmSqlUtil.close before the error is
            // rethrown with the row's keys.
            WmSqlUtil.close(st);
            throw new RuntimeException("could not add busy hour values to the batch: key=" +
                    key + ", instanceId=" + instanceId + ", hour=" + hour, e);
        } 
    }
    
    public void finish() {
         try {
            // clean up each of the batch statements
            Iterator<PreparedStatement> fieldValueStatements = fieldValuesStatements.values().iterator();
            while (fieldValueStatements.hasNext()) {
                logger.info("finish() - clearing batch (" + addedSoFar + ") and closing statement");
                PreparedStatement ps = fieldValueStatements.next();
                // Each table's remaining batch is sent, closed and committed in turn; a failure
                // stops the loop and leaves later statements unflushed, and all are closed.
                ps.executeBatch();
                WmSqlUtil.close(ps);
                c.commit();
            }
        } catch (Exception e) {
            logger.error("finish() error clearing batch and closing: " + e.getMessage());
            throw new RuntimeException("could not flush remaining sql to the batch", e);
        } finally {
            // Runs after success or failure and passes every registered statement to
            // WmSqlUtil.close, including ones the loop already closed.
            WmSqlUtil.close(fieldValuesStatements.values().toArray(new PreparedStatement[0]));
        }
    }

}
