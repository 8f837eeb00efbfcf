/*
 * Builds the console's Swing action map, holding a "quit" action that logs out and exits and a
 * "pullOrders" action that runs the order manager. Each action's text, tooltip, mnemonic and
 * accelerator come from the screen-labels resource bundle. The map class is picked by the
 * actionMapClass system property, created reflectively and cached in a static field. A plain
 * ConsoleActionMap is used when creating it throws.
 */
package com.ralvevio.console.actions;

import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.KeyStroke;

public class ConsoleActionMap extends javax.swing.ActionMap
{
	private static javax.swing.ActionMap actionMap = null;

	private ConsoleActionMap()
	{
		super();
		put("quit", getExitAppAction());
		put("pullOrders", getPullOrdersAction());
	}

	private Action getPullOrdersAction() {
		ResourceBundle screenLabels = AppUtils.getScreenLabels();
		Action action = new PullOrdersAction(screenLabels.getString("PullOrdersAction.text"), null);
		action.putValue(Action.SHORT_DESCRIPTION, screenLabels.getString("PullOrdersAction.tooltip"));
		// The mnemonic entry must hold a decimal key code, since new Integer parses it and throws
		// NumberFormatException otherwise.
		action.putValue(Action.MNEMONIC_KEY, new Integer(screenLabels.getString("PullOrdersAction.mnemonic")));
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(screenLabels.getString("PullOrdersAction.keystroke")));
		return action;
	}

	private Action getExitAppAction()
	{
		ResourceBundle screenLabels = AppUtils.getScreenLabels();
		Action action = new ExitAppAction(screenLabels.getString("ExitAction.text"), null);
		action.putValue(Action.SHORT_DESCRIPTION, screenLabels.getString("ExitAction.tooltip"));
		action.putValue(Action.MNEMONIC_KEY, new Integer(screenLabels.getString("ExitAction.mnemonic")));
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(screenLabels.getString("ExitAction.keystroke")));
		return action;
	}

	/**
	 * Creates the map on the first call and returns that same instance afterwards.
	 */
	public static ActionMap getActionMap() {
		if (actionMap == null) {
			actionMap = getActionMap(null);
		}
		return actionMap;
	}
	
	/**
	 * Each call replaces the cached map, so later no-argument calls return whatever this call
	 * built.
	 */
	public static ActionMap getActionMap(String actionMapClassName)
	{
		if(actionMapClassName == null)
			actionMapClassName = System.getProperty("actionMapClass", "com.ralvevio.console.actions.ConsoleActionMap");
		try
		{
			actionMap = (ActionMap)Class.forName(actionMapClassName).newInstance();
		}
		catch(Exception e)
		{
			actionMap = new ConsoleActionMap();
		}
		return actionMap;
	}
}
