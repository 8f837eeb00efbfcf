/*
 * Plug-in contract for connectors, adding manual and direct synchronization, a settable new-record
 * count, and registration of count listeners.
 */
package com.ralvevio.console.actions;

import javax.swing.Action;

public interface ConnectorPlugIn extends PlugIn
{
	public Action getManualSynchAction();
	public void synchronize();
	public int getNewRecCount();
	public void setNewRecCount(int count);
	public void addListener(ConnectorListener l);
	public void removeListener(ConnectorListener l);
}
