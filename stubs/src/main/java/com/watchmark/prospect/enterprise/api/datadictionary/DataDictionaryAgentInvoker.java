/*
 * Stand-in for the platform's dictionary agent invoker. The real one schedules the Dictionary Agent on other
 * servers so that new or removed KPI definitions start or stop being computed; there are no such servers
 * here, so the request is only logged.
 */
package com.watchmark.prospect.enterprise.api.datadictionary;

import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class DataDictionaryAgentInvoker {

	private static final Logger logger = LogHelper.getLogger(DataDictionaryAgentInvoker.class);

	public DataDictionaryAgentInvoker(Connection connection) {
	}

	public void runDictionaryAgent() throws LocalizedException {
		logger.info("Dictionary agent run requested");
	}
}
