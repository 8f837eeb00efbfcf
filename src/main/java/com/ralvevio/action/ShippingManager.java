package com.ralvevio.action;

import com.ralvevio.console.ConsoleUtils;
import com.ralvevio.console.ShippingSettingsPanel;
import com.ralvevio.console.actions.PlugIn;
import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Plug-in that offers only a settings action and panel. Its view, print and user methods return
 * null.
 */
public class ShippingManager implements PlugIn {

    private ResourceBundle screenLabels = AppUtils.getScreenLabels();
    private ShippingSettingsPanel settingsPanel = null;

    public ShippingManager() {
    }

    /**
     * Returns the View panel
     */
    public JPanel getPanel() {
        return null;
    }

    /**
     * Returns the View action
     */
    public Action getPanelAction() {
        return null;
    }

    /**
     * Returns the Print action
     */
    public Action getPrintAction() {
        return null;
    }

    /**
     * Returns the Settings action
     */
    public Action getSettingsAction() {
        // build action
        String text = screenLabels.getString("ShippingManager.SettingsPanel.text");
        String icon = screenLabels.getString("ShippingManager.SettingsPanel.icon");
        String tooltip = screenLabels.getString("ShippingManager.SettingsPanel.tooltip");
        // The icon path is resolved relative to this class, so a missing resource gives a null
        // URL.
        return ConsoleUtils.buildAction(text, getClass().getResource(icon), tooltip, null, null);
    }

    /**
     * Returns the settings panel
     */
    public JPanel getSettingsPanel() {
        // Created on first request and reused afterwards.
        if ( settingsPanel == null ) {
            settingsPanel = new ShippingSettingsPanel();
        }
        return settingsPanel;
    }

    /**
     * Returns the user for the given platform
     */
    public User getUser(String name) {
        // Returns null for every name.
        return null;
    }

    /**
     * Initializes the settings panel
     */
    public void init() {
        // getSettingsPanel must have been called first, otherwise settingsPanel is null and this
        // throws NullPointerException.
        settingsPanel.init();
    }

}
