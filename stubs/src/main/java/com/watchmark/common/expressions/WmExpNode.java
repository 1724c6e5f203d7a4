/*
 * Stand-in for the platform data dictionary's expression node: a parsed field source. The stand-in's
 * expressions are numbers, stored fields ({&name}), the operators + - * / and parentheses (see
 * WmProspectDictionary).
 */
package com.watchmark.common.expressions;

import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class WmExpNode {

	/** The operand nodes; a leaf has none. */
	public List getChildren() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * The expression as SQL over the columns of the stored fields.
	 *
	 * @param tableAlias prefix of every column, null for none
	 * @param aggregate SQL aggregate applied to every column (e.g. SUM), null for the row value
	 */
	public abstract String toSql(String tableAlias, String aggregate);

	/** The stored fields the expression reads, in order of appearance, each once. */
	public List<WmStoredField> getStoredFields() {
		List<WmStoredField> fields = new ArrayList<WmStoredField>();
		collectStoredFields(this, fields);
		return fields;
	}

	private static void collectStoredFields(WmExpNode node, List<WmStoredField> fields) {
		if (node instanceof WmExpNamedAttributeNode) {
			WmField attribute = ((WmExpNamedAttributeNode) node).getAttribute();
			if (attribute instanceof WmStoredField && !fields.contains(attribute)) {
				fields.add((WmStoredField) attribute);
			}
		}
		for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
			collectStoredFields((WmExpNode) it.next(), fields);
		}
	}
}
