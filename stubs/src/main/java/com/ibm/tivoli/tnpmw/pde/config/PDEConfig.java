/*
 * Stand-in for the configuration of the Performance Data Engine (PDE) of the
 * platform: the engine settings, read from a properties file.
 */
package com.ibm.tivoli.tnpmw.pde.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PDEConfig {

	private Properties properties = new Properties();

	/**
	 * Reads the settings file; an unreadable file fails the engine's setup.
	 */
	public PDEConfig(File file) {
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (Exception e) {
			throw new RuntimeException("unable to read the PDE configuration " + file, e);
		}
	}
}
