/*
 * Reads and writes SBH definitions in the sbh_definition table through a connection the caller
 * passes to each method, and also runs export queries and lists table columns. Definition text is
 * stored as Oracle XMLType. Each write builds a session-scoped temporary CLOB with buildCLOB,
 * binds it into XMLTYPE(?), and frees it in the finally block after the statement has run. Each
 * read maps rows to SBHDTO objects, closes its statement, and only then loads each definition's
 * run history through an SBHHistoryDAO built from the start-of-week value. No method but commit
 * calls commit, so callers end their work with commit or rollback.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;
import com.watchmark.prospect.enterprise.util.WmJBossConnectionUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.driver.OracleClobWriter;
import oracle.sql.CLOB;
import oracle.xdb.XMLType;

import org.apache.log4j.Logger;

/**
 *  Wrapper class for JDBC queries. Contains utility like Methods. 
 */
public class SBHDefinitionDAO {

	private static final Logger logger =  LogHelper.getLogger(SBHDefinitionDAO.class);
	private String startOfWeek = null;
	
	public SBHDefinitionDAO(Connection conn) {
		startOfWeek = SBHServiceManagerHelper.getDayStr(GetStartOfWeekDAO.execute(conn));
	}

	/**
	 * This method is used to get the columns in a table. Returned in order.
	 * @param tableName Table Name
	 * @param conn SQL Connection object
	 * @return the column names.
	 * @throws java.sql.SQLException
	 */
	public List getcolumns(String tableName, Connection conn)
	throws SQLException {
		if(logger.isDebugEnabled())
	logger.debug("Getting columns of table " + tableName + " exists");
		ArrayList columns = new ArrayList();

		ResultSet rSet = null; 

		try {	
			DatabaseMetaData met = conn.getMetaData();
			// The table name is upper-cased because metadata pattern matching is case-sensitive
			// and Oracle stores unquoted names in upper case, so "sbh_history" is looked up as
			// "SBH_HISTORY". The "%" pattern matches every column, and an unknown table gives an
			// empty list.
			rSet = met.getColumns(null, null, tableName.toUpperCase(), "%");
			while (rSet.next()) {
				// Column 4 of the JDBC getColumns result is COLUMN_NAME, and rows come ordered by
				// ordinal position, which gives the table's column order.
				String colN = rSet.getString(4);
				columns.add(colN);
			}
		} finally {
			if(rSet != null)
			rSet.close();
		}

		return columns;
	}
	
	/**
	 * Executes the extract query based on the Time scope and passes the values of the exported data as a string arrays 
	 * to the Export callback which is responsible for writing the output to a flat file.
	 * @param select
	 * @param sbhName
	 * @param interval
	 * @param timescope
	 * @param conn
	 * @param exportCallBack
	 * @throws SQLException
	 * @throws RemoteException
	 */
	public void exportView(String select, String sbhName, BusyHourInterval interval, SBHPeriod timescope, Connection conn, ExportSBHValues exportCallBack)
	throws SQLException, RemoteException {

		logger.info("Exporting values for [" + sbhName + "]");
		
		ResultSet rSet = null; 
		ArrayList exportedData = new ArrayList();

		//create a header
		ArrayList colNames = new ArrayList();
		// The header row goes in first while it is still empty. The loop below fills the same list
		// object by reference while it reads the first data row.
		exportedData.add(colNames);
		
		
		
		String query = select;

			logger.info("Narrowing selection to " +timescope);
		
		
			PreparedStatement stmt = null; 
		
			try {
			logger.info("Executing query " + query);
			stmt = conn.prepareStatement(query);
			// When timescope is given, the query must hold exactly two ? placeholders, bound to
			// start and then end. When it is null, nothing is bound, so the query must hold none.
			if(timescope != null) {
				stmt.setTimestamp(1, new Timestamp(timescope.getStart().getTime()));
				stmt.setTimestamp(2, new Timestamp(timescope.getEnd().getTime()));
			}
			
			rSet = stmt.executeQuery();
			
			ResultSetMetaData metaData = rSet.getMetaData();
			int colCount = metaData.getColumnCount();
			
			boolean first = true;
			// Rows are exported in batches to bound memory.
			while(rSet.next()) {
				ArrayList exportedRow = new ArrayList();
				for(int x=1; x <= colCount; x++) {
					// A SQL NULL comes back as a null String, which ExportSBHValues appends as the
					// text "null".
					String value = rSet.getString(x);
					exportedRow.add(value);
					
					//In the first pass, get the columns.
					if(first)
						colNames.add(metaData.getColumnLabel(x));
				}
				first = false;
				exportedData.add(exportedRow);
				
				// The first flush happens at 1001 entries, which is the header plus 1000 rows.
				// Clearing the list also drops the header, so the header is written only once at
				// the top and every later full batch holds 1001 data rows.
				if(exportedData.size() > 1000) {
					exportCallBack.exportValues(exportedData);
					exportedData.clear();
				}
			}
			// Writes whatever is left. If the query returned no rows, only the empty header
			// remains and is written as a lone line break. If the last batch was just flushed, an
			// empty string is written.
			exportCallBack.exportValues(exportedData);
		}
		finally {
			if(rSet != null)
				rSet.close();
			if(stmt != null)
				stmt.close();
		}
	}

