/*
 * Stand-in for the data dictionary's exception: a localized exception with a message key.
 */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;

public class WmDictionaryException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public WmDictionaryException(String key, Object... params) {
		super(key, params);
	}
}
