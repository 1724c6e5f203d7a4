/*
 * Stand-in for the platform data dictionary's number node: a numeric literal of an expression.
 */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;

public class WmExpNumberNode extends WmExpNode {

	private final String text;

	public WmExpNumberNode(String text) {
		this.text = text;
	}

	public String toSql(String tableAlias, String aggregate) {
		return text;
	}
}
