package com.valvalia.enterprise.sbh;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the stored busy hour session, bound in JNDI as "SBHSessionHome".
 */
public interface SBHSessionHome extends EJBHome {

	/**
	 * Creates a session whose calls are handed to a new SBHSessionBean.
	 */
	SBHSessionRemote create() throws CreateException, RemoteException;
}
