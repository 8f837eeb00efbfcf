/*
 * Requests one item by ID: the value from setItemID fills the ItemID element of the GetItem
 * template. The reply gets only the base handling.
 */
package com.ralvevio.connect;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Fetches one item. The call is ready only while setItemID has last received a non-null value.
 */
public class GetItem extends BasiceBayCall {

	private String itemID;

	public GetItem() {
		super("GetItem");
		setXmlFileKey("com.ralvevio.connect.GetItem.request");
		// Not ready until an ID is supplied, so execute throws IllegalStateException before then.
		setReady(false);
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;

		setReady(this.itemID != null);
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		elementsToReplace.setProperty("ItemID", getItemID());
		return elementsToReplace;
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		// Adds nothing to the base handling; callers read the reply through getResponse.
		super.processResponse(xmlDoc);
	}

}
