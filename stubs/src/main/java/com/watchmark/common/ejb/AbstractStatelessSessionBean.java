/*
 * Stand-in for the platform's com.watchmark.common.ejb.AbstractStatelessSessionBean, the base
 * class of its stateless session beans: the EJB life cycle and a logger for the subclass.
 */
package com.watchmark.common.ejb;

import com.watchmark.common.logging.LogHelper;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

public abstract class AbstractStatelessSessionBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/** the logger of the concrete bean class */
	protected transient Logger _logger = LogHelper.getLogger(getClass());

	private transient SessionContext sessionContext = null;

	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}

	public void ejbCreate() {
		_logger.debug("ejbCreate");
	}

	public void ejbRemove() {
		_logger.debug("ejbRemove");
		sessionContext = null;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
