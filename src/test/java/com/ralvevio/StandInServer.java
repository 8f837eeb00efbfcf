package com.ralvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts stubs/StandIn.java (account service and eBay relay stand-in, account demo/demo) on a
 * free port, with a fresh market read from stubs/market.xml, and points the program's server
 * settings at it.
 */
public class StandInServer {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo";

	private Process process;

	public StandInServer() throws IOException {
		this(PASSWORD);
	}

	/** The same, with the account's password given. */
	public StandInServer(String password) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/StandIn.java", "--port", "0", "--user", USER, "--password",
				password).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// keytool's report comes first when the keystore is made at the first start
		while ((line = out.readLine()) != null && !line.startsWith("StandIn ready on ")) {
		}
		if (line == null || !line.startsWith("StandIn ready on ")) {
			close();
			throw new IOException("stand-in did not start: " + line);
		}
		String url = line.substring("StandIn ready on ".length()).trim();
		System.setProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("relay.url", url + "/gateway/secure/AcceptRequest.php");
		for (String call : new String[] { "StartSession", "TerminateSession", "ResetToken" }) {
			System.setProperty("account." + call + ".url", url + "/ralvevio/secure/" + call + ".php");
		}
	}

	public void close() {
		process.destroy();
	}
}
