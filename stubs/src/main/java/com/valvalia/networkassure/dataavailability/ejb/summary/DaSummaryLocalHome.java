/*
 * Stand-in for the data availability service's summary session local home (an EJB local home in the
 * platform). The host binds an implementation (DaSummaryHomeImpl) in the naming service.
 */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import javax.ejb.CreateException;

public interface DaSummaryLocalHome {

	DaSummaryLocalSession create() throws CreateException;
}
