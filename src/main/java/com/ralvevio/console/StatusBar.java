/*
 * Builds a one-row status panel of three etched-border labels placed side by side by a
 * GroupLayout, with setters that replace each label's text. The first label is the wide one and
 * the only one clear() empties. setMsg2 calls clear() first, so posting to the second label also
 * blanks the first.
 */
package com.ralvevio.console;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A simple StatusBar panel with three labels.  These labels
 * can be used to set status messages.
 */
public class StatusBar extends JPanel {

    /** Status Message One */
    private JLabel msg1;
    
    /** Status Message Two */
    private JLabel msg2;

    /** Status Message Three */
    private JLabel msg3;

    /** Default Constructor.  Creates a GroupLayout panel with three labels.
     */
    public StatusBar() {
        initComponents();
    }

    /** Initialize the components.
     */
    private void initComponents() {
        msg1 = new JLabel();
        msg1.setBorder(BorderFactory.createEtchedBorder());
        msg2 = new JLabel();
        msg2.setBorder(BorderFactory.createEtchedBorder());
        msg3 = new JLabel();
        msg3.setBorder(BorderFactory.createEtchedBorder());

		// Keeps the first label's default family and style but forces a 10-point size, and shares
		// that one Font object across all three labels.
		Font font = msg1.getFont();
        Font newFont = new Font(font.getFamily(), font.getStyle(), 10);
        msg1.setFont(newFont);
        msg2.setFont(newFont);
        msg3.setFont(newFont);
        
		GroupLayout mainPanelLayout = new GroupLayout(this);
		this.setLayout(mainPanelLayout);
		// Preferred widths of 400, 100 and 100 with a Short.MAX_VALUE maximum let every label
		// stretch with the panel, between container gaps at both ends.
		mainPanelLayout.setHorizontalGroup(mainPanelLayout
			.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout
				.createSequentialGroup()
				.addContainerGap()
				.addComponent(msg1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
				.addComponent(msg2, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
				.addComponent(msg3, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
				.addContainerGap())
		);
		// Using PREFERRED_SIZE as both minimum and maximum pins each label to 21 pixels, so the
		// bar never grows vertically.
		mainPanelLayout.setVerticalGroup(mainPanelLayout
			.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(msg1, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
			.addComponent(msg2, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
			.addComponent(msg3, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
        );
    }

    public void setMsg1(String msg) {
        msg1.setText(msg);
    }

    public void setMsg2(String msg) {
        clear();
        msg2.setText(msg);
    }

    public void setMsg3(String msg) {
        msg3.setText(msg);
    }

    public void clear() {
        msg1.setText("");
    }

}
