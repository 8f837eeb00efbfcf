package com.ralvevio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads, edits and writes request documents.
 */
public interface RequestHandler {

	DocumentBuilder getDocBuilder();

	Transformer getTransformer();

	/**
	 * Sends the document read from in to out, with the text of the elements named by the keys of
	 * elementsToReplace set to their values.
	 */
	void sendRequest(InputStream in, OutputStream out, Properties elementsToReplace)
			throws SAXException, IOException, TransformerException;

	Document read(InputStream in) throws SAXException, IOException;

	Document read(Reader in) throws SAXException, IOException;

	void write(Node doc, OutputStream out) throws TransformerException;

	void write(Node doc, Writer out) throws TransformerException;
}
