/*
 * Stand-in for the platform data dictionary's group field: a named group of calculated fields.
 */
package com.watchmark.common.expressions;

public class WmGroupField extends WmField {

	private final WmCalcField[] fields;

	public WmGroupField(String fieldName, WmCalcField[] fields) {
		super(fieldName);
		this.fields = fields;
	}

	public WmCalcField[] getFields() {
		return fields;
	}
}
