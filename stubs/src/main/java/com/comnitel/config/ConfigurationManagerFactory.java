/*
 * Stand-in for the platform's ConfigurationManagerFactory. Configurations are properties files on
 * the class path: the configuration of type T and name N is config/T/N.properties.
 */
package com.comnitel.config;

import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;

import java.net.URL;

public class ConfigurationManagerFactory {

	private static final ConfigurationManager MANAGER = new ConfigurationManager() {
		public Object lookup(String type, String name) {
			URL url = ConfigurationManagerFactory.class.getClassLoader()
					.getResource("config/" + type + "/" + name + ".properties");
			return url == null ? null : new URLPropertiesConfiguration(url);
		}
	};

	public static ConfigurationManager getInstance() {
		return MANAGER;
	}
}
