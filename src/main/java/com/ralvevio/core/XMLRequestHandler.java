/*
 * Parses XML into a DOM with the stored DocumentBuilder and serializes DOM nodes through the
 * stored Transformer. Both are null until setDocBuilder and setTransformer are called, and read,
 * write and sendRequest use them directly, so both must be set first. sendRequest chains the two:
 * it parses the input, rewrites text in named elements, then writes the result.
 */
package com.ralvevio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * XMLRequestHandler is a RequestHandler implementation that
 * parses xml data into a DOM with a DocumentBuilder and writes
 * it out through an XSLT Transformer.
 * 
 *
 */
public class XMLRequestHandler implements RequestHandler {
	
	private DocumentBuilder docBuilder;
	private Transformer transformer;
	
	
	/**
	 * Protected, so instances are made within this package or by subclasses; XFOBuilder gets one
	 * from RequestHandlerFactory.
	 */
	protected XMLRequestHandler(){}


	@Override
	public DocumentBuilder getDocBuilder() {
		return this.docBuilder;
	}
	protected void setDocBuilder( DocumentBuilder docBuilder ) {
		this.docBuilder = docBuilder;
	}


	@Override
	public Transformer getTransformer() {
		return this.transformer;
	}
	protected void setTransformer( Transformer transformer ) {
		this.transformer = transformer;
	}	
	
	
	
	@Override
	public void sendRequest( InputStream in, OutputStream out, Properties elementsToReplace ) throws SAXException, IOException, TransformerException {		
		Document xmlDoc = docBuilder.parse( in );
		// Each key is a tag name and its value the new text; the casts need String keys and
		// values. Only the first element with that tag changes, and only its first child node's
		// value; later elements with the same tag keep theirs.
		for ( Map.Entry<Object, Object> element : elementsToReplace.entrySet() ){
			NodeList nodes = xmlDoc.getElementsByTagName( (String) element.getKey() );
			if ( nodes != null && nodes.getLength() > 0 ) {
				nodes.item(0).getChildNodes().item(0).setNodeValue( (String) element.getValue() );	
			}
		}
		write( xmlDoc, out );
		// The stream is flushed and closed here, so the caller cannot write to it afterwards.
		out.flush();
		out.close();
	}

	
	@Override
	public Document read( InputStream in ) throws SAXException, IOException{
		return docBuilder.parse( in );
	}

	
	@Override
	public Document read( Reader in ) throws SAXException, IOException {
		return docBuilder.parse( new InputSource( in ) );
	}

	
	@Override
	public void write( Node doc, OutputStream out ) throws TransformerException{
		// The transformer's settings decide how the node is serialized; the Writer overload below
		// works the same way.
		Source input = new DOMSource( doc );
		Result output = new StreamResult( out );
		transformer.transform(input, output);
	}
	
	
	@Override
	public void write( Node doc, Writer out ) throws TransformerException{
		Source input = new DOMSource( doc );
		Result output = new StreamResult( out );
		transformer.transform(input, output);
	}
}
