package com.ralvevio.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens sessions to the servers the program talks to.
 */
public class SessionFactory {

	private static SessionFactory me = null;

	private SessionFactory() {
	}

	public static synchronized SessionFactory getInstance() {
		if (me == null) {
			me = new SessionFactory();
		}
		return me;
	}

	/**
	 * The connection is returned unconnected, set up to POST a body without caching; server
	 * certificates are checked by the default trust store.
	 */
	public Session openHTTPS_POST_Session(String url) throws MalformedURLException, IOException {
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod("POST");
		}
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		return new Session(connection);
	}
}
