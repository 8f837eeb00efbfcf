/*
 * Swing action whose actionPerformed does nothing when any event fires it.
 */
package com.ralvevio.console.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActionObject extends AbstractAction
{

	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
