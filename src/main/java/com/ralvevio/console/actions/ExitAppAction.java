/*
 * Swing action that logs the current account out and then terminates the JVM.
 */
package com.ralvevio.console.actions;

import com.ralvevio.action.AccountManager;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ExitAppAction extends AbstractAction
{
	public ExitAppAction(String text, ImageIcon icon)
	{
		super(text, icon);
	}

	public void actionPerformed(ActionEvent event)
	{
		try {
			AccountManager.getInstance().logout();
		} catch (IOException e) {}
		// Exit status is 0 whether or not logout threw IOException, because that exception is
		// discarded.
		System.exit(0);
	}
}
