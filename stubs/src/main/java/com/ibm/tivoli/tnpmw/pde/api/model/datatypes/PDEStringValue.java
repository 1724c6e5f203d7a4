/*
 * Stand-in for the PDE API of the platform: a string value of a
 * result, with the NULL marker the engine puts where a value (for instance a busy hour) is missing.
 */
package com.ibm.tivoli.tnpmw.pde.api.model.datatypes;

import java.io.Serializable;

public class PDEStringValue implements Serializable {

	/**
	 * The missing value; its text can never be a real hour.
	 */
	public static final PDEStringValue NULL = new PDEStringValue("<null>");

	private String value;

	public PDEStringValue(String value) {
		this.value = value;
	}

	public String toStringValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
