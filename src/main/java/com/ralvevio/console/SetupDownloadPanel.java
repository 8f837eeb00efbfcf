/*
 * Asks how many days of eBay order history to fetch on the first download and hands that number to
 * eBayUtils when the user presses Next. The page holds no other state: preNext reads the text
 * field once, normalises it and always lets the wizard advance. The text says at most 29 days, but
 * the code only clamps values below zero.
 */
package com.ralvevio.console;

import com.ralvevio.util.eBayUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class SetupDownloadPanel extends SetupPanel {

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

    private static String ID = "SETUP_DOWNLOAD";
    private JButton submitBtn;
    private JButton createBtn;
    private JTextField userNameField;
    private javax.swing.JTextField daysTxt;
    private javax.swing.JPanel daysPanel;
    private javax.swing.JLabel daysLbl1;
    private javax.swing.JLabel daysLbl2;
    
    public static String getID() {
        return ID;
    }

    /**
     * Builds the title, an explanation, a "Last [n] days" input row and a note that the day count
     * applies only to the first download.
     */
    protected JPanel getContentPanel() {
        JPanel panel = new JPanel();
        JPanel jPanel1 = new JPanel(false);

        welcomeTitle = new javax.swing.JLabel();
        blankSpace = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        
        panel.setLayout(new BorderLayout());
	    
        String titleHtml = "<html><span style='font-size: 18;'> Download eBay Orders</span></html>";
        welcomeTitle.setText(titleHtml); 

        panel.add(welcomeTitle, BorderLayout.NORTH);
                
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        String bodyHtml = "<html><br/><p>Specify number of days for which you want to<br/>download orders from eBay to the local database.</p></html>";
        jLabel1.setText(bodyHtml);
                
        daysLbl1 = new javax.swing.JLabel();
        daysLbl1.setText("Last");
        
        daysTxt = new javax.swing.JTextField();
        daysTxt.setText("");
        daysTxt.setAlignmentY(Component.TOP_ALIGNMENT);

        daysLbl2 = new javax.swing.JLabel();
        daysLbl2.setText("days (not greater than 29 days)");
        
        daysPanel = new javax.swing.JPanel();
        
        // Horizontally the row runs label, then a field fixed at 31 pixels wide, then the trailing
        // label, with container gaps at both ends; vertically the three share a baseline so the
        // text lines up.
        javax.swing.GroupLayout daysPanelLayout = new javax.swing.GroupLayout(daysPanel);
        daysPanel.setLayout(daysPanelLayout);
        daysPanelLayout.setHorizontalGroup(
            daysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(daysPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(daysLbl1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(daysTxt, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(daysLbl2)
                .addContainerGap())
        );
        daysPanelLayout.setVerticalGroup(
            daysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(daysLbl1)
            .addComponent(daysLbl2)
            .addComponent(daysTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        
        jLabel2.setText("<html><br/><br/></html>");
        String bodyHtml2 = "<html><p>Ralvevio downloads orders from eBay for the<br/>specified number of days only the first time. After<br/>the initial download, it regularly downloads orders<br/>in the specified time interval.</p><br/></html>";
        jLabel3.setText(bodyHtml2);
        
        jPanel1.add(jLabel1);
        jPanel1.add(daysPanel);
        jPanel1.add(jLabel3);
        
        panel.add(jPanel1, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Always returns true, so a bad entry never blocks the wizard and becomes zero days instead:
     * "10" gives 10, "-5" gives 0, and "" or "ten" give 0.
     */
    @Override
    public boolean preNext() {
        boolean success = true;
        
        int days = 0;
        try {
            // parseInt does not trim, so " 7" throws and is stored as 0 by the catch below.
            days = Integer.parseInt(daysTxt.getText());
            days = days < 0 ? 0 : days;
        }
        catch(Exception x) {
            days = 0;
        }
        eBayUtils.setDownloadHistoryDays(days);
        
        return success;
    }
}
