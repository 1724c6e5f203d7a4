/*
 * Stand-in for the platform data dictionary's operator node: operands of the same precedence joined left to
 * right, e.g. a / b * c is one node with the operands a, b, c and the operators / and *.
 */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;

import java.util.List;

public class WmExpOperatorNode extends WmExpNode {

	private final List<WmExpNode> operands;
	private final String operators;

	/**
	 * @param operands at least two nodes
	 * @param operators one of + - * / between each two operands
	 */
	public WmExpOperatorNode(List<WmExpNode> operands, String operators) {
		this.operands = operands;
		this.operators = operators;
	}

	public List getChildren() {
		return operands;
	}

	/** A divisor of zero gives NULL rather than an error. */
	public String toSql(String tableAlias, String aggregate) {
		StringBuffer sql = new StringBuffer("(").append(operands.get(0).toSql(tableAlias, aggregate));
		for (int i = 0; i < operators.length(); i++) {
			char op = operators.charAt(i);
			String operand = operands.get(i + 1).toSql(tableAlias, aggregate);
			sql.append(' ').append(op).append(' ');
			sql.append(op == '/' ? "NULLIF(" + operand + ", 0)" : operand);
		}
		return sql.append(')').toString();
	}
}
