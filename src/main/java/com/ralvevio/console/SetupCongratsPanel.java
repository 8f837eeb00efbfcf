/*
 * Final setup wizard page showing a congratulations heading and a thank-you message that includes
 * the client version read from Config. The wizard refers to it through getID, and its content is
 * built in getContentPanel, which overrides the SetupPanel hook.
 */
package com.ralvevio.console;

import com.ralvevio.util.Config;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SetupCongratsPanel extends SetupPanel {
    private JLabel blankSpace;
    private JLabel bodyLabel;
    private JLabel welcomeTitle;
    private JPanel contentPanel;
    private JLabel iconLabel;
    private ImageIcon icon;

    // identifier that wizard will use to refer to this panel.
    private static String ID = "SETUP_CONGRATS";

    public static String getID() {
        return ID;
    }

    /**
     * Creates new labels on each call and reassigns the fields, so the version is read from Config
     * every time the content is requested.
     */
    @Override
    protected JPanel getContentPanel() {
        JPanel content = new JPanel();
        JPanel gridPanel = new JPanel();
        welcomeTitle = new JLabel();
        blankSpace = new JLabel();
        bodyLabel = new JLabel();

        content.setLayout(new BorderLayout());
        String titleHtml = "<html><span style='font-size: 18;'> Congratulations!</span></html>";
        welcomeTitle.setText(titleHtml);
        content.add(welcomeTitle, "North");

        // Zero rows means one column with as many rows as are added; the blank label takes the
        // first row and pushes the message down to the second.
        gridPanel.setLayout(new GridLayout(0, 1));
        gridPanel.add(blankSpace);
        // A missing client.version property leaves the version blank in the message.
        String ver = Config.getInstance().getProperty("client.version", "");
        String bodyHtml = new StringBuilder(
                "<html><p>Thanks for downloading Ralvevio ").append(ver).append(".</p><br/><br/><p>Enjoy Selling.</p></html>")
                .toString();
        bodyLabel.setText(bodyHtml);
        gridPanel.add(bodyLabel);
        content.add(gridPanel, "Center");
        return content;
    }

}
