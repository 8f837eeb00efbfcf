/*
 * Fetches seller transactions modified between the shared last-read and latest-read times, one
 * page at a time. After the base handling, each reply Document is published to the action
 * directory under this class's name.
 */
package com.ralvevio.connect;

import com.ralvevio.core.ActionDirectory;
import com.ralvevio.core.ActionPublisher;
import com.ralvevio.util.eBayUtils;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class GetSellerTransactions extends BasiceBayCall implements ActionPublisher{

	/**
	 * Starts at 1, and setPageNumber clamps values below 1 to 1.
	 */
	private int pageNumber = 1;
	public static final String PUBLISHER_ID = GetSellerTransactions.class.getName();
	
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = (pageNumber < 1) ? 1 : pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public GetSellerTransactions() {
		super("GetSellerTransactions");
		setXmlFileKey("com.ralvevio.connect.GetSellerTxns.request");
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		super.processResponse(xmlDoc);
		// Publishing precedes the error check in execute, so subscribers also receive replies that
		// carry Errors.
		ActionDirectory.getInstance().publish(getPublisherID(), xmlDoc);
	}


	@Override
	public String getPublisherID() {
		
		return PUBLISHER_ID;
	}
	
	
	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		// Read when the request is built, so changing the page between executes fetches a
		// different page.
		elementsToReplace.setProperty("PageNumber", String.valueOf(getPageNumber()));
		
		String latestRead = eBayUtils.getLatestRead();
		String lastRead = eBayUtils.getLastRead();
		
		// Filters on modification time, whereas GetOrders filters on creation time.
		elementsToReplace.setProperty("ModTimeFrom", lastRead);
		elementsToReplace.setProperty("ModTimeTo", latestRead);
		
		return elementsToReplace;
	}

}
