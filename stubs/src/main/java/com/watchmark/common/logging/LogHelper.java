/*
 * Stand-in for the platform's LogHelper: hands out log4j loggers.
 */
package com.watchmark.common.logging;

import org.apache.log4j.Logger;

public final class LogHelper {

	private LogHelper() {
	}

	public static Logger getLogger(Class clazz) {
		return Logger.getLogger(clazz);
	}
}
