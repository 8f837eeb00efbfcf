/*
 * Builds a login form with a user name, a password and a remember-password box, shows it in an
 * option dialog, and passes the entries to AccountManager to log in or to verify the account. The
 * constructor lays out the components and then fills them from stored system parameters. Each
 * attempt writes the current entries back before calling the account manager. loginAccount and
 * verifyAccount show the same dialog again until an attempt succeeds or the user cancels, and a
 * failed attempt leaves its error text in the red label for the next showing. resetToken chains
 * verification with registration through eBayAccountManager.
 */
package com.ralvevio.console;

import com.ralvevio.action.AccountManager;
import com.ralvevio.action.eBayAccountManager;
import com.ralvevio.util.CommonUtils;
import com.ralvevio.util.eBayUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MiniResetTokenWiz implements ChangeListener, ActionListener {
	
	private ResourceBundle screenLabels = eBayUtils.getScreenLabels();

	private String title;
	private String createOption;
	private String submitOption;
	private String cancelOption;
	private JTextField  	userNameField;
	private JPasswordField  passwordField;
	private JPanel 	connectionPanel;
	private JLabel	message;
	private JPanel 	dialogPanel;
	private JCheckBox rememberPassCheck;
	
	/**
	 * True only while loadLoginDetails runs, so confirmRemember does not prompt while saved
	 * settings are being applied.
	 */
	private boolean  loadingSavedDetails;
	
    public MiniResetTokenWiz() { this(true); }
    public MiniResetTokenWiz(boolean showRemember) {
        initComponents();
        // Loading must follow initComponents because it writes into the fields created there.
        loadLoginDetails(showRemember);
    }
    
    private void initComponents() {
		message = new JLabel();
		message.setForeground(Color.red);
		JLabel userNameLabel = new JLabel();
		userNameLabel.setText(screenLabels.getString("ResetToken.login.user"));
		userNameLabel.setAlignmentY(JLabel.RIGHT);
		userNameField = new JTextField("");
		JLabel passwordLabel = new JLabel();
		passwordLabel.setText(screenLabels.getString("ResetToken.login.password"));
		passwordLabel.setAlignmentY(JLabel.RIGHT);
		passwordField = new JPasswordField("");
		passwordField.setPreferredSize(new Dimension(180, 24));
		// The empty label keeps the two one-column grids aligned, so the third row of the label
		// column sits beside the checkbox.
		JLabel rememberLabel = new JLabel();
		rememberPassCheck = new JCheckBox();
		rememberPassCheck.setText(screenLabels.getString("ResetToken.login.remember"));
		rememberPassCheck.setActionCommand("remember");
		rememberPassCheck.addActionListener(this);

		connectionPanel = new JPanel(false);
		connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.X_AXIS));
		
		JPanel namePanel = new JPanel(false);
		namePanel.setLayout(new GridLayout(0, 1));
		namePanel.add(userNameLabel);
		namePanel.add(passwordLabel);
		namePanel.add(rememberLabel);
		
		JPanel fieldPanel = new JPanel(false);
		fieldPanel.setLayout(new GridLayout(0, 1));
		fieldPanel.add(userNameField);
		fieldPanel.add(passwordField);
		fieldPanel.add(rememberPassCheck);

		connectionPanel.add(namePanel);
		connectionPanel.add(fieldPanel);
		
		dialogPanel = new JPanel(false);
		dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
		dialogPanel.add(message);
		dialogPanel.add(connectionPanel);
		
		title 			= screenLabels.getString("ResetToken.title.text");
		submitOption 	= screenLabels.getString("ResetToken.submit.text");
		cancelOption 	= screenLabels.getString("ResetToken.cancel.text");  
		createOption 	= screenLabels.getString("ResetToken.register.text");
    }
    
    public JPanel getPanel() { return getPanel(false); }
    public JPanel getPanel(boolean showRemember) { 
    	return dialogPanel;
    }
    public String getSubmitOption() { return submitOption; }
    public String getCreateOption() { return createOption; }
    public String getCancelOption() { return cancelOption; }
    
    /**
     * Option 0 is submit and option 1 is cancel; the retry loops below depend on that order.
     */
    public int showDialog() { String[] options = new String[] {submitOption, cancelOption}; return showDialog(title, options); }
    public int showDialog(String title, String[] options) {
		// With options supplied, the return value is the index of the chosen button, or
		// JOptionPane.CLOSED_OPTION (-1) when the window is closed.
		int selected = JOptionPane.showOptionDialog(
			null,
			dialogPanel,
			title,
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.INFORMATION_MESSAGE,
			null,
			options,
			options[0]);
		return selected;
    }
    
    /**
     * Registration runs only after the account has been verified through the dialog; cancelling
     * returns false without registering.
     */
    public boolean resetToken() {
    	boolean success = false;
    	if (verifyAccount()) {
    		success = startProcess();
    	}
    	return success;
    }
    
	public boolean startProcess() {
		return eBayAccountManager.getInstance().register(AccountManager.getInstance().getValidContext());
	}
	
	private void saveLoginDetails() {
		// When the checkbox is hidden nothing is stored, not even the user name.
		if (!rememberPassCheck.isVisible()) { return; }
			
		// Unticking clears the stored password and sets the flag to false, so the next load leaves
		// the password field empty.
		if (rememberPassCheck.isSelected()) {
			CommonUtils.storeSystemParam("lp", new String(passwordField.getPassword()));
			CommonUtils.storeSystemParam("lc", "true");
		}else {
			CommonUtils.storeSystemParam("lp", "");
			CommonUtils.storeSystemParam("lc", "false");
		}
		CommonUtils.storeSystemParam("lu", userNameField.getText());
	}
	
	private void loadLoginDetails(boolean showRemember) {
		loadingSavedDetails = true;
		// Saved details count as remembered only when the checkbox is shown and the stored flag
		// parses as true; any other text, including a missing value, parses as false.
		boolean remembered = showRemember && Boolean.parseBoolean(CommonUtils.fetchSystemParam("lc"));
		rememberPassCheck.setSelected(remembered);
		userNameField.setText(CommonUtils.fetchSystemParam("lu"));
		if (remembered) {
			passwordField.setText( CommonUtils.fetchSystemParam("lp"));
		}
		rememberPassCheck.setVisible(showRemember);
		loadingSavedDetails = false;
	}


	public boolean loginAccount() {
		boolean success = false;
		boolean cancelled = false;
		
		while (cancelled==false && success==false) {
			int selected = showDialog();
			// The cancel button or closing the window ends the loop with false; submit tries a
			// login and, on failure, shows the dialog again with the error.
			cancelled = (selected == 1 || selected == JOptionPane.CLOSED_OPTION);
			if (!cancelled && selected==0) {
				success = attemptLogin();
			}
		}
		return success;
	}
	
	public boolean attemptLogin() {
		boolean success = false;
		String msg = "";
		saveLoginDetails();
		
		try {
			success = AccountManager.getInstance().login(userNameField.getText().toCharArray(), passwordField.getPassword(), rememberPassCheck.isSelected());
			// The generic error text is set even on success but is shown only when login returned
			// false; an IOException's own message replaces it.
			msg = screenLabels.getString("ResetToken.login.error");
		}catch(IOException ex) {
			msg = ex.getLocalizedMessage();
		}	
		if (!success) {
			message.setText(msg);
		}

		return success;
	}

	public boolean attemptVerify() {
		boolean success = false;
		String msg = "";
		saveLoginDetails();
		
		try {
			success = AccountManager.getInstance().verifyAccount(userNameField.getText().toCharArray(), passwordField.getPassword(), rememberPassCheck.isSelected());
			msg = screenLabels.getString("ResetToken.login.error");
		}catch(IOException ex) {
			msg = ex.getLocalizedMessage();
		}	
		if (!success) {
			message.setText(msg);
		}

		return success;
	}

	private boolean verifyAccount() {
		boolean success = false;
		boolean cancelled = false;
		
		// The same retry loop as loginAccount, except that each submit verifies the account
		// instead of logging in.
		while (cancelled==false && success==false) {
			int selected = showDialog();
			cancelled = (selected == 1 || selected == JOptionPane.CLOSED_OPTION);
			if (!cancelled && selected==0) {
				success = attemptVerify();
			}
		}
		return success;
	}

	
	
	// event methods ============================================================
	
	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource().equals(rememberPassCheck)) {
			confirmRemember();
		}
	}
	
	private void confirmRemember() {
		if (loadingSavedDetails) { return; }
			
		// Only ticking the box asks for confirmation; answering No unticks it again, while closing
		// the prompt leaves it ticked.
		if (rememberPassCheck.isSelected()) {
			int result = JOptionPane.showConfirmDialog(
					dialogPanel,
					screenLabels.getString("ResetToken.login.remember.warning"),
					screenLabels.getString("ResetToken.title.text"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result==JOptionPane.NO_OPTION) {
				rememberPassCheck.setSelected(false);
			}
		}		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Reacts to the checkbox, whose action command is set to remember in initComponents.
		if ("remember".equals(e.getActionCommand())) {
			confirmRemember();
		}
	}

}
