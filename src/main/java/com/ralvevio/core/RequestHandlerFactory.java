package com.ralvevio.core;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Hands out request handlers ready to read and write.
 */
public class RequestHandlerFactory {

	private static RequestHandlerFactory me = null;

	private RequestHandlerFactory() {
	}

	public static synchronized RequestHandlerFactory getInstance() {
		if (me == null) {
			me = new RequestHandlerFactory();
		}
		return me;
	}

	/**
	 * The document builder is not namespace aware, so responses and templates are read with
	 * unprefixed XPath expressions, and prefixed names such as fo:table are plain tag names.
	 */
	public RequestHandler newXMLRequestHandler() throws ParserConfigurationException,
			TransformerConfigurationException {
		XMLRequestHandler handler = new XMLRequestHandler();
		handler.setDocBuilder(DocumentBuilderFactory.newInstance().newDocumentBuilder());
		handler.setTransformer(TransformerFactory.newInstance().newTransformer());
		return handler;
	}
}
