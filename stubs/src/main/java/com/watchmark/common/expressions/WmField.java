/*
 * Stand-in for the platform data dictionary's field: the common base of calculated, group, stored,
 * vendor-name and NC fields.
 */
package com.watchmark.common.expressions;

public abstract class WmField {

	private final String fieldName;

	protected WmField(String fieldName) {
		this.fieldName = fieldName;
	}

	public String fieldName() {
		return fieldName;
	}

	public String toString() {
		return fieldName;
	}
}
