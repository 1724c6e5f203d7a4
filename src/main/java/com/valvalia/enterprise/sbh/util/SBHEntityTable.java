package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.SBHConstants;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The daily, weekly and monthly busy hour tables of one variant of an entity:
 * &lt;base&gt;_DBH&lt;variant&gt;, _WBH&lt;variant&gt; and _MBH&lt;variant&gt;. Each is keyed by
 * instance_id, the entity's FDN attribute and tstamp, as the busy hour MERGE statements use them;
 * KPI columns are added later.
 */
public class SBHEntityTable {

	private static final Logger logger = LogHelper.getLogger(SBHEntityTable.class);

	private String baseName = null;
	private String fdnAttr = null;
	private String variant = null;
	private String[] tablespaces = new String[3];

	public SBHEntityTable(String baseName, String fdnAttr, String variant) {
		this.baseName = baseName;
		this.fdnAttr = fdnAttr;
		// A null variant becomes empty, so the first set of tables carries no number, e.g.
		// CELL_DBH.
		this.variant = variant == null ? "" : variant;
	}

	public void setTablespaces(String daily, String weekly, String monthly) {
		tablespaces[0] = daily;
		tablespaces[1] = weekly;
		tablespaces[2] = monthly;
	}

	/**
	 * Creates the three tables on the given connection.
	 * 
	 * @throws IllegalStateException when a table cannot be created
	 */
	public void create(Connection ddl) {
		Statement stmt = null;
		String sql = null;
		try {
			stmt = ddl.createStatement();
			// One table per tablespace slot: index 0 daily, 1 weekly and 2 monthly, matching
			// getTableSuffix(i).
			for (int i = 0; i < tablespaces.length; i++) {
				String table = baseName + SBHConstants.getTableSuffix(i) + variant;
				sql = "CREATE TABLE " + table + " (instance_id NUMBER NOT NULL, " + fdnAttr + " VARCHAR2(255) NOT NULL,"
						+ " tstamp DATE NOT NULL, measurement_seconds NUMBER,"
						+ " PRIMARY KEY (instance_id, " + fdnAttr + ", tstamp))";
				// A null or empty tablespace leaves out the clause, so Oracle uses the user's
				// default tablespace.
				if (tablespaces[i] != null && tablespaces[i].length() > 0) {
					sql += " TABLESPACE " + tablespaces[i];
				}
				logger.info("Creating busy hour table " + table);
				stmt.execute(sql);
			}
		} catch (SQLException sqle) {
			// sql holds the statement that failed. Tables created earlier in the loop remain,
			// because Oracle DDL commits itself.
			throw new IllegalStateException("Failed to create busy hour table: " + sql + ". Reason: " + sqle.getMessage(), sqle);
		} finally {
			WmSqlUtil.closeStatement(stmt);
		}
	}
}
