/*
 * Stages busy-hour rows in a per-table LTM scratch table through batched JDBC inserts. It then
 * merges them into the matching DBH table with an Oracle MERGE and truncates the scratch table. A
 * caller first registers each destination with addStorageTable, which prepares one insert and one
 * merge statement per table. The caller then calls add for each row and finally calls finish once.
 * Every batchSize rows added to a table, add flushes that table; finish flushes the rest for every
 * table, commits and closes all statements. The connection, the shared date formatter and the
 * per-table state in storageTableMap serve all three calls.
 */
package com.ibm.tivoli.tnmpw.sbh.pde.storage;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SBHPegDBHTableStorageEngine implements SBHDBHTableStorageInterface {
    private static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    private static final Logger logger = Logger.getLogger(SBHPegDBHTableStorageEngine.class);
    /**
     * Default row count per flush; the constructor always replaces it with the configured PDE
     * results batch size.
     */
    private int batchSize = 500;
    private Connection connection = null;
    /**
     * Only the start of this period is used, to bound the merge window, so it must be non-null
     * before addStorageTable is called.
     */
    private SBHPeriod sbhPeriod = null;

    public SBHPegDBHTableStorageEngine(
         Connection connection, SBHPeriod sbhPeriod ) throws IllegalArgumentException, RuntimeException {
        if ( connection == null ) {
            throw new IllegalArgumentException( "the specified connection cannot be null" );
        }
        this.connection = connection;
        // With a configured size of 500, add flushes a table on its 500th row, its 1000th, and so
        // on.
        batchSize = SBHConfig.getInstance().getPdeResultsBatchSize();
        this.sbhPeriod = sbhPeriod;
    }

    /**
     * Field initializers run before the constructor body, so the formatter exists when
     * addStorageTable builds the merge SQL. It formats both the row hours bound in add and the
     * period start embedded in the merge, and its pattern matches the Oracle mask 'YYYY-MM-DD
     * HH24:MI' used in both statements.
     */
    private SimpleDateFormat oracleHourFormat = new SimpleDateFormat( YYYY_MM_DD_HH_MM );

    /**
     * Keyed by the table name exactly as passed to addStorageTable, while add looks tables up by
     * the upper-cased name, so only names registered in upper case are found. Registering the same
     * name again replaces the entry.
     */
    private Map<String,DestinationStorageTable> storageTableMap = new HashMap<String,DestinationStorageTable>();

    /**
     *
     * @param dbhTable String
     * @param entityFdnAttr String
     * @param columns String[]
     */
    public void addStorageTable(
         String dbhTable, String entityFdnAttr, String[] columns ) {
        // Both statements are prepared once here and reused for every flush; a failure in either
        // is wrapped in a RuntimeException that carries the merge SQL.
        String sql = sqlForMerge( dbhTable, entityFdnAttr, columns );
        String insertSql = sqlForInsert( dbhTable, entityFdnAttr, columns );

        try {
            DestinationStorageTable storageTable = new DestinationStorageTable( dbhTable );

            storageTable.setMergeStatement( connection.prepareStatement( sql ) );
            storageTable.setInsertStatement( connection.prepareStatement( insertSql ) );
            // add rejects any row whose value list differs in size from this count.
            storageTable.setExpectedNumberOfValues( columns.length );
            storageTableMap.put( dbhTable, storageTable );

            if ( logger.isDebugEnabled()) {
                logger.debug(
                     "addStorageTable() compiled prepared statement: " + sql +
                     " for table: " + dbhTable +
                     " (expected size: " + columns.length + ")" );
            }
        } catch ( Exception e ) {
            throw new RuntimeException( "addStorageTable() unable to prepare statement: " + sql, e );
        }

    }

    /**
     * Builds an Oracle MERGE that upserts the staged rows from the LTM table into the DBH table,
     * matching on instance_id, tstamp and the entity attribute. Its two bind parameters are the
     * lowest and highest entity key staged since the last flush, which add and finish bind.
     */
    private String sqlForMerge( String dbhTable, String entityFdnAttr, String[] columns ) {
        // build sql for merge from the LTM table into the DBH table
        final int maxColumnsPerLine = 20;
        StringBuffer sql = new StringBuffer( 200 )
             .append( "MERGE INTO " ).append( dbhTable ).append( " dbh " )
             .append( "USING " )
             .append( "(\n " )
             .append( "SELECT instance_id, tstamp, " + entityFdnAttr + ", " );
        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( columns[i] );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
            // Inserts a newline after column indexes 20, 40 and so on, which only shapes the SQL
            // text and does not change the statement.
            if ( i > 0 && i % maxColumnsPerLine == 0 ) {
                sql.append( "\n " );
            }
        }

        sql.append( "\n FROM " ).append( getLTMTable( dbhTable ) ).append( ") tmp  " )
             .append( "\n ON ( dbh.instance_id = tmp.instance_id AND " )
             .append( "dbh.tstamp = tmp.tstamp AND " )
             .append( "dbh." ).append( entityFdnAttr ).append( "= tmp." ).append( entityFdnAttr )
             .append( "\n AND dbh.tstamp BETWEEN to_date('" + oracleHourFormat.format( sbhPeriod.getStart() ) + "','YYYY-MM-DD HH24:MI')" )
             .append( " AND to_date('" + oracleHourFormat.format( sbhPeriod.getStart() ) + "','YYYY-MM-DD HH24:MI')+1" )
             .append( "\n AND dbh." ).append( entityFdnAttr ).append( " BETWEEN ? AND ? " )
             .append( ")" )
             .append( "\nWHEN MATCHED THEN UPDATE SET\n " );
        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( columns[i] ).append( " = tmp." ).append( columns[i] );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
            if ( i > 0 && i % maxColumnsPerLine == 0 ) {
                sql.append( "\n" );
            }
        }
        // The insert column list and the VALUES list below must name the columns in the same
        // order.
        sql.append( "\n WHEN NOT MATCHED THEN INSERT ( instance_id, tstamp, " ).append( entityFdnAttr ).append( ", " );
        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( columns[i] );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
        }
        sql.append( ")\n VALUES ( tmp.instance_id, tmp.tstamp, tmp." ).append( entityFdnAttr ).append( ", " );

        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( "tmp." + columns[i] );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
        }
        sql.append( ") " );

        logger.debug( "sqlForMerge(): " + sql );

        return sql.toString();

    }

    /**
     * Builds the parameterized LTM insert. Parameter 1 is instance_id, 2 is the entity key, 3 is
     * the hour text parsed by to_date, and 4 onward are the column values, which is the order add
     * binds them in; with three columns the statement has six placeholders.
     */
    private String sqlForInsert( String dbhTable, String entityFdnAttr, String[] columns ) {

        // build parameterized sql for inserting a row into the LTM table
        final int maxColumnsPerLine = 20;

        String ltmTable = getLTMTable( dbhTable );
        StringBuffer sql = new StringBuffer( 200 )
             .append( "INSERT INTO " ).append( ltmTable ).append( "( instance_id, " + entityFdnAttr + ", tstamp,  " );

        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( columns[i] );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
            if ( i > 0 && i % maxColumnsPerLine == 0 ) {
                sql.append( "\n" );
            }
        }
        sql.append( ")\n VALUES ( ?, ?, to_date( ?, 'YYYY-MM-DD HH24:MI'), " );

        for ( int i = 0; i < columns.length; i++ ) {
            sql.append( "? " );
            if ( i < columns.length - 1 ) {
                sql.append( ", " );
            }
        }
        sql.append( ") " );
        logger.debug( "sqlForInsert(): " + sql );

        return sql.toString();
    }


    /**
     * Add a row to the batch storage
     *
     * @param key String
     * @param instanceId int
     * @param hour Date
     * @param forTable String
     * @param columnValues List
     * @throws RuntimeException
     */
    public void add( String key, int instanceId, Date hour, String forTable, List<Number> columnValues ) throws
         RuntimeException {

        // The lookup uses the upper-cased name; see storageTableMap.
        DestinationStorageTable storageTable = storageTableMap.get( forTable.toUpperCase() );
        PreparedStatement insertStatement = storageTable.getInsertStatement();
        PreparedStatement mergeStatement = storageTable.getMergeStatement();

        if ( insertStatement == null ) {
            throw new RuntimeException( "no prepared statement found for busy hour values table: " + forTable );
        }

        // An empty list also leaves allNulls true, so it is skipped before the size check.
        boolean allNulls = true;
        for ( Number v : columnValues ) {
            if ( v != null ) {
                allNulls = false;
                break;
            }
        }

        // don't add rows with all null values
        if ( allNulls ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug( "skipping batch insert of all null values for key=" + key );
            }
            return;
        }
        Integer expectedNumberOfValues = storageTable.getExpectedNumberOfValues();
        if ( expectedNumberOfValues.intValue() != columnValues.size() ) {
            throw new RuntimeException( "mismatch between expected values: " + expectedNumberOfValues + " and available busy hours to insert: " + columnValues.size() + ", cannot batch merge!" );
        }

        // put the keys on the storage table metadata in order to merge in the range
        storageTable.updateMinMaxKeys( key );

        try {
            String oracleHour = oracleHourFormat.format( hour );
            if ( logger.isDebugEnabled() ) {
                logger.debug( "add() for: " + forTable + " keys: " + instanceId + ", " + key + ", " + oracleHour );
            }
            // Only rows that pass the checks above reach this point, so the recorded key range
            // covers exactly the staged rows.
            insertStatement.setInt( 1, instanceId );
            insertStatement.setString( 2, key );
            insertStatement.setString( 3, oracleHour );
            for ( int i = 0; i < columnValues.size(); i++ ) {
                Number value = columnValues.get( i );
                if ( value != null ) {
                    double val = value.doubleValue();
                    // Values closer to 0 than 1e-10 are stored as 0.
                    if ( Math.abs( val ) < 1e-10 ) {
                        val=0d;
                    }
                    // Value i goes to parameter 4 + i, after the three key parameters; for
                    // example, the first column value binds to parameter 4.
                    insertStatement.setDouble( 4 + i, val );
                } else {
                    insertStatement.setNull( 4 + i, java.sql.Types.DOUBLE );
                }
            }

            insertStatement.addBatch();
            // The order of the flush matters. The batch must reach the LTM table before the merge
            // reads it, and the table is truncated and the key range reset only after the merge
            // has committed.
            Integer addedSoFar = storageTable.incrementRowCount();
            // execute queries if beyond threshold
            if ( addedSoFar % batchSize == 0 ) {
                if ( logger.isInfoEnabled() ) {
                    logger.info( "add() starting temp table merge for: " + storageTable );
                }
                // insert rows for this batch into temp table
                insertStatement.executeBatch();

                // merge the range from these rows into the real table
                mergeStatement.setString( 1, storageTable.getMinKey() );
                mergeStatement.setString( 2, storageTable.getMaxKey() );
                if ( logger.isInfoEnabled() ) {
                    storageTable.getMergeTimer().start();
                }
                // The merge timer spans only the merge and the commit, and runs only when info
                // logging is on.
                mergeStatement.execute();
                connection.commit();
                if ( logger.isInfoEnabled() ) {
                    storageTable.getMergeTimer().stop();
                }

                // clear the temp table now that merged into DBH table
                clearLTMTable( forTable );

                if ( logger.isInfoEnabled() ) {
                    logger.info( "add() finished temp table merge for: " + storageTable );
                }
                // reset window range on storage table metadata holder
                storageTable.resetKeys();
            }
        } catch ( Exception e ) {
            // Only the insert statement is closed here; the error is rethrown wrapped with the
            // row's key, instance and hour.
            WmSqlUtil.close( insertStatement );
            throw new RuntimeException( "could not add busy hour values to the batch: key=" + key + ", instanceId=" + instanceId + ", hour=" + hour, e );
        }

    }

    /**
     * Finishes the batch, placing the rows into the table
     */
    public void finish() {
        DestinationStorageTable currentTable = null;
        try {
            for ( Iterator<Map.Entry<String,DestinationStorageTable>> storageTableEntries = storageTableMap.entrySet().iterator();
                  storageTableEntries.hasNext(); ) {
                Map.Entry<String, DestinationStorageTable> entry =
                     storageTableEntries.next();
                currentTable = entry.getValue();
                logger.info( "finish() - clearing batch and closing statement for: " + currentTable );

                // execute the inserts into the temp table
                PreparedStatement ps =
                     currentTable.getInsertStatement();
                // Sends the rows added since the last flush in add; the merge then covers their
                // key range.
                ps.executeBatch();

                // merge from the temp table into the main DBH table
                PreparedStatement mergePS =
                     currentTable.getMergeStatement();

                mergePS.setString( 1, currentTable.getMinKey() );
                mergePS.setString( 2, currentTable.getMaxKey() );

                if ( logger.isInfoEnabled() ) {
                    currentTable.getMergeTimer().start();
                }
                mergePS.execute();

                // After finish, every statement of every table is closed, either here or in the
                // finally block, so add must not be called after finish.
                WmSqlUtil.close( ps );
                WmSqlUtil.close( mergePS );

                // clear the temp table, cannot leave rows in it
                clearLTMTable( entry.getKey() );

                connection.commit();
                if ( logger.isInfoEnabled() ) {
                    currentTable.getMergeTimer().stop();
                }
            }
        } catch ( Exception e ) {
            logger.error( "finish() error clearing batch and closing: " + e.getMessage() );
            throw new RuntimeException( "could not flush remaining sql to the batch", e );
        } finally {
            // after a failure the statements of this and the later tables are closed too
            for ( DestinationStorageTable table : storageTableMap.values() ) {
                WmSqlUtil.close( table.getInsertStatement(), table.getMergeStatement() );
            }
        }
        // Merge statistics are logged only when every table finished, since a failure rethrows
        // before this point.
        if ( logger.isInfoEnabled() ) {
            Iterator<DestinationStorageTable> i = storageTableMap.values().iterator();
            while ( i.hasNext() ) {
                logger.info( "finish() MERGE stats: " + i.next().getMergeTimer() );
            }
        }

    }

    // strips the trailing DBH off the table name and appends LTM
    private String getLTMTable( String dbhTable ) {
        // The name must have at least three characters and end in a three-character suffix; for
        // example, "X_DBH" becomes "X_LTM".
        return dbhTable.substring( 0, dbhTable.length() - 3 ) +"LTM";
    }

    private void clearLTMTable( String dbhTable ) throws SQLException {
        // get the corresponding LTM table for this busy hour table
        String ltmTable = getLTMTable( dbhTable );

        // delete all rows from the temp table
        Statement statement = connection.createStatement();
        // TRUNCATE empties the whole LTM table, not just the merged key range.
        statement.executeUpdate( "TRUNCATE TABLE " + ltmTable );
        WmSqlUtil.close( statement );
    }
}
