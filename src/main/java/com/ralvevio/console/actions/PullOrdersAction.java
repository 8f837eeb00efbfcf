/*
 * Swing action that, when fired, runs the application's order manager to pull orders, without
 * examining the event itself.
 */
package com.ralvevio.console.actions;

import com.ralvevio.action.OrderManager;
import com.ralvevio.util.AppUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class PullOrdersAction extends AbstractAction
{
	public PullOrdersAction(String text, ImageIcon icon)
	{
		super(text, icon);
	}

	public void actionPerformed(ActionEvent event)
	{
		// The manager is fetched anew on every firing rather than held by the action.
		OrderManager manager = AppUtils.getOrderManager();
		manager.execute();
	}
}
