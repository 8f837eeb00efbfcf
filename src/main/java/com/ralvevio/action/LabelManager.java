package com.ralvevio.action;

import com.ralvevio.console.ConsoleUtils;
import com.ralvevio.console.LabelSettingsPanel;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.console.actions.PlugIn;
import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * <p>
 * LabelManager
 * </p>
 * <p>
 * Provides the linkage between the console and shipping labels.  The label settings 
 * panel is provided with all of the necessary components (save, edit, print, etc) 
 * to manage the custom labels used with Ralvevio.
 * </p>
 */
public class LabelManager implements PlugIn {
  private ResourceBundle screenLabels = AppUtils.getScreenLabels();
  private static LabelManager me = null;
  private LabelSettingsPanel settingsPanel = null;
  
  /**
   * Every construction replaces the static instance, so getInstance returns the most recently
   * built manager.
   */
  public LabelManager() {
    me = this;
  }
  
  public static LabelManager getInstance() {
    if (me == null) {
      me = new LabelManager();
    }
    return me;
  }
  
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
    // Text, icon path and tooltip come from the screen labels, and the icon is a resource relative
    // to this class.
    String text = screenLabels.getString("LabelManager.SettingsPanel.text");
    String icon = screenLabels.getString("LabelManager.SettingsPanel.icon");
    String tooltip = screenLabels.getString("LabelManager.SettingsPanel.tooltip");
    return ConsoleUtils.buildAction(text, getClass().getResource(icon), tooltip, null, null);
  }

  @Override
  public JPanel getSettingsPanel() {
    // Created on the first request and reused, so the spex manager below stays the same object.
    if (settingsPanel == null) {
      settingsPanel = new LabelSettingsPanel();
    }
    return settingsPanel;
  }

  /**
   * Works only after getSettingsPanel has created the panel; InvoicePrinter's custom header
   * depends on this.
   */
  public LayoutSpexManager getSpexManager() {
    return settingsPanel.getSpexManager();
  }
  
  @Override
  public User getUser(String platform) {
    return null;
  }

  @Override
  public void init() {
    // Like getSpexManager, this needs getSettingsPanel to have been called first.
    settingsPanel.init();
  }
}
