/*
 * Checks how SBHConfig loads its settings: the shipped defaults that initializeForTest reads,
 * range checking of the minimum data availability when properties are passed in directly, and
 * tablespace names taken from a separate settings file under the home directory named by the
 * virtuo.home system property. SBHConfig is reached as a process-wide instance, so each test
 * reinitialises it, and the tablespace test restores the property and reloads the shipped settings
 * in its finally block so later tests see the defaults.
 */
package com.valvalia.enterprise.sbh.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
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
		// 0 lies below the accepted range of 1 to 3600 seconds, so initialisation must throw with
		// exactly that message.
		properties.setProperty("valvalia.sbh.minimum.data.availability", "0");
		try {
			SBHConfig.initializeForTest(properties, new Properties());
			fail("a minimum data availability of 0 was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("The minimum data availability must be between 1 and 3600 seconds, not 0", e.getMessage());
		}
		// a missing key is no value out of range
		properties.remove("valvalia.sbh.minimum.data.availability");
		// With the key removed, initialisation succeeds and the value reads as 0, although an
		// explicit 0 is refused.
		SBHConfig.initializeForTest(properties, new Properties());
		assertEquals(0, SBHConfig.getInstance().getMinimumDataAvailability());
	}

	@Test
	public void tablespacesComeFromTheVmmSettings() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		String shipped = System.getProperty("virtuo.home");
		try {
			new File(home, "conf/storedbusyhour").mkdirs();
			new File(home, "conf/vmm").mkdirs();
			// Copying the shipped file keeps every other setting valid under the temporary home;
			// only the daily tablespace is set in the vmm file, so the weekly one keeps
			// "TRAFFIC_SMALL".
			Files.copy(new File(SBHConfig.getSBHConfigFileName()).toPath(), new File(home, "conf/storedbusyhour/default.properties").toPath());
			Files.write(new File(home, "conf/vmm/default.properties").toPath(), "valvalia.vmm.tablespace.dbhdata=BH_DAILY\n".getBytes());
			System.setProperty("virtuo.home", home.getPath());
			SBHConfig.initializeForTest();
			assertEquals("BH_DAILY", SBHConfig.getInstance().getDailyTableSpace());
			assertEquals("TRAFFIC_SMALL", SBHConfig.getInstance().getWeeklyTableSpace());
		} finally {
			// System.setProperty rejects a null value, so this restore expects virtuo.home to have
			// been set before the test began.
			System.setProperty("virtuo.home", shipped);
			SBHConfig.initializeForTest();
		}
	}
}
