package com.valvalia.enterprise.sbh;

import javax.ejb.EJBObject;

/**
 * Remote interface of the stored busy hour session: the SBHSession operations over RMI.
 */
public interface SBHSessionRemote extends EJBObject, SBHSession {
}
