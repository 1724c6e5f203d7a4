package com.valvalia.enterprise.sbh.util;

/**
 * A stored busy hour definition with the given name exists already.
 */
public class SBHAlreadyExistsException extends SBHModelException {

	private static final long serialVersionUID = 1L;

	public SBHAlreadyExistsException(String name) {
		// The name is the only message parameter, and no cause is kept.
		super("sbh.already.exists", new Object[] { name }, null);
	}
}
