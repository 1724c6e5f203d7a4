/*
 * Stand-in for the platform's FastTokenizer: splits a string at any of the given delimiter
 * characters.
 */
package com.comnitel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FastTokenizer {

	private final String delimiters;

	public FastTokenizer(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * @return the non-empty tokens (Strings), trimmed, in order
	 */
	public List parse(String text) {
		List tokens = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens;
	}
}
