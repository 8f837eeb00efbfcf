/*
 * Drives the setup wizard and its data step, and checks what the data step saves and creates. The
 * data-step test changes the shared Config and the display date format, and puts both back in its
 * finally block.
 */
package com.ralvevio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvevio.action.eBaySettings;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupDBPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Walks the component tree depth first and collects combo boxes in the order they appear,
	 * which fixes the indexes used below.
	 */
	static void combos(Container parent, List<JComboBox> found) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JComboBox)
				found.add((JComboBox) c);
			else if (c instanceof Container)
				combos((Container) c, found);
		}
	}

	@Test
	public void closingTheWizardWithTheWindowsCloseButtonCancelsIt() throws Exception {
		System.setProperty("store.dir", folder.getRoot().getPath());
		SetupWizard wizard = new SetupWizard();
		// Closing the window must give the cancel code rather than leave the modal dialog waiting.
		assertEquals(SetupWizard.CANCEL_RETURN_CODE, (int) OrdersFrameTest.answer(wizard::showModalDialog, OrdersFrameTest::closeWindow));
	}

	@Test
	public void theDataStepSavesTheChoicesAndMakesTheFolders() throws Exception {
		File home = new File(folder.getRoot(), "userdata");
		System.setProperty("store.dir", home.getPath());
		Config config = Config.getInstance();
		// A copy is kept so the finally block can put back every property this test overwrites.
		Properties before = (Properties) config.clone();
		try {
			SetupDBPanel page = new SetupDBPanel();
			List<JComboBox> found = new ArrayList<>();
			combos(page, found);
			// The site, date-format and time-pattern choices are expected to be saved as SiteID 3,
			// MM/dd/yyyy and dd-MMM-yyyy.
			found.get(0).setSelectedItem("eBay UK");
			found.get(1).setSelectedIndex(1);
			found.get(2).setSelectedIndex(4);

			// A config file that cannot be written is reported, and the wizard stays on this step.
			List<String> shown = new ArrayList<String>();
			OrdersFrameTest.withUnwritableConfig(folder.getRoot(), () -> {
				assertFalse(OrdersFrameTest.answer(page::preNext, d -> { shown.add(d.getTitle()); OrdersFrameTest.closeWindow(d); }));
				return null;
			});
			// One error dialog was shown, and no store folder exists yet, so the folders are made
			// only after the config has been written.
			assertEquals(1, shown.size());
			assertFalse(new File(home, "store").exists());

			assertTrue(page.preNext());

			Properties saved = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("config.file"))) {
				saved.load(in);
			}
			assertEquals("3", saved.getProperty("SiteID"));
			assertEquals("MM/dd/yyyy", saved.getProperty("DisplayFormat.date"));
			assertEquals("dd-MMM-yyyy", saved.getProperty("com.ralvevio.connect.Invoice.target.timepattern"));
			assertEquals(home.getPath(), saved.getProperty("store.dir"));
			for (String dir : new String[] { "store", "layouts", "tmp" })
				assertTrue(dir, new File(home, dir).isDirectory());
			// The chosen date format takes effect at once for display dates.
			assertEquals("12/17/2026", AppUtils.getDisplayDateString("2026-12-17T10:00:00.000Z"));
			assertTrue(new eBaySettings().getAutoRun());
			assertEquals(60, new eBaySettings().getAutoRunInterval());
		} finally {
			// The date format is reset on its own, and the restored config is written back to the
			// file that preNext saved.
			AppUtils.setDisplayDateFormat(before.getProperty("DisplayFormat.date"));
			config.clear();
			config.putAll(before);
			config.saveProperties();
		}
	}
}
