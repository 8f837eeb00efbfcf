/*
 * Runs a modal setup dialog that steps through six panels held in a CardLayout, in the order
 * listed in panelList. Every button press goes through actionPerformed. Next and Finish first ask
 * the current panel's preNext to validate, and only move on or close when it returns true. Next
 * and Back shift the shared panelCurrent by jump, and gotoLastPanel sets jump so that a later Back
 * returns to the panel it left. close records the return code and disposes the dialog, which lets
 * showModalDialog return that code.
 */
package com.ralvevio.console;

import com.ralvevio.util.AppUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class SetupWizard extends WindowAdapter implements ActionListener {

    public static final int FINISH_RETURN_CODE = 0;
    public static final int CANCEL_RETURN_CODE = 1;
    public static final int ERROR_RETURN_CODE = 2;

    private JDialog wizardDialog;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JButton backButton;
    private JButton nextButton;
    private JButton finishButton;
    private JButton cancelButton;
    /**
     * Set by close or by windowClosing, and read by showModalDialog once the modal dialog has been
     * disposed.
     */
    private int returnCode;

    private List<String> panelList = new ArrayList<>(); // order of panels
    private int panelCurrent = 0; // position in panelList of current panel
    /**
     * Step size used by Next and Back. It is normally 1, is set by gotoLastPanel to the distance
     * skipped, and goes back to 1 after each Back.
     */
    private int jump = 1;

    private ResourceBundle screenLabels = AppUtils.getScreenLabels();

    private MiniResetTokenWiz wizi;

    public SetupWizard () {
        this (null);
    }

    public SetupWizard (Frame owner) {
        wizardDialog = new JDialog (owner);
        wizardDialog.setTitle (screenLabels.getString ("windowTitle.text"));
        wizardDialog.setIconImage (new ImageIcon (getClass().getResource (screenLabels.getString ("window.icon"))).getImage());
        // With this adapter registered, closing the window from its title bar records
        // CANCEL_RETURN_CODE.
        wizardDialog.addWindowListener (this);
        initComponents();
    }

    public void windowClosing (WindowEvent e) {
        returnCode = CANCEL_RETURN_CODE;
    }

    private void initComponents () {
        JPanel buttonPanel = new JPanel();
        Box buttonBox = new Box (BoxLayout.X_AXIS);

        cardPanel = new JPanel();
        cardPanel.setBorder (new EmptyBorder (new Insets (5,10,5,10)));
        cardLayout = new CardLayout();
        cardPanel.setLayout (cardLayout);

        backButton = new JButton();
        // The navigation buttons start hidden; the setCurrentPanel call at the end of
        // initComponents shows the right ones for the first panel.
        backButton.setVisible (false);
        backButton.setText (screenLabels.getString ("wizard.back.text"));
        backButton.setActionCommand ("back");
        backButton.addActionListener (this);

        nextButton = new JButton();
        nextButton.setVisible (false);
        nextButton.setText (screenLabels.getString ("wizard.next.text"));
        nextButton.setActionCommand ("next");
        nextButton.addActionListener (this);

        finishButton = new JButton();
        finishButton.setVisible (false);
        finishButton.setText (screenLabels.getString ("wizard.finish.text"));
        finishButton.setActionCommand ("finish");
        finishButton.addActionListener (this);

        cancelButton = new JButton();
        cancelButton.setText (screenLabels.getString ("wizard.cancel.text"));
        cancelButton.setActionCommand ("cancel");
        cancelButton.addActionListener (this);

        buttonPanel.setLayout (new BorderLayout());
        buttonPanel.add (new JSeparator(), "North");
        buttonBox.setBorder (new EmptyBorder (new Insets (5,10,5,10)));
        buttonBox.add (backButton);
        buttonBox.add (Box.createHorizontalStrut (10));
        buttonBox.add (nextButton);
        buttonBox.add (finishButton);
        buttonBox.add (Box.createHorizontalStrut (30));
        buttonBox.add (cancelButton);
        buttonPanel.add (buttonBox, "East");
        wizardDialog.getContentPane().add (buttonPanel, "South");
        wizardDialog.getContentPane().add (cardPanel, "Center");

        // Panels must be registered before setCurrentPanel runs, because it looks up panelList.
        registerPanels();
        setCurrentPanel();
    }

    // show it
    // returns code based on how closed
    public int showModalDialog () {
        // Because the dialog is modal, setVisible blocks until close disposes it, so returnCode
        // read afterwards reflects how the wizard ended.
        wizardDialog.setModal (true);
        wizardDialog.pack();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // Centers the packed dialog on screen; for example, a 1920-wide screen and a 600-wide
        // dialog give x = (1920 - 600) / 2 = 660.
        int x = (screenSize.width - wizardDialog.getWidth()) / 2;
        int y = (screenSize.height - wizardDialog.getHeight()) / 2;
        wizardDialog.setLocation (x, y);
        wizardDialog.setVisible (true);
        return returnCode;
    }

    public MiniResetTokenWiz getWizi () {
        return wizi;
    }

    public void setWizi (MiniResetTokenWiz wizi) {
        this.wizi = wizi;
    }

    private void registerPanels () {

        panelList.add (SetupWelcomePanel.getID());
        panelList.add (SetupLoginPanel.getID());
        panelList.add (SetupDBPanel.getID());
        panelList.add (SetupTokenPanel.getID());
        panelList.add (SetupDownloadPanel.getID());
        panelList.add (SetupCongratsPanel.getID());

        // Cards are added in the same order as panelList, so a component index in cardPanel equals
        // a position in panelList. finishButtonPressed and nextButtonPressed rely on this when
        // they cast getComponent(panelCurrent).
        SetupPanel panel = new SetupWelcomePanel();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupWelcomePanel.getID());

        panel = new SetupLoginPanel();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupLoginPanel.getID());

        panel = new SetupDBPanel();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupDBPanel.getID());

        panel = new SetupTokenPanel();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupTokenPanel.getID());

        panel = new SetupDownloadPanel ();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupDownloadPanel.getID());

        panel = new SetupCongratsPanel ();
        panel.setWizardMaster (this);
        cardPanel.add (panel, SetupCongratsPanel.getID());

    }

    public void gotoLastPanel () {
        int newPanel = panelList.size() - 1;
        // Stores the distance skipped so that Back returns to the starting panel; for example,
        // from panel 2 with six panels, newPanel is 5 and jump is 3, so Back goes to 5 - 3 = 2.
        jump = newPanel - panelCurrent;
        panelCurrent = newPanel;
        setCurrentPanel ();
    }

    public void setCurrentPanel () {
        setCurrentPanel (panelCurrent);
    }

    public void setCurrentPanel (int id) {
        backButton.setVisible (false);
        nextButton.setVisible (false);
        finishButton.setVisible (false);
        // Panel 0 shows only Next, the last panel shows Back and Finish, and any panel between
        // them shows Back and Next. Cancel stays visible on every panel.
        if (id > 0) {
            backButton.setVisible (true);
            if (id == panelList.size() - 1) {
                finishButton.setVisible (true);
            }
            else {
                nextButton.setVisible (true);
            }
        }
        else {
            nextButton.setVisible (true);
        }
        setCurrentPanel (panelList.get (panelCurrent));
    }

    public void setCurrentPanel (Object id) {
        if (id == null) {
            close (ERROR_RETURN_CODE);
        }
        // The card name is the panel's ID string, as given to cardPanel.add in registerPanels.
        cardLayout.show (cardPanel, id.toString());
    }

    @Override
    public void actionPerformed (ActionEvent e) {
        if (e.getActionCommand().equals ("cancel")) {
            cancelButtonPressed();
        } else if (e.getActionCommand().equals ("back")) {
            backButtonPressed();
        } else if (e.getActionCommand().equals ("next")) {
            nextButtonPressed();
        } else if (e.getActionCommand().equals ("finish")) {
            finishButtonPressed();
        }
    }

    public void finishButtonPressed () {
        // tell panel to validate
        boolean success = ((SetupPanel) cardPanel.getComponent (panelCurrent)).preNext ();
        if (success) {
            close (FINISH_RETURN_CODE);
        }
    }

    public void nextButtonPressed () {
        // tell panel to validate
        boolean success = ((SetupPanel) cardPanel.getComponent (panelCurrent)).preNext ();
        if (success) {
            // jump is 1 here unless gotoLastPanel has changed it.
            panelCurrent = panelCurrent + jump;
            setCurrentPanel();
        }
    }

    public void backButtonPressed () {
        panelCurrent = panelCurrent - jump;
        setCurrentPanel();
        // Resetting jump after the move makes later steps go one panel at a time.
        jump = 1;
    }

    public void cancelButtonPressed () {
        close (CANCEL_RETURN_CODE);
    }

    /**
     * Package-private, so code in the same package can end the wizard with a chosen code.
     * Disposing the dialog lets the blocked showModalDialog call return.
     */
    void close (int code) {
        returnCode = code;
        wizardDialog.dispose();
    }

}
