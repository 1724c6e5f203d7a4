package com.valvalia.enterprise.sbh.util;

/**
 * A failure while executing a stored busy hour definition.
 */
public class SBHExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SBHExecutionException(String message) {
		super(message);
	}

	public SBHExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Takes the cause's toString as its message, as Exception(Throwable) does.
	 */
	public SBHExecutionException(Throwable cause) {
		super(cause);
	}
}
