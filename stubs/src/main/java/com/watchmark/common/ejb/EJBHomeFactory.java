/*
 * Stand-in for the platform's EJBHomeFactory: finds EJB homes in the naming service. The naming
 * environment is the default one (new InitialContext(), set up by system properties); a home is looked
 * up under the JNDI name it is asked for, so the host binds a local home under that very name.
 */
package com.watchmark.common.ejb;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EJBHomeFactory {

	private static final EJBHomeFactory instance = new EJBHomeFactory();

	public static EJBHomeFactory getInstance() {
		return instance;
	}

	/**
	 * Returns the local home bound under jndiName.
	 *
	 * @throws NamingException when nothing is bound there or the object bound is not a homeClass
	 */
	public Object lookupLocale(String jndiName, Class homeClass) throws NamingException {
		Object home = new InitialContext().lookup(jndiName);
		if (!homeClass.isInstance(home)) {
			throw new NamingException(jndiName + " is bound to " + home + ", not to a " + homeClass.getName());
		}
		return home;
	}
}
