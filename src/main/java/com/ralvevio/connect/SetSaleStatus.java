/*
 * Sends a CompleteSale call that sets a sale's shipped status. The sale is identified either by
 * item ID plus transaction ID, or by order ID alone. Each identifier setter rechecks readiness,
 * and a non-null order ID switches to the order-specific template just before sending. All three
 * IDs and the shipped flag go into the replacement set, and the reply's Ack decides success.
 */
package com.ralvevio.connect;

import com.ralvevio.core.Session;
import com.ralvevio.util.CommonUtils;

import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SetSaleStatus extends BasiceBayCall {

	private String itemID;
	private String txnID;
	private String orderID;
	/**
	 * Defaults to true, so a call that never uses setShipped sends Shipped as true.
	 */
	private boolean shipped = true;

	private String result;
	private boolean success = false;

	private void updateReadyState() {
		// the itemID plus the txnID, or the orderID alone, identify the sale
		if (((this.itemID != null) && (this.txnID != null)) || (this.orderID != null))
			setReady(true);
		else
			setReady(false);
	}

	public SetSaleStatus() {
		super("CompleteSale");
		setXmlFileKey("com.ralvevio.connect.CompleteSale.request");
		// Not ready until one of the identifying combinations is set.
		setReady(false);
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
		updateReadyState();
	}

	public String getTxnID() {
		return txnID;
	}

	public void setTxnID(String txnID) {
		this.txnID = txnID;
		updateReadyState();
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
		updateReadyState();
	}

	public boolean isShipped() {
		return shipped;
	}

	public void setShipped(boolean shipped) {
		this.shipped = shipped;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public Document processRequest(Session session) throws ParserConfigurationException, SAXException, IOException,
			TransformerException {

		// The key change stays on this instance, so later executes of the same object also use the
		// order template.
		if (getOrderID() != null)
			setXmlFileKey("com.ralvevio.connect.CompleteSaleOrder.request");

		// continue and process the order
		return super.processRequest(session);
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		// String.valueOf turns an unset ID into the text "null" rather than passing null, which
		// Properties.setProperty would reject.
		elementsToReplace.setProperty("ItemID", new StringBuilder(String.valueOf(getItemID())).toString());
		elementsToReplace.setProperty("OrderID", new StringBuilder(String.valueOf(getOrderID())).toString());
		elementsToReplace.setProperty("TransactionID", new StringBuilder(String.valueOf(getTxnID())).toString());
		// Sent as "true" or "false".
		elementsToReplace.setProperty("Shipped", String.valueOf(isShipped()));

		return elementsToReplace;
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		super.processResponse(xmlDoc);
		setResult(CommonUtils.getXmlNodeText("/CompleteSaleResponse/Ack", xmlDoc));
		// Any Ack other than "Success", compared ignoring case, leaves success false.
		setSuccess("Success".equalsIgnoreCase(getResult()));
	}

}
