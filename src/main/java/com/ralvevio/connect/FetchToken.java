/*
 * Exchanges a session ID for a user token. buildElementsToReplace inserts the ID into the
 * FetchToken template, and processResponse copies Ack, eBayAuthToken and HardExpirationTime from
 * the reply into fields. success is true only when Ack equals "Success" ignoring case, so a value
 * such as "Warning" leaves it false.
 */
package com.ralvevio.connect;

import com.ralvevio.util.CommonUtils;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Fetches the user token and its expiry for a session ID. The call is ready only while setSessionID
 * has last received a non-null value.
 */
public class FetchToken extends BasiceBayCall {

	private String sessionID;
	private String userToken;
	private String tokenExpiry;
	private String result;
	private boolean success = false;

	public FetchToken() {
		super("FetchToken");
		setXmlFileKey("com.ralvevio.connect.FetchToken.request");
		// Starts not ready, so execute refuses to run until a session ID arrives.
		setReady(false);
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;

		// Ready only while a session id is set.
		setReady(this.sessionID != null);
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getTokenExpiry() {
		return tokenExpiry;
	}

	public void setTokenExpiry(String tokenExpiry) {
		this.tokenExpiry = tokenExpiry;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	protected Properties buildElementsToReplace() {
		Properties elementsToReplace = super.buildElementsToReplace();
		// When reached through execute the ID is non-null, because only a non-null ID sets ready,
		// and Properties rejects null values.
		elementsToReplace.setProperty("SessionID", getSessionID());
		return elementsToReplace;
	}

	@Override
	public void processResponse(Document xmlDoc) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		super.processResponse(xmlDoc);
		// These paths are anchored at the FetchTokenResponse root, unlike the base class's search
		// anywhere in the document.
		setResult(CommonUtils.getXmlNodeText("/FetchTokenResponse/Ack", xmlDoc));
		setUserToken(CommonUtils.getXmlNodeText("/FetchTokenResponse/eBayAuthToken", xmlDoc));
		setTokenExpiry(CommonUtils.getXmlNodeText("/FetchTokenResponse/HardExpirationTime", xmlDoc));
		setSuccess("Success".equalsIgnoreCase(getResult()));
	}

}
