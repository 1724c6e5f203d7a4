/*
 * Stand-in for the platform data dictionary's vendor-name field (a field naming the vendor; it has no
 * traffic table).
 */
package com.watchmark.common.expressions;

public class WmVendorNameField extends WmField {

	public WmVendorNameField(String fieldName) {
		super(fieldName);
	}
}
