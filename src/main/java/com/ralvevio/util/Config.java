package com.ralvevio.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings: one properties file, named by the system property "config.file"
 * (default resources/config.properties), read at first use and written by saveProperties. A
 * system property of the same name overrides a setting without being saved.
 */
public class Config extends Properties {

	private static final long serialVersionUID = 1L;
	private static Config me = null;
	private String fileName;

	private Config(String fileName) {
		this.fileName = fileName;
		try (InputStream in = new FileInputStream(fileName)) {
			load(in);
		} catch (IOException e) {
			// A missing file starts with no settings; the setup wizard writes them.
		}
	}

	public static synchronized Config getInstance() {
		if (me == null) {
			me = new Config(System.getProperty("config.file", "resources/config.properties"));
		}
		return me;
	}

	/**
	 * An empty key, such as a currency code left blank, is no system property: it reads the file's
	 * value, like any missing setting.
	 */
	@Override
	public String getProperty(String key) {
		return key.isEmpty() ? super.getProperty(key) : System.getProperty(key, super.getProperty(key));
	}

	public void saveProperties() throws IOException {
		try (OutputStream out = new FileOutputStream(fileName)) {
			store(out, null);
		}
	}
}
