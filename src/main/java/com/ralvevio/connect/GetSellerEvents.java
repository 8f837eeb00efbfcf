/*
 * Asks for seller events modified between the shared last-read and latest-read times. Those values
 * fill the ModTimeFrom and ModTimeTo elements of the configured template, and the reply gets only
 * the base handling.
 */
package com.ralvevio.connect;

import com.ralvevio.util.eBayUtils;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class GetSellerEvents extends BasiceBayCall {

	public GetSellerEvents() {
		super("GetSellerEvents");
		setXmlFileKey("com.ralvevio.connect.GetSellerEvents.request");
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		
		String latestRead = eBayUtils.getLatestRead();
		// Both times are fetched on each build, so every execute uses the current shared values.
		String lastRead = eBayUtils.getLastRead();
		
		elementsToReplace.setProperty("ModTimeFrom", lastRead);
		elementsToReplace.setProperty("ModTimeTo", latestRead);

		return elementsToReplace;
	}
	
	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		// No extra parsing; the reply is read through getResponse.
		super.processResponse(xmlDoc);
	}


}
