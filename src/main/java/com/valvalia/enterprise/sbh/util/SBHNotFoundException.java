package com.valvalia.enterprise.sbh.util;

/**
 * No stored busy hour definition has the given name.
 */
public class SBHNotFoundException extends SBHModelException {

	private static final long serialVersionUID = 1L;

	public SBHNotFoundException(String name) {
		// The name is the only message parameter, and no cause is kept.
		super("sbh.notfound", new Object[] { name }, null);
	}
}
