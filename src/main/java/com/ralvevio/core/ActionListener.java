/*
 * Callback that receives each message published under a subscribed id.
 */
package com.ralvevio.core;

public interface ActionListener {
	public void newFeed(String publisher, Object feed);
}
