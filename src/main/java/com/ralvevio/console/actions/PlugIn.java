/*
 * Contract each plug-in fulfils: main and settings panels, print, panel and settings actions, a
 * user lookup by platform, and an init hook.
 */
package com.ralvevio.console.actions;

import com.ralvevio.action.User;

import javax.swing.Action;
import javax.swing.JPanel;

public interface PlugIn
{
	public JPanel getPanel();
	public JPanel getSettingsPanel();
	public Action getPrintAction();
	public Action getPanelAction();
	public Action getSettingsAction();		
	public User getUser(String platform);
	public void init();
}
