package com.ralvevio.core;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs the XSLT step of the print path: an XML document through a stylesheet into a result,
 * typically FOP's SAX handler.
 */
public class TemplateManager {

	private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

	public static void transform(Source xml, Source xsl, Result result) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.newTransformer(toStylesheet(xsl)).transform(xml, result);
	}

	/**
	 * A stylesheet built in memory is read again from its text, so its prefixes resolve whether
	 * or not its DOM was built namespace aware. A document that is not a stylesheet, such as plain
	 * XSL-FO, is taken as a literal result element stylesheet, whose output is the document itself.
	 */
	private static Source toStylesheet(Source xsl) throws TransformerException {
		if (!(xsl instanceof DOMSource)) {
			return xsl;
		}
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(xsl, new StreamResult(text));
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString())));
			Element root = doc.getDocumentElement();
			if (!XSL_NS.equals(root.getNamespaceURI()) && !root.hasAttributeNS(XSL_NS, "version")) {
				root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsl", XSL_NS);
				root.setAttributeNS(XSL_NS, "xsl:version", "1.0");
			}
			return new DOMSource(doc);
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	}
}
