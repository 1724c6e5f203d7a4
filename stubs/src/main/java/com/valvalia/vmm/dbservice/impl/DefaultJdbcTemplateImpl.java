/*
 * Stand-in for the platform's JDBC template of the VMM database service: the connection the dictionary
 * service works on.
 */
package com.valvalia.vmm.dbservice.impl;

import java.sql.Connection;

public class DefaultJdbcTemplateImpl {

	private Connection connection;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