	/**
	 * Runs the given text as one statement, with no parameters, and ignores any result or update
	 * count.
	 */
	public void executeQuery(String query, Connection conn)
	throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.execute(query);
		}
		finally {
			if(stmt != null)
				stmt.close();
		}
	}

	public void commit(Connection conn)
	throws SQLException {
		if(conn != null) {
			conn.commit();
		}
	}

	public void rollback(Connection conn) {

		if(conn != null) {
			// A rollback failure is logged, not thrown, so this can run in cleanup paths without
			// hiding the first error.
			try { conn.rollback(); } catch (SQLException e) { logger.error(e); }
		}
		conn = null;
	}

	/**
	 * Select a list of SBH definitions for a given wildcard. Does not include deleted SBH definitions.
	 */
	public List selectSBHDefinitions(String searchKey, Connection conn) 
	throws SQLException {
		// Passing "N" restricts the search to definitions that are not soft-deleted.
		return selectSBHDefinitions(searchKey, conn, "N");
	}

	/**
	 * The searchKey is a LIKE pattern, so the caller supplies wildcards; "Net%" matches every name
	 * that starts with Net. The deletedFlag is compared exactly, so "Y" lists only soft-deleted
	 * definitions.
	 */
	public List selectSBHDefinitions(String searchKey, Connection conn, String deletedFlag) 
	throws SQLException {
		SBHHistoryDAO historyDAO = new SBHHistoryDAO(GetStartOfWeekDAO.execute(conn));
		List  retList = new ArrayList();
		if(logger.isDebugEnabled())
		logger.debug("selectSBHDefinitions() Searching SBH definitions for "+ searchKey);

		PreparedStatement pstmt = null; 
		ResultSet rSet = null;
		try {
			String query = "select sbh_name , sbh_id, user_id, definition , last_updated, deleted, sbh_identifier\n" +
					" from sbh_definition\n" +
					" where sbh_name like ?\n" +
					" AND deleted = ?";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, searchKey);
			pstmt.setString(2, deletedFlag);
			rSet = pstmt.executeQuery();
			while (rSet.next()) {
				SBHDTO output = new SBHDTO();			
				output.setSbhName(rSet.getString(1));
				output.setSbhID(rSet.getLong(2));
				output.setUserID(rSet.getInt(3));
				XMLType xml = (XMLType)rSet.getObject(4);
				output.setSbhDefinition(xml.getStringVal());
				output.setLastUpdated(rSet.getDate(5));
				// The text flag becomes a boolean through SBHDTO.setIsDeleted, where "Y" gives
				// true.
				output.setIsDeleted(rSet.getString(6));
				output.setSBHIdentifier(rSet.getString(7));
				retList.add(output);
			}
		}

		finally {
			if(rSet != null)
				WmSqlUtil.close(rSet);

			if(pstmt != null)
				WmSqlUtil.close(pstmt);
		}
		
		//load up each of the SBH's history.
		Iterator it = retList.iterator();
		// History is read only after the result set and statement are closed, with one readHistory
		// call on the same connection per definition found.
		while(it.hasNext()) {			
			SBHDTO info = (SBHDTO)it.next();
			historyDAO.readHistory(info.getSbhName(), info, conn);
		}
		return retList;
	}

	/**
	 * Retrieve the existing SBH Definition, if one exists. Note, this will also retrieve
	 * deleted SBH definitions
	 * 
	 * @param sbhName the SBH name to use
	 * @return either the SBH Definition, or <code>null</code> if not found
	 * @throws SQLException 
	 */
	public SBHDTO selectSBHDefinition(String sbhName, Connection conn) 
	throws SQLException {
		SBHHistoryDAO historyDAO = new SBHHistoryDAO(GetStartOfWeekDAO.execute(conn));

		if(logger.isDebugEnabled())
			logger.debug("selectSBHDefinition() Searching SBH definition ["+ sbhName + "]");

		SBHDTO sbhDTO = null;
		PreparedStatement pstmt = null;
		ResultSet rSet = null;
		try {
			String query = "SELECT sbh_name, sbh_id, user_id, definition, last_updated, deleted, sbh_identifier " +
					"FROM sbh_definition " +
					"WHERE UPPER(sbh_name) = UPPER(?)";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, sbhName);
			rSet = pstmt.executeQuery();
			if (rSet.next()) {
				sbhDTO = new SBHDTO();
				sbhDTO.setSbhName(rSet.getString(1));
				sbhDTO.setSbhID(rSet.getLong(2));
				sbhDTO.setUserID(rSet.getInt(3));
				XMLType xml = (XMLType) rSet.getObject(4);
				sbhDTO.setSbhDefinition(xml.getStringVal());
				sbhDTO.setLastUpdated(rSet.getDate(5));
				sbhDTO.setIsDeleted(rSet.getString(6));
				sbhDTO.setSBHIdentifier(rSet.getString(7));
			}
		} finally {
			if (rSet != null) {
				WmSqlUtil.close(rSet);
			}
			if (pstmt != null) {
				WmSqlUtil.close(pstmt);
			}
		}

		//load up the SBH's run history.
		if (sbhDTO != null) {
			historyDAO.readHistory(sbhDTO.getSbhName(), sbhDTO, conn);
		}
		return sbhDTO;
	}
	
	/**
	 * Refreshes a SBH's run statuses.
	 * @param sbhName the sbh name of the SBH to refresh.
	 * @return a SBH definition DTO holding the read history
	 * @throws SQLException if there is a database error.
	 */
	public SBHDTO refreshSBHHistory(String sbhName, Connection conn)
		throws SQLException {
		SBHHistoryDAO historyDAO = new SBHHistoryDAO(GetStartOfWeekDAO.execute(conn));

		// The fresh DTO is never filled from sbh_definition, so its name stays "", its id stays
		// -1, and only the fields that readHistory sets carry data.
		SBHDTO info = new SBHDTO();
		// Read the period-specific run history
		historyDAO.readHistory(sbhName, info, conn);
		return info;
	}

	public String getLastRunDef(String sbhName, Connection conn) 
	throws SQLException {
		String lastRunDef = "";
		if(logger.isDebugEnabled())
		logger.debug("Searching SBH definitions for "+ sbhName);

		PreparedStatement pstmt = null; 
		ResultSet rSet = null;

		try {
			// Unlike selectSBHDefinition, this uses an exact, case-sensitive match. It returns ""
			// when no row matches or when the column is null.
			String query = "select  last_rundef  from sbh_definition where sbh_name = ?";

			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, sbhName);
			rSet = pstmt.executeQuery();
			if (rSet.next()) {
				XMLType xml = (XMLType)rSet.getObject(1);
				if(xml != null) lastRunDef =  xml.getStringVal();
			}

		}

		finally {
			if(rSet != null)
				rSet.close();
			if(pstmt != null)
				pstmt.close();
		}
		return lastRunDef;
	}

	public String updateLastRunDef(String sbhName, String lastRunDef, Connection conn) 
	throws SQLException, IOException {
		if(logger.isDebugEnabled())
		logger.debug("Searching SBH definitions for "+ sbhName);

		PreparedStatement pstmt = null; 
		CLOB clob = null;

		try {

			// The method returns its input unchanged. A name that matches no row updates nothing
			// and raises no error.
			String query = "update sbh_definition set last_rundef = XMLTYPE(?) where sbh_name = ?";

			clob = buildCLOB(lastRunDef, conn);
			pstmt = conn.prepareStatement(query);
			pstmt.setClob(1, clob);
			pstmt.setString(2, sbhName);			
			pstmt.executeUpdate();	

		}

		finally {

			if(pstmt != null)
				pstmt.close();
			if(clob != null)
				clob.free();
		}
		return lastRunDef;
	}

	public void undeleteSBHDefinition(SBHDTO sbhDTO, Connection conn) 
	throws SQLException , IOException {
		if(logger.isDebugEnabled())
		logger.debug("undeleteSBHDefinition() of " + sbhDTO.getSbhName());

		PreparedStatement pstmt = null; 
		CLOB clob = null;

		try {
			// Restores a soft-deleted row and replaces its user, definition and timestamp. The
			// sbh_id and sbh_identifier are left unchanged.
			String query = "update sbh_definition set deleted = 'N', user_id = ?, definition = XMLTYPE(?), last_updated = ? \n" +
					" where sbh_name = ?";
        	clob = buildCLOB(sbhDTO.getSbhDefinition(), conn);
			pstmt = conn.prepareStatement(query);
			pstmt.setInt(1, sbhDTO.getUserID());
			pstmt.setClob(2, clob);
			pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(4, sbhDTO.getSbhName());
			pstmt.executeUpdate();
		}

		finally {

			if(pstmt != null)
				pstmt.close();
			if(clob != null)
				clob.free();
		}
	}


	/* Try to incorporate all these into a common method. */
	private long createUniqueSBHID(Connection conn) 
	throws SQLException  {
		// The sequence query yields one row. The method returns 0 only if no row comes back.
		String query = "select sbh_id_seq.nextval from dual ";
		Statement stmt = null; 
		ResultSet rSet = null;
		long uniqueID =0;
		try {

			stmt = conn.createStatement();
			rSet = stmt.executeQuery(query);

			while (rSet.next()) {
				uniqueID = rSet.getLong(1);
			}
		}
		finally {
			if(rSet != null)
				rSet.close();
			if(stmt != null)
				stmt.close();
		}

		return uniqueID;
	}

	public void createSBHDefinition(SBHDTO sbhDTO, Connection conn) 
	throws SQLException , IOException {

		PreparedStatement pstmt = null; 
		CLOB clob = null;
		if(logger.isDebugEnabled())
		logger.debug("Create a SBH definition name = " + sbhDTO.getSbhName() + " definition = " + sbhDTO.getSbhDefinition());
		try{			
			// The CLOB is built before the id is fetched, and because the finally block frees it,
			// a failure in the sequence call does not leave it allocated.
			clob = buildCLOB(sbhDTO.getSbhDefinition(), conn);
			// The DTO's own sbhID is ignored and never updated, so the new id is neither stored in
			// the DTO nor returned.
			long sbhID = createUniqueSBHID(conn);

			// The deleted and sbh_identifier columns are not listed here, so this insert does not
			// set them.
			String query = "INSERT INTO sbh_definition ( sbh_id, sbh_name, user_id , definition, last_updated) values (?,?,?,XMLTYPE(?), ?) ";
			pstmt = conn.prepareStatement(query);
			pstmt.setLong(1, sbhID);
			pstmt.setString(2, sbhDTO.getSbhName());
			pstmt.setInt(3, sbhDTO.getUserID());
			pstmt.setClob(4, clob);
			pstmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));	
			if(pstmt.executeUpdate() == 1)
			logger.info("Successfully inserted a SBH definition " + sbhDTO.getSbhName());

		}
		finally{

			if(pstmt != null)
				pstmt.close();
			if(clob != null)
				clob.free();
		}

	}

	public int softDeleteSBHDefinition(String sbhName, Connection conn, String sbhIdentifier)
	throws SQLException  {
		int numDeleted = 0;
		PreparedStatement pstmt = null;
		if(logger.isDebugEnabled())
		logger.debug("softDeleteSBHDefinition() SBH definition name " + sbhName + " identifier " + sbhIdentifier);
		try {
			// The name is matched with LIKE, so a name containing % or _ can soft-delete several
			// rows. The return value is the number of rows changed, and the info log fires only
			// when it is exactly 1.
			String query = "UPDATE sbh_definition set deleted = 'Y', sbh_identifier = ?, last_updated = ? WHERE sbh_name like ?"; 
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, sbhIdentifier);
			pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(3, sbhName);
			numDeleted = pstmt.executeUpdate();
			if(numDeleted == 1) logger.info("deleteSBHDefinition() successfully soft deleted a SBH definition " + sbhName);
		}
		finally{

			if(pstmt != null) pstmt.close();
		}
		return numDeleted;
	}

	public int deleteSBHDefinition(String sbhName,  Connection conn) 
	throws SQLException  {
		int numDeleted = 0;
		PreparedStatement pstmt = null;
		if(logger.isDebugEnabled())
		logger.debug("deleteSBHDefinition() hard delete a SBH definition name like " + sbhName);
		try {
			// This matches with LIKE in the same way as soft delete, but removes rows outright
			// instead of flagging them.
			String query = "DELETE from sbh_definition where sbh_name like ?";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, sbhName);
			numDeleted = pstmt.executeUpdate();
			if(numDeleted == 1) logger.info("deleteSBHDefinition() successfully deleted a SBH definition " + sbhName);
		}
		finally{

			if(pstmt != null) pstmt.close();
		}
		return numDeleted;
	}

	public void updateSBHDefinition(SBHDTO sbhDTO, Connection conn) 
	throws SQLException , IOException {

		PreparedStatement pstmt = null; 
		CLOB clob = null;
		try{

			clob = buildCLOB(sbhDTO.getSbhDefinition(), conn);
			// Only the definition and the timestamp change; user_id and the deleted flag stay as
			// they are. Parameters are bound by index, so the order of the set calls below does
			// not matter.
			String query = "UPDATE sbh_definition set definition = XMLTYPE(?), last_updated = ? where sbh_name = ?";
			pstmt = conn.prepareStatement(query);
			pstmt.setString(3, sbhDTO.getSbhName());
			pstmt.setClob(1, clob);
			pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));	
			if(pstmt.executeUpdate() == 1) logger.info("Successfully updated the SBH definition " + sbhDTO.getSbhName());

		}
		finally{

			if(pstmt != null)
				pstmt.close();
			if(clob != null)
				clob.free();
		}
	}
	
	public CLOB buildCLOB(String xmlData, Connection conn) throws SQLException, IOException {
		CLOB tempClob = null; 
		//since JBoss wraps the connection with WrappedConnection
		Connection oraConn = WmJBossConnectionUtil.getNativeConnection(conn);
		try {		
			// The CLOB lasts for the whole session. It is closed, not freed, before it is
			// returned; callers bind it after the close and free it once the statement ran.
			tempClob = CLOB.createTemporary(oraConn, true, CLOB.DURATION_SESSION);
			// The CLOB is opened read-write before the writer uses it. The writer is then flushed
			// and closed so all the text reaches the CLOB before the close in the finally block.
			tempClob.open(CLOB.MODE_READWRITE);
			OracleClobWriter tempClobWriter = new OracleClobWriter(tempClob);
			tempClobWriter.write(xmlData);
			tempClobWriter.flush();
			tempClobWriter.close();
		} finally {
			if(tempClob != null) tempClob.close();
		}
		return tempClob;
	}
	
}
