package com.valvalia.enterprise.sbh.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class SBHConfigTest {

	@Test
	public void theShippedSettingsLoad() {
		SBHConfig.initializeForTest();
		SBHConfig config = SBHConfig.getInstance();
		assertEquals(100, config.getKpisPerReport());
		assertEquals(2700, config.getMinimumDataAvailability());
		assertEquals(SBHConfig.SBHCalculationMode.INDIVIDUAL, config.getCalculationMode());
		assertEquals(SBHConfig.SlidingMode.FIFTEEN_MINUTE, config.getSlidingMode());
		assertEquals(SBHConfig.LATEDATE_INDIVIDUAL, config.getCalculateLateData());
		assertFalse(config.isPDEEnabled());
		assertFalse(config.isRunDailyOnly());
		assertTrue(config.isFailOneFailAll());
		assertEquals("1000", config.getPDEProperties().getProperty("com.ibm.tivoli.tnpmw.sbh.pde.accessor.fetchsize"));
	}

	@Test
	public void aValueOutOfRangeIsRefused() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(SBHConfig.getSBHConfigFileName())) {
			properties.load(in);
		}
		properties.setProperty("valvalia.sbh.minimum.data.availability", "0");
		try {
			SBHConfig.initializeForTest(properties, new Properties());
			fail("a minimum data availability of 0 was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("The minimum data availability must be between 1 and 3600 seconds, not 0", e.getMessage());
		}
	}
}
