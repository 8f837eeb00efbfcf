/*
 * Plug-in that supplies an orders panel and the actions that open and print it; the settings
 * action, settings panel and user lookup all return null.
 */
package com.ralvevio.console;

import com.ralvevio.action.User;
import com.ralvevio.console.actions.PlugIn;
import com.ralvevio.util.AppUtils;

import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPanel;

public class OrderProcessor implements PlugIn {
	
	private ResourceBundle screenLabels = AppUtils.getScreenLabels();	
	private OrdersPanel ordersPanel = null;
	
	public OrderProcessor() {
		super();
	}
	
	/**
	 * Creates the panel once and returns the same instance on later calls.
	 */
	public JPanel getPanel() {
		if (ordersPanel==null) {
			ordersPanel = new OrdersPanel();
		}
		return ordersPanel;
	}
	
	public Action getPanelAction() {
		String text = screenLabels.getString("OrderProcessor.Panel.text");
		String icon = screenLabels.getString("OrderProcessor.Panel.icon");
		String tooltip = screenLabels.getString("OrderProcessor.Panel.tooltip");
		return ConsoleUtils.buildAction(text, this.getClass().getResource(icon), tooltip, null, null);	
	}

	public Action getPrintAction() {
		String tooltip = screenLabels.getString("print.order.tooltip");
		String command = "printPopup";
		// The cast requires the orders panel to implement ActionListener; the action sends the
		// command printPopup to it.
		return ConsoleUtils.buildAction(null, null, tooltip, command, (ActionListener)getPanel());
	}
	
	public Action getSettingsAction() {
		return null;
	}

	public JPanel getSettingsPanel() {
		return null;
	}

	public User getUser(String platform) {
		return null;
	}

	/**
	 * Calls into the panel that getPanel creates, so getPanel must have run first.
	 */
	public void init() {
		ordersPanel.init();
	}
}
