/*
 * Checks that closing the eBay log-in dialogs cancels them, and that auto-download settings made
 * on one connector are seen by later connectors. A StandInServer is running during the settings
 * test.
 */
package com.ralvevio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvevio.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class eBayConnectorTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	/**
	 * Looks only at the panel's direct children and returns the first of the given type. When a
	 * command is given, it must also match the button's action command. It fails with the type and
	 * command if nothing matches.
	 */
	private static <T extends Component> T find(Container panel, Class<T> type, String command) {
		for (Component c : panel.getComponents()) {
			if (type.isInstance(c) && (command == null || command.equals(((AbstractButton) c).getActionCommand()))) {
				return type.cast(c);
			}
		}
		throw new AssertionError(type + " " + command);
	}

	/**
	 * The timeout ends the test instead of letting it wait forever if a dialog is never answered.
	 */
	@Test(timeout = 60000)
	public void closingTheLogInDialogsWithTheWindowsCloseButtonCancelsThem() throws Exception {
		System.setProperty("store.dir", store.getRoot().getPath());
		eBayConnector connector = new eBayConnector();
		List<String> closed = new ArrayList<String>();
		Consumer<JDialog> close = d -> { closed.add(d.getTitle()); OrdersFrameTest.closeWindow(d); };
		// Closing the log-in dialog must make loginAccount return false, and both dialogs must
		// have appeared to be closed.
		assertFalse(OrdersFrameTest.answer(() -> new MiniResetTokenWiz().loginAccount(), close));
		OrdersFrameTest.answer(() -> { connector.resetToken(); return null; }, close);
		assertEquals(2, closed.size());
	}

	@Test
	public void autoDownloadSettingsAreKeptAfterARestart() throws Exception {
		System.setProperty("store.dir", store.getRoot().getPath());
		StandInServer standIn = new StandInServer();
		try {
			eBayConnector first = new eBayConnector();
			find(first.getSettingsPanel(), JTextField.class, null).setText("5");
			find(first.getSettingsPanel(), AbstractButton.class, "setInterval").doClick();
			find(first.getSettingsPanel(), JCheckBox.class, null).setSelected(true);

			// A new connector must show the interval and the checkbox set on the first one.
			// Clearing the checkbox on both connectors must leave a third one unchecked.
			eBayConnector restarted = new eBayConnector();
			JCheckBox auto = find(restarted.getSettingsPanel(), JCheckBox.class, null);
			assertTrue(auto.isSelected());
			assertEquals("5", find(restarted.getSettingsPanel(), JTextField.class, null).getText());
			auto.setSelected(false);
			find(first.getSettingsPanel(), JCheckBox.class, null).setSelected(false);
			assertFalse(find(new eBayConnector().getSettingsPanel(), JCheckBox.class, null).isSelected());
		} finally {
			standIn.close();
		}
	}
}
