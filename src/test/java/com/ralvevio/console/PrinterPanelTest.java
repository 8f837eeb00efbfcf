package com.ralvevio.console;

import static org.junit.Assert.assertEquals;

import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.PrinterSpex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrinterPanelTest {

	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	private static String shown(PrinterSpex spex) {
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
		new LayoutSpexManager().setPrinterSpex(invoice);
		new LayoutSpexManager().setPrinterSpex(label);

		assertEquals("invoicePrinter print=true copies=2 printer=default pdf=false folder=",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_INVOICE).setPrinterSpex()));
		assertEquals("labelPrinter print=false copies=1 printer=default pdf=true folder=/tmp/labels",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_LABEL).setPrinterSpex()));
		assertEquals("picklistPrinter print=false copies=1 printer=default pdf=false folder=",
				shown(new PrinterPanel(PrintDialog.ID_PSPEX_PICKLIST).setPrinterSpex()));
		assertEquals("labelPrinter print=false copies=1 printer=default pdf=true folder=/tmp/labels",
				shown(new LayoutSpexManager().getPrinterSpex(PrintDialog.ID_PSPEX_LABEL)));
	}
}
