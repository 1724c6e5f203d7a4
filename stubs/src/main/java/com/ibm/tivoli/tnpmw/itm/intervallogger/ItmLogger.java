/*
 * Stand-in for the platform's ITM interval logger: run on its own thread, it appends the provider's
 * statistic to a log file once per interval until the provider is complete.
 */
package com.ibm.tivoli.tnpmw.itm.intervallogger;

import com.ibm.tivoli.tnpmw.itm.util.ItmHelper;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ItmLogger implements Runnable {

	private static final Logger logger = Logger.getLogger(ItmLogger.class);

	private final File logFile;
	private final long interval;
	private ItmStatisticProvider provider;

	public ItmLogger(File logFile, long interval) {
		this.logFile = logFile;
		this.interval = interval;
	}

	public void setStatProvider(ItmStatisticProvider provider) {
		this.provider = provider;
	}

	public void run() {
		long start = System.currentTimeMillis();
		ItmHelper helper = new ItmHelper();
		do {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			try {
				helper.appendLogFile(logFile, provider.getStatistic(start, interval));
			} catch (IOException e) {
				logger.error("Cannot write the ITM log " + logFile, e);
			}
		} while (!provider.complete());
	}
}
