/*
 * Plug-in that gives the console an action and a lazily built panel for invoice header settings;
 * its main panel, panel action, print action and user lookup all return null. init() forwards to
 * the panel, so getSettingsPanel must run first, or settingsPanel is still null.
 */
package com.ralvevio.action;

import com.ralvevio.console.ConsoleUtils;
import com.ralvevio.console.InvoiceSettingsPanel;
import com.ralvevio.console.actions.PlugIn;
import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * <p>
 * InvoicePluginManager
 * </p>
 * <p>
 * The invoice settings plugin implements PlugIn and provides a settings panel to 
 * manage the invoice header layout and logo.
 * </p>
 */
public class InvoicePluginManager implements PlugIn {
  private ResourceBundle screenLabels = AppUtils.getScreenLabels();
  private InvoiceSettingsPanel settingsPanel = null;
    
  @Override
  public JPanel getPanel() {
    return null;
  }

  @Override
  public Action getPanelAction() {
    return null;
  }

  @Override
  public Action getPrintAction() {
    return null;
  }

  @Override
  public Action getSettingsAction() {
    // Text, icon path and tooltip come from the screen-label bundle; the icon path is resolved as
    // a resource relative to this class.
    String text = screenLabels.getString("InvoicePlugin.SettingsPanel.text");
    String icon = screenLabels.getString("InvoicePlugin.SettingsPanel.icon");
    String tooltip = screenLabels.getString("InvoicePlugin.SettingsPanel.tooltip");
    return ConsoleUtils.buildAction(text, getClass().getResource(icon), tooltip, null, null);
  }

  @Override
  public JPanel getSettingsPanel() {
    if (settingsPanel == null) {
      settingsPanel = new InvoiceSettingsPanel();
    }
    return settingsPanel;
  }

  @Override
  public User getUser(String platform) {
    return null;
  }

  @Override
  public void init() {
    settingsPanel.init();
  }
}
