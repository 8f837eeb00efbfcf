/*
 * Lists the seller's items started between the shared last-read and latest-read times, one page at
 * a time. The page number and time window are inserted into the configured template each time the
 * request is built.
 */
package com.ralvevio.connect;

import com.ralvevio.util.eBayUtils;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class GetSellerList extends BasiceBayCall {

	/**
	 * Starts at 1, and setPageNumber clamps any value below 1 to 1, so 0 or -5 become 1.
	 */
	private int pageNumber = 1;

	public void setPageNumber(int pageNumber) {
		this.pageNumber = (pageNumber < 1) ? 1 : pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public GetSellerList() {
		super("GetSellerList");
		setXmlFileKey("com.ralvevio.connect.GetSellerList.request");
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		// Read at build time, so setting the next page and calling execute again fetches that page
		// for the current time window.
		elementsToReplace.setProperty("PageNumber", String.valueOf(getPageNumber()));

		String latestRead = eBayUtils.getLatestRead();
		String lastRead = eBayUtils.getLastRead();
		elementsToReplace.setProperty("StartTimeFrom", lastRead);
		elementsToReplace.setProperty("StartTimeTo", latestRead);
		return elementsToReplace;
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		super.processResponse(xmlDoc);
	}

}
