/*
 * Stand-in for the platform's ConfigurationManager: the registry of named configurations.
 */
package com.comnitel.config.spi;

public interface ConfigurationManager {

	/**
	 * @return the configuration of the given type and name, or null if there is none
	 */
	Object lookup(String type, String name);
}
