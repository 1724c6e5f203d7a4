/*
 * Stand-in for the platform's LocalizedMessage: the text of a message key from the resource bundle
 * "messages" with its parameters filled in ({0}, {1}, ...); an unknown key gives the key and parameters.
 */
package com.watchmark.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] params;

	public LocalizedMessage(String key, Object... params) {
		this.key = key;
		this.params = params == null ? new Object[0] : params;
	}

	public String getMessage() {
		try {
			String text = ResourceBundle.getBundle("messages").getString(key);
			return MessageFormat.format(text.replace("'", "''"), params);
		} catch (MissingResourceException e) {
			return params.length == 0 ? key : key + " " + Arrays.toString(params);
		}
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
