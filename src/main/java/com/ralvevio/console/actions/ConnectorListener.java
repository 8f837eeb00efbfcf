/*
 * Callback through which a connector reports that its new-record count has changed.
 */
package com.ralvevio.console.actions;

public interface ConnectorListener
{
	public void recordCountChanged(int newCount);
}
