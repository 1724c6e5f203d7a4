/*
 * Stand-in for the platform's LocalizedException: a checked exception carrying a message key and its
 * parameters; the message is the key's text from the message bundle.
 */
package com.watchmark.common.exception;

import com.watchmark.common.util.LocalizedMessage;

public class LocalizedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] params;

	public LocalizedException(String key, Object[] params, Throwable cause) {
		super(new LocalizedMessage(key, params).getMessage(), cause);
		this.key = key;
		this.params = params;
	}

	public LocalizedException(String key, Object... params) {
		this(key, params, null);
	}

	public String getKey() {
		return key;
	}

	public Object[] getParams() {
		return params;
	}
}
