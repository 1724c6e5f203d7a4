/*
 * Stand-in for the platform data dictionary's named attribute node: a leaf naming a field, written {&name}
 * for a stored field.
 */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmStoredField;

public class WmExpNamedAttributeNode extends WmExpNode {

	private final WmField attribute;

	public WmExpNamedAttributeNode(WmField attribute) {
		this.attribute = attribute;
	}

	public WmField getAttribute() {
		return attribute;
	}

	public String toSql(String tableAlias, String aggregate) {
		if (!(attribute instanceof WmStoredField)) {
			throw new IllegalStateException("Only stored fields can be written as SQL: " + attribute.fieldName());
		}
		String column = ((WmStoredField) attribute).tableColumn();
		if (tableAlias != null) {
			column = tableAlias + "." + column;
		}
		return aggregate == null ? column : aggregate + "(" + column + ")";
	}
}
