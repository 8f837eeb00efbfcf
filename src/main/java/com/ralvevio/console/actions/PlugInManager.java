/*
 * Holds the console's plug-ins in a lazily created singleton and passes calls on to them. The list
 * is filled in a fixed order on the first getInstance, while each plug-in's own init runs only
 * when initPlugIns is called. Connector-specific operations (the synch menu, record counts,
 * listeners and user lookup) skip any plug-in that is not a ConnectorPlugIn.
 */
package com.ralvevio.console.actions;

import com.ralvevio.action.InvoicePluginManager;
import com.ralvevio.action.LabelManager;
import com.ralvevio.action.ShippingManager;
import com.ralvevio.action.User;
import com.ralvevio.console.ConsoleUtils;
import com.ralvevio.console.OrderProcessor;
import com.ralvevio.console.eBayConnector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class PlugInManager implements ActionListener
{
	private final static String ACTION_SYNCH_ALL = "synchall";

	private static PlugInManager me = null;
	private List<PlugIn> plugins = new ArrayList<PlugIn>();

	private PlugInManager() {}

	public static PlugInManager getInstance() {
		if(me == null) {
			me = new PlugInManager();
			me.init();
		}
		return me;
	}

	/**
	 * Each call appends five new plug-in instances, so calling it again after getInstance
	 * duplicates the list.
	 */
	public void init() {
		plugins.add(new InvoicePluginManager());
		plugins.add(new ShippingManager());
		plugins.add(new OrderProcessor());
		plugins.add(new eBayConnector());
		plugins.add(new LabelManager());
	}

	public List<PlugIn> getPlugIns() {
		return plugins;
	}

	public void initPlugIns() {
		for(PlugIn plugin : plugins)
			plugin.init();
	}
	
	/**
	 * The popup holds each connector's manual synch action plus an all action whose command,
	 * synchall, is routed back to this object's actionPerformed.
	 */
	public JPopupMenu getConnectorSynchMenu()
	{
		List<Action> actions = new ArrayList<Action>();
		for(PlugIn plugin : plugins)
			if(plugin instanceof ConnectorPlugIn)
				actions.add(((ConnectorPlugIn)plugin).getManualSynchAction());
		Action all = ConsoleUtils.buildActionAll(ACTION_SYNCH_ALL, this);
		
		return ConsoleUtils.buildPopup(actions, all);
	}
	
	public void synchronizeAll()
	{
	}

	public void reset()
	{
		for(PlugIn plugin : plugins)
			if(plugin instanceof ConnectorPlugIn)
				((ConnectorPlugIn)plugin).setNewRecCount(0);
	}
	
	/**
	 * Sums the counts of all connectors and returns 0 when there are none.
	 */
	public int getNewRecCount()
	{
		int count = 0;
		for(PlugIn plugin : plugins)
			if(plugin instanceof ConnectorPlugIn)
				count += ((ConnectorPlugIn)plugin).getNewRecCount();
		return count;
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equalsIgnoreCase(ACTION_SYNCH_ALL))
			synchronizeAll();		
	}
	
	public void setConnectorListener(ConnectorListener l)
	{
		for(PlugIn plugin : plugins)
			if(plugin instanceof ConnectorPlugIn)
				((ConnectorPlugIn)plugin).addListener(l);
	}
	
	public void removeListener(ConnectorListener l)
	{
		for(PlugIn plugin : plugins)
			if(plugin instanceof ConnectorPlugIn)
				((ConnectorPlugIn)plugin).removeListener(l);
	}

	/**
	 * Returns the first non-null user in list order, or null when no connector knows the platform.
	 */
	public User getUser(String platform)
	{
		User user = null;
		for(PlugIn plugin : plugins)
		{
			if(!(plugin instanceof ConnectorPlugIn)) continue;
			user = ((ConnectorPlugIn)plugin).getUser(platform);
			if(user != null) break;
		}
		return user;
	}
}
