/*
 * Stand-in for the platform data dictionary's user defined calculation (group UDC). A UDC that an SBH
 * definition generated names that definition.
 */
package com.watchmark.common.expressions;

public class WmUDCField extends WmCalcField {

	private final String sbhDefinitionName;

	public WmUDCField(int fieldId, String fieldName, WmEntity entity, WmAggregationType aggregationType, String dataType,
			int vendor, String source, WmExpNode expression, String sbhDefinitionName) {
		super(fieldId, fieldName, entity, "UDC", aggregationType, dataType, vendor, source, expression);
		this.sbhDefinitionName = sbhDefinitionName;
	}

	/** The SBH definition that generated this UDC, null for a user's UDC. */
	public String getSbhDefinitionName() {
		return sbhDefinitionName;
	}
}
