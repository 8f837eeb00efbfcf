/*
 * Generates an eBay user token in two steps. The button handler verifies the Ralvevio session
 * through the shared helper, registers with eBayAccountManager using AccountManager's valid
 * context, and records the outcome in the generated flag. preNext then confirms the token with
 * updateToken only when that flag is set, shows a red message on failure, and clears the flag.
 * jLabel2 is the status line that both steps write into.
 */
package com.ralvevio.console;

import com.ralvevio.action.AccountManager;
import com.ralvevio.action.eBayAccountManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wizard page that verifies the Ralvevio login and registers an eBay user token through
 * eBayAccountManager.
 */
public class SetupTokenPanel extends SetupPanel implements ActionListener {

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

    private static String ID = "SETUP_TOKEN";
    private JButton submitBtn;
    private JButton createBtn;
    private JTextField userNameField;
    /**
     * True between a successful registration and the next press of Next; preNext reads it and then
     * resets it.
     */
    private boolean generated = false;
    
    public static String getID() {
        return ID;
    }

    protected JPanel getContentPanel() {
        JPanel panel = new JPanel();
        JPanel jPanel1 = new JPanel();

        welcomeTitle = new JLabel();
        blankSpace = new JLabel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        
        panel.setLayout(new BorderLayout());
	    
        String titleHtml = "<html><span style='font-size: 18;'> eBay User Token Setup</span></html>";
        welcomeTitle.setText(titleHtml);
        panel.add(welcomeTitle, BorderLayout.NORTH);
        
        LayoutManager layout = new GridLayout(0, 1);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        String bodyHtml = "<html><br/>" +
                "<p>Generate a User Token to enable eBay downloads.</p><br/>" +
                "<p>Ralvevio does not require ebay username / password.<br/>It uses UserToken instead to connect and download<br/> data from user's eBay account.</p><br/></html>";
        jLabel1.setText(bodyHtml);
        
        submitBtn = new JButton();
        submitBtn.setActionCommand("token");
        submitBtn.addActionListener(this);
        submitBtn.setText(screenLabels.getString("wizard.token.text"));
       
        jLabel2.setText("");
        String bodyHtml2 = "<html><br/><p>Clicking on \"Generate Token\" button will launch eBay<br/> website over a secure connection.<br/></p></html>";
        jLabel3.setText(bodyHtml2);
        
        JPanel fieldPanel = new JPanel(false);
        // Adding submitBtn to jPanel1 below moves it out of this grid, since a Swing component has
        // only one parent.
        fieldPanel.setLayout(new java.awt.GridLayout(3, 3));

        fieldPanel.add(submitBtn);
        
        jPanel1.add(jLabel1);
        jPanel1.add(submitBtn);
        jPanel1.add(jLabel3);
        jPanel1.add(jLabel2);
        
        panel.add(jPanel1, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Without a pending generation, Next passes with no token check; with one, any failure or
     * exception from updateToken keeps the wizard on this page.
     */
    @Override
    public boolean preNext() {
        boolean success = true;
        
        if (generated) {
            try {
                success = eBayAccountManager.getInstance().updateToken();
            }
            catch(Exception ex) {
                success = false;
            }
            
            if (!success) {
                jLabel2.setText("<html><br/><p style=\"color: red;\">There has been some error during Token generation<br/> or the session was timed out. Please try again.</p></html>");
            }
            // Cleared whether or not the update worked, so after a failure the user must press
            // Generate Token again before Next will check anything.
            generated = false;
        }
        
        return success;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("token"))
            generateToken();
    }

    /**
     * generated changes only when verification succeeds, and the error text appears whenever it
     * ends up false.
     */
    private void generateToken() {
        jLabel2.setText("");
        boolean success = getWizi().attemptVerify();
        if (success)
            generated = eBayAccountManager.getInstance().register(AccountManager.getInstance().getValidContext());

        if (!generated)
            jLabel2.setText("<html><br/><p style=\"color: red;\">There has been some error during Token generation.<br/>Please log on to Ralvevio again and retry.</p></html>");
    }
}
