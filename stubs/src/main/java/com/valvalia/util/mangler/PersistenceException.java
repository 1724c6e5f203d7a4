/*
 * Stand-in for the platform name mangler's persistence failure.
 */
package com.valvalia.util.mangler;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
