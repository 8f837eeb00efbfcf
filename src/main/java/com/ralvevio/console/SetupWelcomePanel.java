/*
 * Static first page of the setup wizard, showing a title with the client version from Config and a
 * short introduction; it keeps the inherited preNext, so Next always proceeds.
 */
package com.ralvevio.console;

import com.ralvevio.util.Config;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SetupWelcomePanel extends SetupPanel {

    private JLabel blankSpace;
    private JLabel jLabel1;

    private JLabel welcomeTitle;
    private JPanel contentPanel;
    private JLabel iconLabel;
    private ImageIcon icon;

    private static String ID = "SETUP_WELCOME";

    public static String getID() {
        return ID;
    }

    protected JPanel getContentPanel() {
        JPanel panel = new JPanel();
        JPanel jPanel1 = new JPanel();

        welcomeTitle = new javax.swing.JLabel();
        blankSpace = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
                
        panel.setLayout(new BorderLayout());
	    
        Config config = Config.getInstance();
        // With no client.version set, the empty default leaves the title without a version number.
        String ver = config.getProperty("client.version", "");
        String titleHtml = "<html><span style='font-size: 18;'> Welcome to Ralvevio " + ver + "<br/>Setup Wizard</span></html>";
        welcomeTitle.setText(titleHtml);
        panel.add(welcomeTitle, BorderLayout.NORTH);
        
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        // GridLayout gives every row the same height, so this empty label pushes the text down by
        // one full row.
        jPanel1.add(blankSpace);

        String bodyHtml = "<html><p>This wizard will guide you through the setup of <br/>Ralvevio desktop client.</p><br/><br/><p>Click Next to continue.</p></html>";
        jLabel1.setText(bodyHtml);
        
        jPanel1.add(jLabel1);
        
        panel.add(jPanel1, BorderLayout.CENTER);

        return panel;
    }
}
