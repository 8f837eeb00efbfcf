/*
 * Checks that print settings are kept per print dialog id and shown by the panels that edit them.
 * Each test points the store.dir property at its own fresh temporary folder, so it reads back only
 * what it saved itself. The tests then save PrinterSpex values through LayoutSpexManager, build
 * panels with the OrdersFrameTest helpers, and compare the results.
 */
package com.ralvevio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvevio.action.ShippingSettings;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;

import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrinterPanelTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	private static String shown(PrinterSpex spex) {
		// Joins every field the tests check into one line, so one assertEquals covers them all;
		// for example, a saved invoice reads "invoicePrinter print=true copies=2 printer=default
		// pdf=false folder=".
		return spex.getId() + " print=" + spex.isPrintRequired() + " copies=" + spex.getCopies() + " printer="
				+ spex.getTargetPrinter() + " pdf=" + spex.isSoftCopyRequired() + " folder=" + spex.getFilename();
	}

	@Test
	public void eachPrintDialogShowsAndKeepsItsOwnSettings() {
		System.setProperty("store.dir", store.getRoot().getPath());
		PrinterSpex invoice = new PrinterSpex();
		invoice.setId(PrintDialog.ID_PSPEX_INVOICE);
		invoice.setPrintRequired(true);
		invoice.setCopies("2");
		PrinterSpex label = new PrinterSpex();
		label.setId(PrintDialog.ID_PSPEX_LABEL);
		label.setSoftCopyRequired(true);
		label.setFilename("/tmp/labels");
		// A separate LayoutSpexManager saves each spex and reads it back later, so the values must
		// outlive any single manager.
		new LayoutSpexManager().setPrinterSpex(invoice);
		new LayoutSpexManager().setPrinterSpex(label);

		assertEquals("invoicePrinter print=true copies=2 printer=default pdf=false folder=",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_INVOICE).setPrinterSpex()));
		assertEquals("labelPrinter print=false copies=1 printer=default pdf=true folder=/tmp/labels",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_LABEL).setPrinterSpex()));
		// The picklist id was never saved, so its panel must fall back to the defaults: no print,
		// one copy, the default printer, no PDF and an empty folder.
		assertEquals("picklistPrinter print=false copies=1 printer=default pdf=false folder=",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_PICKLIST).setPrinterSpex()));
		// Reading the label settings again after its panel was built shows that building the panel
		// left the saved values unchanged.
		assertEquals("labelPrinter print=false copies=1 printer=default pdf=true folder=/tmp/labels",
				shown(new LayoutSpexManager().getPrinterSpex(PrintDialog.ID_PSPEX_LABEL)));
	}

	@Test
	public void cancellingTheFolderChooserKeepsTheSoftCopyFolder() throws Exception {
		System.setProperty("store.dir", store.getRoot().getPath());
		// All three ids get the same folder, so every assertion below expects /tmp/pdf.
		for (String id : new String[] { PrintDialog.ID_PSPEX_LABEL, "defaultInvoicePrinter", ShippingSettingsPanel.ID_PSPEX_LABEL }) {
			PrinterSpex spex = new PrinterSpex();
			spex.setId(id);
			spex.setFilename("/tmp/pdf");
			new LayoutSpexManager().setPrinterSpex(spex);
		}
		PrinterPanel printer = OrdersFrameTest.edt(() -> new PrinterPanel(PrintDialog.ID_PSPEX_LABEL));
		InvoiceSettingsPanel invoices = OrdersFrameTest.edt(InvoiceSettingsPanel::new);
		ShippingSettingsPanel shipping = OrdersFrameTest.edt(ShippingSettingsPanel::new);
		for (java.awt.Container panel : Arrays.asList(printer, invoices, shipping))
			OrdersFrameTest.answer(() -> OrdersFrameTest.act((ActionListener) panel, "browse"), d -> {
				JFileChooser chooser = OrdersFrameTest.find(d, JFileChooser.class, c -> true);
				chooser.setSelectedFile(store.getRoot());
				chooser.cancelSelection();
			});
		assertEquals("/tmp/pdf", OrdersFrameTest.edt(() -> printer.setPrinterSpex().getFilename()));
		// The invoice and shipping folders are checked in their stored settings rather than
		// through their panels.
		assertEquals("/tmp/pdf", new LayoutSpexManager().getPrinterSpex("defaultInvoicePrinter").getFilename());
		assertEquals("/tmp/pdf", new LayoutSpexManager().getPrinterSpex(ShippingSettingsPanel.ID_PSPEX_LABEL).getFilename());
	}

	@Test
	public void invoiceAndShippingSettingsWorkFromTheLayoutsThereAre() throws Exception {
		System.setProperty("store.dir", store.getRoot().getPath());
		ShippingSettingsPanel shipping = OrdersFrameTest.edt(ShippingSettingsPanel::new);
		JComboBox services = OrdersFrameTest.find(shipping, JComboBox.class, c -> "sizes".equals(c.getName()));
		// No layout has been saved yet, so saving a Courier choice must leave the shipping
		// mappings empty.
		OrdersFrameTest.edt(() -> { services.setSelectedItem("Courier"); return OrdersFrameTest.act(shipping, "saveLayout"); });
		assertTrue(new ShippingSettings().getMappings().isEmpty());

		JComSpex spex = new JComSpex();
		spex.setLayoutGroup("Labels");
		spex.setLayoutName("Small");
		spex.setData(new Object[1][1]);
		assertTrue(new LayoutSpexManager().newSession().save(spex));
		// With one layout saved, a new invoice panel is expected to preselect its group and its
		// name.
		InvoiceSettingsPanel invoices = OrdersFrameTest.edt(InvoiceSettingsPanel::new);
		assertEquals("Labels", OrdersFrameTest.find(invoices, JComboBox.class, c -> "layoutGroups".equals(c.getName())).getSelectedItem());
		assertEquals("Small", OrdersFrameTest.find(invoices, JComboBox.class, c -> "layouts".equals(c.getName())).getSelectedItem());
	}
}
