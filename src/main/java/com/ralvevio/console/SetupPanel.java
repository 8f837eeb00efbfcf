/*
 * Abstract base for the setup wizard pages: its constructor asks the subclass for content through
 * getContentPanel, pads it and places it beside an optional image on the left. It also holds the
 * link to the SetupWizard and a MiniResetTokenWiz that pages share. getWizi and setWizi use the
 * wizard's copy once a wizard is attached, and a local field before that. preNext returns true
 * unless a page overrides it.
 */
package com.ralvevio.console;

import com.ralvevio.util.AppUtils;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class SetupPanel extends JPanel {

    private JLabel blankSpace;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;

    private JLabel welcomeTitle;
    private JPanel contentPanel;
    private JLabel iconLabel;
    private ImageIcon icon;
    private SetupWizard wizardMaster = null;
    private static String ID = "SETUP_LOGIN";
    /**
     * Field initializers run before the constructor body, so the labels are ready when
     * getContentPanel, called from the constructor, reads them in a subclass.
     */
    protected ResourceBundle screenLabels = AppUtils.getScreenLabels();
    private MiniResetTokenWiz wizi;
    private JButton submitBtn;
    private JButton createBtn;

    /**
     * Passing a helper stored before attachment through setWizi moves it to the wizard, so a page
     * built before it was attached still shares its helper.
     */
    public void setWizardMaster(SetupWizard value) {
        wizardMaster = value;
        if (wizi != null)
            setWizi(wizi);
    }

    public SetupWizard getWizardMaster() {
        return wizardMaster;
    }
    
    /**
     * Once a wizard is attached, the locally stored helper is no longer returned, even if the
     * wizard holds none.
     */
    public MiniResetTokenWiz getWizi() {
        if (wizardMaster != null)
            return wizardMaster.getWizi();

        return wizi;
    }

    public void setWizi(MiniResetTokenWiz wiz) {
        if (wizardMaster != null)
            wizardMaster.setWizi(wiz);
        else
            wizi = wiz;
    }
    
    public static String getID() {
        return ID;
    }

    public SetupPanel() {
        iconLabel = new JLabel();
        // The subclass method runs before the subclass's own field initializers and constructor
        // body.
        contentPanel = getContentPanel();
        contentPanel.setBorder(new EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
        
        URL img = getClass().getResource(screenLabels.getString("wizard.icon.left"));
        if (img != null)
            icon = new ImageIcon(img);

        setLayout(new BorderLayout());
        if (img != null) {
            try {
                // Draws the image through HTML scaled to 165 by 315; if the URL cannot become a
                // URI the label stays empty.
                iconLabel.setText("<html><img src='" + img.toURI() + "' width='165' height='315' /></html>");
            }
            catch (URISyntaxException x) {
            }
        }
        add(iconLabel, BorderLayout.WEST);
        JPanel secondaryPanel = new JPanel();
        secondaryPanel.add(contentPanel, BorderLayout.NORTH);
        add(secondaryPanel, BorderLayout.CENTER);
    }

    protected abstract JPanel getContentPanel();
    
    /**
     * Returning false keeps the wizard on the current page.
     */
    public boolean preNext() { return true; }
}
