package com.ralvevio.core;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

/**
 * One request to a server: an unconnected connection that takes a body, and its headers.
 */
public class Session {

	private URLConnection connection;

	public Session(URLConnection connection) {
		this.connection = connection;
	}

	public URLConnection getConnection() {
		return connection;
	}

	/**
	 * Each property becomes a request header; call before the body is written.
	 */
	public void setHeaders(Properties headers) {
		for (Map.Entry<Object, Object> header : headers.entrySet()) {
			connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
		}
	}

	public void close() {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}
}
