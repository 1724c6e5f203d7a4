/*
 * Creates one shared DataAvailabilityAccess by reflection on first call, using the class name from
 * SBHConfig; any failure becomes IllegalStateException, and later calls return the cached object.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;

public class DataAvailabilityAccessFactory {

	private static DataAvailabilityAccess instance = null;
	
	public static DataAvailabilityAccess getInstance() {
		if ( instance == null ) {
			
			String clName = SBHConfig.getInstance().getDAAccessClass();
			try {
				instance = (DataAvailabilityAccess)Class.forName( clName ).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Failed to instatiate " + clName);
			}
		}
		
		return instance;
	}	
}
