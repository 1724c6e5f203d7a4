/*
 * Stand-in for the data dictionary's exception for an entity it does not know.
 */
package com.watchmark.common.expressions.exception;

import com.watchmark.common.expressions.WmDictionaryException;

public class WmEntityNotFoundException extends WmDictionaryException {

	private static final long serialVersionUID = 1L;

	public WmEntityNotFoundException(String entityName) {
		super("dictionary.entity.notfound", entityName);
	}
}
