/*
 * Collects where local data files live, the eBay site and two date formats, then applies them when
 * the user presses Next. getContentPanel builds the widgets and runs from the SetupPanel
 * constructor, so every field it sets is filled before this class's own initializers would run.
 * preNext calls setSystemData, which writes everything to the shared Config, saves it, creates the
 * data subdirectories and switches on auto-run downloads. It then skips to the last wizard panel
 * when a user token already exists. The browse button opens a directory chooser that rewrites the
 * path field.
 */
package com.ralvevio.console;

import com.ralvevio.action.AccountManager;
import com.ralvevio.action.eBaySettings;
import com.ralvevio.action.eBayUserManager;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class SetupDBPanel extends SetupPanel implements MouseListener, ActionListener {

    private JLabel blankSpace;
    private JLabel jLabel1;
    private JLabel jLabel2;

    private JLabel welcomeTitle;

    private static String ID = "SETUP_DATABASE";
    private JButton browseBtn;
    private JTextField dirTarget;
    private JLabel siteLabel;
    private JComboBox siteCombo;
    private JComboBox formatCombo;
    private JLabel formatLabel;
    private JLabel invoiceLabel;
    private JComboBox invoiceCombo;
    /**
     * Parallel to the items of both date combos: combo index i shows today's date in formats[i],
     * and setSystemData maps a selected index back to a pattern through this array.
     */
    private SimpleDateFormat[] formats;

    public static String getID() {
        return ID;
    }

    /**
     * Runs inside the superclass constructor, so the fields assigned here must keep having no
     * initializers, or those initializers would run afterwards and wipe the widgets.
     */
    protected JPanel getContentPanel() {
        JPanel panel = new JPanel();
        JPanel jPanel1 = new JPanel();
        welcomeTitle = new javax.swing.JLabel();
        blankSpace = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        panel.setLayout(new BorderLayout());
	    
        String titleHtml = "<html><span style='font-size: 18;'> Local Database Setup</span></html>";
        welcomeTitle.setText(titleHtml);
        panel.add(welcomeTitle, BorderLayout.NORTH);
        
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        String bodyHtml = "<html><p>Specify location for local data files.<br/></p></html>";
        jLabel1.setText(bodyHtml);
        
        browseBtn = new JButton();
        browseBtn.setText(screenLabels.getString("browseBtn.text"));
        browseBtn.setActionCommand("browse");
        browseBtn.addActionListener(this);
       
        jLabel2.setText("<html><br/><br/></html>");
        
        JPanel fieldPanel = new JPanel(false);
        fieldPanel.setLayout(new GridLayout(0, 1));
        dirTarget = new JTextField("");
        try {
            // Default data location, used only when Config has no saved store.dir.
            File dir = new File(System.getProperty("user.home") + File.separator + "ralvevio" + File.separator + "userdata");
            // A saved store.dir wins over the default <user.home>/ralvevio/userdata. If the
            // canonical path cannot be resolved, the field stays empty.
            String target = Config.getInstance().getProperty("store.dir", dir.getCanonicalPath());
            dirTarget.setText(target);
        }
        catch(IOException iox) {
            
        }
        dirTarget.setPreferredSize(new Dimension(285, 24));
        fieldPanel.add(dirTarget);
        fieldPanel.add(browseBtn);
        
        jPanel1.add(jLabel1);
        jPanel1.add(fieldPanel);
        
        JPanel jPanel2 = new JPanel();
        
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, BoxLayout.Y_AXIS));
        
        JPanel sitePanel = new JPanel(false);
        sitePanel.setLayout(new GridLayout(1, 0));
        
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        
        siteLabel = new JLabel("Your store's location:");
        siteCombo = new JComboBox();
        siteCombo.addItem("eBay US");
        siteCombo.addItem("eBay UK");
        // JComboBox ignores an item that is not in its list, so only "eBay US" and "eBay UK" can
        // match: country GB becomes "eBay UK", US gives "eBay US", and DE asks for "eBay DE" and
        // leaves the first added item, eBay US, selected.
        siteCombo.setSelectedItem("eBay " + ("GB".equals(country) ? "UK" : country));
        
        sitePanel.add(siteLabel);
        sitePanel.add(siteCombo);

        DefaultListModel model = new DefaultListModel();
        Date dt = new Date();

        // Each entry is today's date rendered in one supported format, so the user picks a format
        // by example rather than by pattern.
        formats = AppUtils.getSupportedDateFormats();
        int count = formats.length;
        for (int i=0; i<count; i++)
            model.addElement(formats[i].format(dt));
        
        JPanel formatPanel = new JPanel(false);
        formatPanel.setLayout(new GridLayout(1, 0));
        formatLabel = new JLabel("<html>Display dates as:</html>");
        formatCombo = new JComboBox (model.toArray());
        formatPanel.add(formatLabel);
        formatPanel.add(formatCombo);

        JPanel invoicePanel = new JPanel(false);
        invoicePanel.setLayout(new GridLayout(1, 0));
        invoiceLabel = new JLabel("<html>Print Invoice dates as:</html>");
        invoiceCombo = new JComboBox (model.toArray());
        // Preselects the fourth format, which needs at least four supported formats;
        // setSelectedIndex rejects an index past the end of the list.
        invoiceCombo.setSelectedIndex(3);
        invoicePanel.add(invoiceLabel);
        invoicePanel.add(invoiceCombo);

        jPanel2.add(new JLabel("   "));
        jPanel2.add(new JLabel("   "));
        jPanel2.add(new JSeparator());
        jPanel2.add(new JLabel("   "));
        jPanel2.add(sitePanel);
        jPanel2.add(new JLabel("   "));
        jPanel2.add(new JLabel("   "));
        jPanel2.add(formatPanel);
        jPanel2.add(new JLabel("   "));
        jPanel2.add(new JLabel("   "));
        jPanel2.add(invoicePanel);

        panel.add(jPanel1, BorderLayout.CENTER);
        panel.add(jPanel2, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Settings are saved before the token check, so they persist even when the wizard jumps ahead.
     * A failed save is reported and keeps the wizard on this panel. If a user token already exists,
     * the wizard goes straight to the last panel, and false stops the normal next step.
     */
    @Override
    public boolean preNext() {
        boolean success = true;
        
        try {
            setSystemData();
        }
        catch (IOException iox) {
            JOptionPane.showMessageDialog(this, iox.getLocalizedMessage(), screenLabels.getString("windowTitle.text"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        if (eBayUserManager.getInstance().getUserToken(true) != null) {
            success = false;
            getWizardMaster().gotoLastPanel();
        }
        
        return success;
    }

    /**
     * Order matters: all properties are set before the single save, and directories and auto-run
     * settings are only touched after the save succeeds.
     */
    private void setSystemData() throws IOException {

        Config config = Config.getInstance();
        // Index 0 maps to "0" and index 1 to "3"; any other index, such as -1 with no selection,
        // falls back to "3".
        String siteId = "3"; //UK by default
        switch (siteCombo.getSelectedIndex()) {
            case 0 :
                siteId = "0";
                break;
            case 1 :
                siteId = "3";
                break;
        }
        config.setProperty("SiteID", siteId);

        // The chosen pattern is both persisted and applied at once to the running app's display
        // format, while the invoice pattern below is only persisted.
        String display_date = formats[formatCombo.getSelectedIndex()].toPattern();
        config.setProperty("DisplayFormat.date", display_date);
        AppUtils.setDisplayDateFormat(display_date);
        
        String invoice_date = formats[invoiceCombo.getSelectedIndex()].toPattern();
        config.setProperty("com.ralvevio.connect.Invoice.target.timepattern", invoice_date);
        
        // The field text is stored as typed, without canonicalising, so a hand-edited relative
        // path stays relative.
        String datahome = dirTarget.getText();
        config.setProperty("store.dir", datahome);
        
        // A failed save throws before the directories below are created.
        config.saveProperties();
        
        // Creates store, layouts and tmp under the data directory, with any missing parents, and
        // skips those that already exist, so running setup again is harmless.
        String storehome = datahome + File.separator + "store";
        File homeDir = new File(storehome);
        if (!homeDir.exists())
            homeDir.mkdirs();

        String layoutshome = datahome + File.separator + "layouts";
        homeDir = new File(layoutshome);
        if (!homeDir.exists())
            homeDir.mkdirs();
        
        String tmphome = datahome + File.separator + "tmp";
        homeDir = new File(tmphome);
        if (!homeDir.exists())
            homeDir.mkdirs();
        
        // Turns on automatic downloading with an interval of 60 on every successful pass through
        // this page.
        eBaySettings download = new eBaySettings();
        download.saveAutoRun(true);
        download.saveAutoRunInterval(60);
    }

    /**
     * Opens the chooser at the path currently in the field; only an approved, non-null selection
     * replaces the text, and if the canonical path cannot be resolved the field keeps its old
     * value.
     */
    private void setTargetDirectory() {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setCurrentDirectory(new File(dirTarget.getText()));
        
        int option = fc.showDialog(this, screenLabels.getString("softCopy.selectFile.text"));
        if (option == JFileChooser.APPROVE_OPTION) {
            File dir = fc.getSelectedFile();
            if (dir != null) {
                try {
                    dirTarget.setText(dir.getCanonicalPath());
                }
                catch(IOException iox) {
                    
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the browse button's command is handled; other commands are ignored.
        if (e.getActionCommand().equals("browse"))
            setTargetDirectory();
    }
    
    private void createAccount() {
        AccountManager.getInstance().register();
    }

    /**
     * A click calls AccountManager.register through createAccount; the other mouse events do
     * nothing.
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
