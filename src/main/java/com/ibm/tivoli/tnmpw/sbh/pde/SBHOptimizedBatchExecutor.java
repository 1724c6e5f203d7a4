/*
 * Batches busy-hour results into the database through prepared statements on one connection.
 * Determiner rows go through a single insert into sbh_busy_hour_daily. Field values go through one
 * MERGE per table, which updates the row matching instance, hour and key or inserts it. Callers
 * prepare the statements first, then call the two add methods, then finish, which runs what
 * remains, commits and closes every statement. Both add methods share one counter, and each one
 * flushes and commits only its own statement.
 */
package com.ibm.tivoli.tnmpw.sbh.pde;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SBHOptimizedBatchExecutor
{
    private static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";

	private static final Logger logger = Logger.getLogger(SBHOptimizedBatchExecutor.class);

	/**
	 * Counts rows from both add methods together. With batchSize 100, 60 determiner rows followed
	 * by 40 field rows flush only the merge statement at 100, and the determiner rows wait until
	 * finish.
	 */
	private int addedSoFar = 0;
	private int batchSize = 100;
	private Connection connection = null;
	private PreparedStatement determinerStatement = null;
	/**
	 * Shared by both add methods to match the 'YYYY-MM-DD HH24:MI' mask; SimpleDateFormat keeps
	 * mutable state, so calls on one executor must not run at the same time.
	 */
	private SimpleDateFormat oracleHourFormat = 
	    new SimpleDateFormat(YYYY_MM_DD_HH_MM);

	public SBHOptimizedBatchExecutor(final Connection connection)
			                    throws IllegalArgumentException, RuntimeException
	{
		
		if (connection == null)
		{
			throw new IllegalArgumentException(
					"the specified connection cannot be null");
		}
		this.connection = connection;
		// The configured size replaces the default of 100. A size of 0 makes the modulo in either
		// add throw ArithmeticException, which is wrapped as RuntimeException.
		this.batchSize = SBHConfig.getInstance().getPdeResultsBatchSize();
	}	

	/**
	 * Definition id, entity id and determiner field id are written into the SQL text. The five
	 * placeholders are, in order, instance id, key, rank, hour text and value. A second call
	 * replaces the statement in the field.
	 */
	public void prepareStatementForDeterminer(final WmEntity entity,
			                                  final BusyHourDefinition def, 
		                                      final int defId, final int determinerId)
	{
		StringBuffer sql = new StringBuffer(200);
		try
		{
			sql.append("INSERT INTO sbh_busy_hour_daily ")
					.append("( SBH_ID, ENTITY_ID, FIELD_ID, BH_NC_ID, BH_KEY, BH_RANK, BH_BUSY_HOUR, BH_VALUE ) ")
					.append("VALUES( ").append(defId).append(", ")
					.append(entity.entityId()).append(", ").append(determinerId).append(", ")
					.append("?, ").append("?, ").append("?, ")
					.append("to_date( ?, 'YYYY-MM-DD HH24:MI' ), ").append("? ) ");

			determinerStatement = connection.prepareStatement(sql.toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(
					"unable to prepare statement to insert into sbh_busy_hour_daily (sql="
							+ sql + ")", e);
		}
	}

	public void add(SBHDeterminerValue det) throws RuntimeException
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("inserting determiner value: " + det.getKey()
						+ ", " + det.getValue() + ", hour " + det.getHour());
			}

			determinerStatement.setInt(1, det.getInstanceId());
			determinerStatement.setString(2, det.getKey());
			determinerStatement.setInt(3, det.getRank());
			determinerStatement.setString(4, oracleHourFormat.format(det
					.getHour()));
			// The value goes through its string form, so an Integer 42 becomes 42.0; a null or
			// non-numeric value throws, and the exception is wrapped below.
			determinerStatement.setDouble(5, new Double(det.getValue()
					.toString()).doubleValue());
			determinerStatement.addBatch();

			addedSoFar++;
			if (addedSoFar % batchSize == 0)
			{
				if (logger.isInfoEnabled())
				{
					logger.info("flushing pde results (" + addedSoFar + ")");
				}
				determinerStatement.executeBatch();
				connection.commit();
			}
		}
		catch (Exception e)
		{
			// After this close, the determiner statement cannot take further rows.
			WmSqlUtil.close(determinerStatement);
			throw new RuntimeException(
					"could not add determiner value to the batch: " + det, e);
		}
	}

	/**
	 * Column count per table, which add checks so that the bound values fit the placeholders.
	 */
	private Map<String,Integer> expectedValuesInStatements = 
			new HashMap<String, Integer>();
	
	/**
	 * Keyed by the table name exactly as passed to prepareMergeStatementFor, while add looks up
	 * the upper-cased name, so callers pass upper-case names, as
	 * SBHFieldValueStorageDescriptor.getTable returns them.
	 */
	private Map<String, PreparedStatement> fieldValuesStatements =
    	new HashMap<String, PreparedStatement>();
	
	public Map getFieldValuesStatements()
	{
		return fieldValuesStatements;
	}
	
	public void prepareMergeStatementFor(final String dbhTable,
			                                                        final String entityFdnAttr,
			                                                        final String[] columns)
	                                                                                
	{
	    String sql = sqlForMerge(dbhTable, entityFdnAttr, columns);
		try
        {
			fieldValuesStatements.put(dbhTable, connection.prepareStatement(sql));
			expectedValuesInStatements.put(dbhTable, new Integer(columns.length));
			if (logger.isDebugEnabled())
			{
                logger.debug("compiled prepared statement: " + sql + 
                		" for table: " + dbhTable + " (expected size: " +
				                          columns.length + ")");
            }
        }
        catch (Exception e)
        {
	        throw new RuntimeException("unable to prepare statement: " + sql, e);
        }  
	}
	

	/**
	 * For n columns, parameters 1 to 3 are the source instance id, key and hour text, and 4 to 3+n
	 * are the update values. 4+n, 5+n and 6+n are the insert instance id, hour and key, and 7+n to
	 * 6+2n are the insert values. With columns A and B, the updates bind 4 and 5, the insert keys
	 * 6 to 8 and the insert values 9 and 10.
	 */
	public String sqlForMerge(final String dbhTable,
				                                final String entityFdnAttr, 
				                                final String[] columns)
	{
		int maxColumnsPerLine = 20;
		StringBuffer sql = new StringBuffer(200)
			.append("MERGE INTO ")
            .append(dbhTable).append(" dbh USING ")
            .append("( SELECT ? as instance_id, ? as key, ")
            .append("to_date( ?, 'YYYY-MM-DD HH24:MI') as tstamp FROM DUAL ) t  ")
            .append("ON ( dbh.instance_id = t.instance_id AND dbh.tstamp = t.tstamp AND ")
            .append("dbh.").append(entityFdnAttr).append("= t.key ) ")
            .append("WHEN MATCHED THEN  UPDATE SET ");
		
		for (int i = 0; i < columns.length; i++)
        {
			sql.append(columns[i]).append("= ?");
			if (i < columns.length -1)
			{
			    sql.append(", ");
			}
			// A newline follows the comma after the columns at index 20, 40 and so on.
			if (i > 0 && i % maxColumnsPerLine == 0)
			{
			    sql.append("\n");
			}
        }

		sql.append(" WHEN NOT MATCHED THEN INSERT ( dbh.instance_id, dbh.tstamp, dbh.")
		    .append(entityFdnAttr).append(", ");
		
		for (int i = 0; i < columns.length; i++)
        {
			sql.append(columns[i]);
			if (i < columns.length -1)
            {
                sql.append(", ");
            }
        }

		sql.append(") VALUES ( ?, to_date( ?, 'YYYY-MM-DD HH24:MI'), ?, ");
		
		for (int i = 0; i < columns.length; i++)
		{
		    sql.append("?");
		    if (i < columns.length - 1)
		    {
		        sql.append(", ");
		    }
        }
		
		sql.append(") ");	
		return sql.toString();
	}

	public void add(final String key,  
	                final int instanceId, 
	                final Date hour,
	                final String forTable,
	                final List<Number> columnValues) throws RuntimeException
	{
	    String upperCaseTable = forTable.toUpperCase();
		PreparedStatement st = fieldValuesStatements.get(upperCaseTable);
		if (st == null)
		{
			throw new RuntimeException(
					"no prepared statement found for busy hour values table: " + forTable);
		}
		
		// An empty list also counts as all nulls, so it returns before the size check.
		boolean allNulls = true;
		for (Number v : columnValues) 
		{
		    if (v != null)
		    {
		        allNulls = false;
		        break;
		    }
		}
		
		if (allNulls)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("skipping batch insert of all null values for key=" + key);
			}
			return;
		}

		Integer expectedNumberOfValues = 
                             expectedValuesInStatements.get(upperCaseTable);
		if (expectedNumberOfValues.intValue() != columnValues.size())
		{
		    throw new RuntimeException("mismatch between expected values: " + 
                                expectedNumberOfValues + " and available " +
                               "busy hours to insert: " + columnValues.size() +
                               ", cannot batch merge!"); 
		}

		
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("inserting field values : " + key + " - " 
						+ columnValues.size() 
						+ " (values) in statement: " + st);
			}
			
			String oracleHour = oracleHourFormat.format(hour);
			st.setInt(1, instanceId);
			st.setString(2, key);
			st.setString(3, oracleHour);

			// update values start at parameter 4; insert values follow the
			// three insert key parameters placed after them
			int valuesSize = columnValues.size();
			// Position i binds column i of the prepared statement, so the values must follow the
			// same column order.
			for (int i = 0; i < columnValues.size(); i++)
			{
			    Number value = columnValues.get(i);
			    if (value != null)
			    {
			        double val = value.doubleValue();
			        
			        // any value closer to 0 than 1.0e-10 is stored as 0
			        if (Math.abs(val) < 1.0e-10)
			        {
			            val = 0;
			        }
			        
			        st.setDouble(4 + i, val);
			        st.setDouble(4 + valuesSize + 3 + i, val);
			    }
			    else
			    {
			        st.setNull(4 +i, java.sql.Types.DOUBLE);
			        st.setNull(4 + valuesSize + 3 + i, java.sql.Types.DOUBLE);
			    }
			}

			// The insert keys bind in the order instance id, hour, key, unlike the source order of
			// instance id, key, hour.
			st.setInt(4 + valuesSize, instanceId);
			st.setString(5 + valuesSize, oracleHour);
			st.setString(6 + valuesSize, key);
			st.addBatch();

			addedSoFar++;
			if (addedSoFar % batchSize == 0)
			{
				// Only the statement just added to is executed; the info line appears only when
				// the count is also a multiple of 500.
				if (logger.isInfoEnabled() && (addedSoFar % 500) == 0)
				{
					logger.info("flushing pde results (" + addedSoFar + ")");
				}
				st.executeBatch();
				connection.commit();
			}
		}
		catch (Exception e)
		{
			WmSqlUtil.close(st);
			throw new RuntimeException(
					"could not add busy hour values to the batch: key="+ key 
					  + ", instanceId=" + instanceId + ", hour=" + hour, e);
		}
	}

	/**
	 * Executes, closes and commits each merge statement in turn. A failure stops the loop, and
	 * later statements stay unexecuted until finish closes them.
	 */
	public void finishFieldValues()
	{
		try
		{
		    for(Iterator<PreparedStatement> fieldValueStatements = 
	                fieldValuesStatements.values().iterator(); 
		                       fieldValueStatements.hasNext(); )
		    {
		    	logger.info("finishFieldValues() - clearing batch (" + addedSoFar + ") and closing statement");
		        PreparedStatement ps = fieldValueStatements.next();
	            ps.executeBatch();
	            WmSqlUtil.close(ps);
		        connection.commit();
		    }
		}
		catch (Exception e)
		{
			logger.error("finishFieldValues() error clearing batch and closing: " + e.getMessage());
		    throw new RuntimeException("could not flush remaining sql to the batch", e);
		}
	}

	/**
	 * The determiner statement must have been prepared, or executeBatch throws a
	 * NullPointerException that is wrapped here. It and the merge statements are closed in all cases.
	 */
	public void finish()
	{
	    try
        {
            determinerStatement.executeBatch();
            logger.debug("finish() finish field values");
            finishFieldValues();
           	// Commits the determiner batch even when there are no merge statements, because
           	// finishFieldValues commits only inside its loop.
           	connection.commit();
        }
        catch (Exception e)
        {
            throw new RuntimeException("could not flush remaining sql to the batch", e);
        }
	    finally
	    {
	    	closeAllStatements();
	    }
	}
	
	/**
	 * Closes the determiner statement and every merge statement, including those finishFieldValues
	 * already closed.
	 */
	private void closeAllStatements()
	{
		WmSqlUtil.close(determinerStatement);
		WmSqlUtil.close(fieldValuesStatements.values().toArray(new PreparedStatement[0]));
	}
}
