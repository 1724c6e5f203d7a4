/*
 * Stand-in for the platform's ITM helper: says whether ITM logging is on and
 * where its log files are, and appends lines to them. The settings come from the stored busy hour
 * settings file (${virtuo.home}/conf/storedbusyhour/default.properties) when it holds them, else from
 * system properties of the same names:
 *   com.ibm.tivoli.tnpmw.itm.enabled  "true" turns ITM logging on (default off)
 *   com.ibm.tivoli.tnpmw.itm.logdir   the folder of the log files (default ${virtuo.home}/log/itm)
 */
package com.ibm.tivoli.tnpmw.itm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ItmHelper {

	public static final String ENABLED_KEY = "com.ibm.tivoli.tnpmw.itm.enabled";
	public static final String LOG_DIR_KEY = "com.ibm.tivoli.tnpmw.itm.logdir";

	/** How often, in milliseconds, the completion log gets a line. */
	private static final long COMPLETION_INTERVAL = 60000L;

	private final Properties settings = new Properties();

	public ItmHelper() {
		File file = new File(System.getProperty("virtuo.home") + "/conf/storedbusyhour/default.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				// unreadable settings: fall back to the system properties
			}
		}
	}

	private String getSetting(String key, String defaultValue) {
		String value = settings.getProperty(key);
		if (value == null) {
			value = System.getProperty(key, defaultValue);
		}
		return value.trim();
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(getSetting(ENABLED_KEY, "false"));
	}

	private File getLogDir() {
		return new File(getSetting(LOG_DIR_KEY, System.getProperty("virtuo.home") + "/log/itm"));
	}

	/** The log of each busy hour calculation. */
	public File getSBHExecLogFile() {
		return new File(getLogDir(), "sbh_execution.log");
	}

	/** The log of the progress of a whole execution. */
	public File getSBHCompletionLogFile() {
		return new File(getLogDir(), "sbh_completion.log");
	}

	public long getSBHCompletionInterval() {
		return COMPLETION_INTERVAL;
	}

	public String getITMDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** Appends text to the file, creating the file and its folder when missing. */
	public void appendLogFile(File file, String text) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}
		synchronized (ItmHelper.class) {
			try (FileWriter writer = new FileWriter(file, true)) {
				writer.write(text);
			}
		}
	}
}
