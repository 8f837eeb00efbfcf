/*
 * Builds a login page around the shared MiniResetTokenWiz and adds its own Login button to that
 * helper's panel. Pressing Login calls attemptLogin and, on success, asks the wizard to move to
 * the next page. Clicking the create-account text calls AccountManager.register.
 */
package com.ralvevio.console;

import com.ralvevio.action.AccountManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard page that logs into a Ralvevio account; the login fields come from the shared
 * MiniResetTokenWiz.
 */
public class SetupLoginPanel extends SetupPanel implements MouseListener, ActionListener {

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

    private static String ID = "SETUP_LOGIN";
    private JButton submitBtn;
    private JButton createBtn;

    public static String getID() {
        return ID;
    }

    protected JPanel getContentPanel() {
        JPanel panel = new JPanel();
        JPanel jPanel1 = new JPanel();

        welcomeTitle = new javax.swing.JLabel();
        blankSpace = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();

        panel.setLayout(new BorderLayout());
	    
        String titleHtml = "<html><span style='font-size: 18;'> Login to Ralvevio</span></html>";
        welcomeTitle.setText(titleHtml);
        panel.add(welcomeTitle, BorderLayout.NORTH);
        
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        // Runs during the SetupPanel constructor, before any wizard is attached, so the helper is
        // kept in SetupPanel's own field until setWizardMaster forwards it to the wizard.
        setWizi(new MiniResetTokenWiz(false));

        String bodyHtml = "<html><p>Please login with your Ralvevio account details.<br/></p></html>";
        jLabel1.setText(bodyHtml);
        
        submitBtn = new JButton();
        // Button captions come from the helper, so it must be installed before they are read.
        submitBtn.setText(getWizi().getSubmitOption());
        submitBtn.setActionCommand("login");
        submitBtn.addActionListener(this);
       
        jLabel2.setText("<html><br/><br/></html>");

        String createAccountHtml = "<html><p>If you are not yet registered with Ralvevio, click<br/>here to <a href=''>create an account</a> now.</p></html>";
        jLabel3.setText(createAccountHtml);
        // The hand cursor and mouse listener make the label behave like a link; JLabel does not
        // follow the empty anchor, and the click is handled by mouseClicked.
        jLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jLabel3.addMouseListener(this);
        
        createBtn = new JButton();
        createBtn.setText(getWizi().getCreateOption());
        
        JPanel loginPanel = getWizi().getPanel();
        // The Login button sits inside the helper's panel, next to its login fields.
        loginPanel.add(submitBtn);
        
        jPanel1.add(jLabel1);
        jPanel1.add(loginPanel);
        jPanel1.add(jLabel3);
        
        panel.add(jPanel1, BorderLayout.CENTER);

        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("login"))
            login();
    }

    /**
     * Advances only on a successful login and only once the panel is attached to a wizard; a
     * failed attempt leaves the page as it is.
     */
    private void login() {
        boolean success = getWizi().attemptLogin();
        if (success) {
            if (success && getWizardMaster() != null)
                getWizardMaster().nextButtonPressed();
        }
    }
    
    private void createAccount() {
        AccountManager.getInstance().register();
    }

    /**
     * Any click on the registered label opens account registration; the other mouse events are
     * ignored.
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        createAccount();
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }
}
