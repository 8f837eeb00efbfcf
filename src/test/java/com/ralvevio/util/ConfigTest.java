/*
 * Checks that Config saves a changed setting to the file named by the config.file system property
 * along with the settings it already holds, and that a system property overrides a stored setting
 * when read without being stored.
 */
package com.ralvevio.util;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void aChangedSettingIsSavedWithTheOthers() throws Exception {
		Config config = Config.getInstance();
		// Kept so the finally block can put the old value back in the shared Config instance.
		String before = config.getProperty("DisplayFormat.date");
		try {
			config.setProperty("DisplayFormat.date", "yyyy/MM/dd");
			config.saveProperties();

			Properties saved = new Properties();
			// Reads the saved file directly to see what saveProperties wrote.
			try (InputStream in = new FileInputStream(System.getProperty("config.file"))) {
				saved.load(in);
			}
			assertEquals("yyyy/MM/dd", saved.getProperty("DisplayFormat.date"));
			// Another setting must be written too, with the same value Config holds.
			assertEquals(config.getProperty("order.platform.default"), saved.getProperty("order.platform.default"));
		} finally {
			config.setProperty("DisplayFormat.date", before);
		}
	}

	@Test
	public void aSystemPropertyOverridesASettingWithoutBeingSaved() {
		System.setProperty("relay.url", "https://localhost:1/relay");
		try {
			// The system property wins over the default "x".
			assertEquals("https://localhost:1/relay", Config.getInstance().getProperty("relay.url", "x"));
			// get finds nothing, so the override never entered the stored settings.
			assertEquals(null, Config.getInstance().get("relay.url"));
		} finally {
			System.clearProperty("relay.url");
		}
	}
}
