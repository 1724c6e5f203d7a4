/*
 * Stand-in for the platform's LoggingManager: hands out CTLoggers that write through log4j.
 */
package com.comnitel.log.manager;

import com.comnitel.log.spi.CTLogger;

import org.apache.log4j.Logger;

public final class LoggingManager {

	private LoggingManager() {
	}

	public static CTLogger getLogger(Class clazz) {
		final Logger logger = Logger.getLogger(clazz);
		return new CTLogger() {
			public void debug1(String message) {
				logger.debug(message);
			}
		};
	}
}
