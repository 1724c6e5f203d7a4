/*
 * Stand-in for the platform's URLPropertiesConfiguration: a named configuration held in a
 * properties file at a URL.
 */
package com.comnitel.config.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class URLPropertiesConfiguration {

	private final URL url;

	public URLPropertiesConfiguration(URL url) {
		this.url = url;
	}

	/**
	 * @return the properties read from the URL
	 */
	public Properties getProperties() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = url.openStream()) {
			properties.load(in);
		}
		return properties;
	}
}
