/*
 * Stand-in for the platform KPI (VMM) dictionary service's failure.
 */
package com.valvalia.pm.vmm.exception;

public class VMMException extends Exception {

	private static final long serialVersionUID = 1L;

	public VMMException(String message) {
		super(message);
	}

	public VMMException(String message, Throwable cause) {
		super(message, cause);
	}
}
