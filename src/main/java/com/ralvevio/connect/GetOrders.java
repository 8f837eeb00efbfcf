/*
 * Fetches orders created in the window from the shared last-read time to the latest-read time.
 * After the base handling, each reply Document is published to the action directory under this
 * class's name. The int constructor chooses between two configured request templates by comparing
 * status with ORDER_STATUS_ACTIVE.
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

public class GetOrders extends BasiceBayCall implements ActionPublisher {

	/**
	 * These status constants are read only by the int constructor.
	 */
	public static final int ORDER_STATUS_COMPLETED = 0;
	public static final int ORDER_STATUS_ACTIVE = 1;

	/**
	 * The fully qualified class name, so subscribers can match it without an instance.
	 */
	public static final String PUBLISHER_ID = GetOrders.class.getName();

	public GetOrders() {
		super("GetOrders");
		setXmlFileKey("com.ralvevio.connect.GetSellerOrders.request");
	}

	public GetOrders(int status) {
		super("GetOrders");

		if (status == ORDER_STATUS_ACTIVE)
			setXmlFileKey("com.ralvevio.connect.GetSellerOrders.request");
		else
			setXmlFileKey("com.ralvevio.connect.GetActiveOrders.request");
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		super.processResponse(xmlDoc);
		// Publishing happens before execute checks for errors, so replies carrying Errors are
		// published too.
		ActionDirectory.getInstance().publish(getPublisherID(), xmlDoc);
	}

	@Override
	public String getPublisherID() {
		return PUBLISHER_ID;
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		String latestRead = eBayUtils.getLatestRead();
		String lastRead = eBayUtils.getLastRead();
		// The window runs from the last read time to the latest read time, both read when the
		// request is built.
		elementsToReplace.setProperty("CreateTimeFrom", lastRead);
		elementsToReplace.setProperty("CreateTimeTo", latestRead);
		
		return elementsToReplace;
	}

}
