/*
 * Runs the GetUser call with its configured template and only the base handling.
 */
package com.ralvevio.connect;

public class GetUser extends BasiceBayCall {

	public GetUser() {
		super("GetUser");
		setXmlFileKey("com.ralvevio.connect.GetUser.request");
		
	}
	
	
}
