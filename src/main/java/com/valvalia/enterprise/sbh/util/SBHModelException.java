package com.valvalia.enterprise.sbh.util;

import java.util.ArrayList;
import java.util.List;

import com.watchmark.common.exception.LocalizedException;

/**
 * A failure of the SBH model: a message key with its parameters, or the messages of several failed
 * definitions gathered under one key.
 */
public class SBHModelException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	private final List<String> messages = new ArrayList<String>();

	public SBHModelException(String key, Object[] params, Throwable cause) {
		super(key, params, cause);
	}

	public SBHModelException(List messages, String key, Object[] params) {
		super(key, params, null);
		// Each message is stored as String.valueOf, so a null element becomes "null".
		for (Object message : messages) {
			this.messages.add(String.valueOf(message));
		}
	}

	/**
	 * @return the messages of the failed definitions, empty for a single failure
	 */
	public List<String> getMessages() {
		return messages;
	}

	@Override
	public String getLocalizedMessage() {
		// For several failures, the key's text comes first, then each message on its own line.
		if (messages.isEmpty()) {
			return super.getLocalizedMessage();
		}
		StringBuilder text = new StringBuilder(super.getLocalizedMessage());
		for (String message : messages) {
			text.append(System.lineSeparator()).append(message);
		}
		return text.toString();
	}
}
