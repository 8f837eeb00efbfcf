/*
 * Base for one XML API call. execute opens an HTTPS POST session through prepareSession, with the
 * call's verb in the headers. processRequest then streams the request template file at
 * xmlFileLocation through sendRequest, using the values from buildElementsToReplace, and stores
 * the parsed reply with setResponse, which also caches its Errors elements. processResponse
 * records the hard expiration warning, and processErrors turns the first returned error into an
 * exception. Subclasses change the template key, add replacement values or extend processResponse,
 * while the ready flag gates execute and the session is closed in a finally block even when a step
 * throws.
 */
package com.ralvevio.connect;

import com.ralvevio.core.RequestHandler;
import com.ralvevio.core.RequestHandlerFactory;
import com.ralvevio.core.Session;
import com.ralvevio.core.SessionFactory;
import com.ralvevio.util.CommonUtils;
import com.ralvevio.util.Config;
import com.ralvevio.util.eBayUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BasiceBayCall {

	private String verb;
	/**
	 * Field default, which the no-arg constructor then replaces with the configured "basicRequest"
	 * value.
	 */
	private String xmlFileLocation = "resources/request.xml";

	private Document response;
	private NodeList errors;

	/**
	 * True only when the last setErrors received a non-empty list, unless setErrorsExist overrides
	 * it.
	 */
	private boolean there_are_errors = false;
	/**
	 * Starts true; subclasses that need an identifier clear it in their constructors and set it
	 * again from their setters.
	 */
	private boolean ready = true;

	protected boolean isReady() {
		return ready;
	}

	protected void setReady(boolean ready) {
		this.ready = ready;
	}

	public BasiceBayCall() {
		there_are_errors = false;
		// The config default matches the field initializer, so the path is the same when the key
		// is absent.
		xmlFileLocation = Config.getInstance().getProperty("basicRequest", "resources/request.xml");
	}

	public BasiceBayCall(String verb) {
		this();
		setVerb(verb);
	}

	public String getXmlFileLocation() {
		return xmlFileLocation;
	}

	public void setXmlFileLocation(String xmlFileLocation) {
		this.xmlFileLocation = xmlFileLocation;
	}

	/**
	 * Replaces the template path with the value Config holds under the given key.
	 */
	public void setXmlFileKey(String key) {
		setXmlFileLocation(Config.getInstance().getProperty(key));
	}

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public void execute() throws TransformerConfigurationException, TransformerException, ParserConfigurationException,
			SAXException, IOException {

		// Checked before any session opens, so an unconfigured subclass fails without contacting
		// the server.
		if (!isReady())
			throw new IllegalStateException("Service not configured properly.");

		Session session = null;

		// processResponse runs before processErrors, so subclass fields such as the Ack result are
		// filled in even when the call then throws for a returned error.
		try {

			// open a session to the server
			session = prepareSession();

			// get the response
			setResponse(processRequest(session));

			// default processing
			processResponse(getResponse());

			// process the errors returned
			processErrors(getErrors());

		} finally {
			// Null when prepareSession threw, so there is no session to close.
			if (session != null)
				session.close();
		}
	}

	public Document processRequest(Session session) throws ParserConfigurationException, SAXException, IOException,
			TransformerException {
		// The stored response makes getErrors reflect this reply before the method returns.
		Document xmlDoc = sendRequest(session.getConnection(), new FileInputStream(xmlFileLocation));
		setResponse(xmlDoc);
		return xmlDoc;
	}

	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		// Passes the text of a HardExpirationWarning found anywhere in the reply to the shared
		// utility.
		eBayUtils.setExpirationWarning(CommonUtils.getXmlNodeText("//HardExpirationWarning", xmlDoc));
	}

	public void processErrors(NodeList errors) {
		// Only the first Errors element is reported, formatted as "[code] message"; for example,
		// code 10 with message Bad gives "[10] Bad".
		if (errors.getLength() > 0) {

			Element errElement = (Element) errors.item(0);

			Node errCodeNode = errElement.getElementsByTagName("ErrorCode").item(0).getChildNodes().item(0);
			Node errLongNode = errElement.getElementsByTagName("LongMessage").item(0).getChildNodes().item(0);

			StringBuilder sb = new StringBuilder();
			sb.append(new StringBuilder("[").append(errCodeNode.getNodeValue()).append("]").toString());
			sb.append(new StringBuilder(" ").append(errLongNode.getNodeValue()).toString());

			throw new RuntimeException(sb.toString());
		}
	}

	public Document getResponse() {
		return response;
	}

	protected void setResponse(Document response) {
		this.response = response;

		// A null reply leaves the previous errors list and flag unchanged.
		if (response == null)
			return;

		// set the errors map
		setErrors(response.getElementsByTagName("Errors"));
	}

	public NodeList getErrors() {
		return errors;
	}

	protected void setErrors(NodeList errors) {
		this.errors = errors;

		if ((errors != null) && (errors.getLength() > 0))
			there_are_errors = true;
		else
			there_are_errors = false;
	}

	public boolean containsErrors() {
		return there_are_errors;
	}

	/**
	 * A later setErrors recomputes the flag and overwrites this value.
	 */
	public void setErrorsExist(boolean there_are_errors) {
		this.there_are_errors = there_are_errors;
	}

	/**
	 * Opens an HTTPS POST session to the request server and adds the eBay
	 * HTTP headers for this call's verb.
	 */
	public Session prepareSession() throws MalformedURLException, IOException {
		// The relay URL comes from config, with a built-in gateway address as the fallback.
		String serverUrl = Config.getInstance().getProperty("relay.url",
				"https://www.relay-host.example/gateway/secure/AcceptRequest.php");
		Session session = SessionFactory.getInstance().openHTTPS_POST_Session(serverUrl);
		// The headers depend on verb, which the no-arg constructor leaves null, so it must be set
		// before execute.
		addeBayHTTPHeaders(session, verb);
		return session;
	}

	/**
	 * Writes the request read from the given stream, with the replacement
	 * elements applied, to the connection and reads the XML response.
	 *
	 * @return the response document
	 */
	protected Document sendRequest(URLConnection connection, InputStream requestStream)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		Properties elementsToReplace = buildElementsToReplace();
		RequestHandler handler = RequestHandlerFactory.getInstance().newXMLRequestHandler();
		try {
			// Any failure while writing is replaced by a generic IOException, and the original
			// exception is not attached.
			handler.sendRequest(requestStream, connection.getOutputStream(), elementsToReplace);
		} catch (Exception ex) {
			throw new IOException("Unable to connect to the server.");
		}
		// The response is read only after the whole request is written; the stream is closed in
		// finally even if parsing fails.
		InputStream in = connection.getInputStream();
		Document response = null;
		try {
			// Decodes with the platform default charset.
			InputStreamReader reader = new InputStreamReader(in);
			response = handler.read(reader);
		} finally {
			in.close();
		}
		return response;
	}

	/**
	 * Subclasses add their own keys to the object returned here.
	 */
	protected Properties buildElementsToReplace() {
		return eBayUtils.getCommonElements();
	}

	/**
	 * Adds eBay's HTTP headers, including the call name, to the session.
	 */
	protected void addeBayHTTPHeaders(Session session, String verb) {
		Properties p = eBayUtils.getHttpHeaderProperties();
		// Set last, so the call name overrides any same-named header in the loaded properties.
		p.setProperty("X-EBAY-API-CALL-NAME", verb);
		session.setHeaders(p);
	}

}
