/*
 * Stand-in for the platform's CTLogger: a logger with numbered debug levels.
 */
package com.comnitel.log.spi;

public interface CTLogger {

	/**
	 * Logs at the first (least detailed) debug level.
	 */
	void debug1(String message);
}
