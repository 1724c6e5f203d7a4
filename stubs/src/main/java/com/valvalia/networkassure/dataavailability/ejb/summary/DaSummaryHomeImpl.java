/*
 * Stand-in for the data availability service's summary session bean home, as the platform's container
 * would provide it: creates sessions that read the loaded data table DA_LOADED_TABLES of the database of
 * the given DataSource. The host binds it in the naming service under "DaSummarySession".
 */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import java.io.Serializable;

import javax.sql.DataSource;

public class DaSummaryHomeImpl implements DaSummaryLocalHome, Serializable {

	private static final long serialVersionUID = 1L;

	private final DataSource dataSource;

	public DaSummaryHomeImpl(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DaSummaryLocalSession create() {
		return new DaSummarySessionImpl(dataSource);
	}
}
