/*
 * Runs each console print job end to end against a temporary store that holds a stored eBay
 * seller, sending every document to a PDF soft copy in a folder of its own and reading the text
 * back with PdfText. Setup runs in a fixed order: store location, seller, user manager, plug-ins,
 * the Labels settings panel and the invoice settings. Helpers build orders, save label layouts
 * into the Labels group, and make printer specs that write into a new folder. Tests cover the
 * invoice and label of a finished order, batch label sheets, the pick list, day reports, invoice
 * headers, and the exceptions raised when output cannot be saved or printed.
 */
package com.ralvevio.report;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvevio.PdfText;
import com.ralvevio.action.BatchLabelPrinter;
import com.ralvevio.action.InvoiceManager;
import com.ralvevio.action.InvoicePrinter;
import com.ralvevio.action.InvoiceSettings;
import com.ralvevio.action.Item;
import com.ralvevio.action.LabelManager;
import com.ralvevio.action.Order;
import com.ralvevio.action.ShippingSettings;
import com.ralvevio.action.User;
import com.ralvevio.action.eBayUserManager;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.console.actions.PlugInManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrintService;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.ReportGenerator;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.dao.SystemDAO;
import com.ralvevio.util.AppUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintException;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each print job of the console, run on orders in a store with a stored seller, writing PDF soft
 * copies.
 */
public class PrintJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void storeWithSellerAndLabelSettings() {
		// Must come first, since the steps after it read from or write to the store.
		System.setProperty("store.dir", dir.getRoot().getPath());
		// The id ties this seller to the eBay platform; an order of another platform finds no
		// seller.
		new SystemDAO().update(seller());
		eBayUserManager.getInstance().resetUser();
		// as the main window builds them: the plug-ins, then the Labels settings tab
		PlugInManager.getInstance();
		new LabelManager().getSettingsPanel();
		// Saves an empty map of invoice settings before each test.
		InvoiceSettings.getInstance().saveSettings(new HashMap<String, Object>());
	}

	static User seller() {
		User seller = new User();
		seller.setId("system.user.eBay");
		seller.setUserId("cornershop");
		seller.setName("Corner Shop");
		seller.setStreet1("2 Low Rd");
		seller.setStreet2("");
		seller.setCity("York");
		seller.setState("");
		seller.setPostalCode("YO1 1AA");
		seller.setCountry("United Kingdom");
		return seller;
	}

	/**
	 * Local time written with a literal Z, in the form the order timestamps take.
	 */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
	}

	/**
	 * The address is eight lines joined by the platform line separator: name, street, blank, city,
	 * blank, postcode, country, blank. Two at 4.50 make a 9.00 line, and with the 3.5 postage the
	 * total is 12.50.
	 */
	static Order order(String number, String service) {
		Order order = new Order();
		order.setPlatform("eBay");
		order.setOrderNumber(number);
		order.setPaid(true);
		order.setTimestamp(now());
		order.setShippingService(service);
		order.setShippingAmt("3.5");
		order.setShippingAddress(String.join(System.getProperty("line.separator"), "Jane Buyer " + number, "1 High St",
				"", "Leeds", "", "LS1 1AA", "United Kingdom", ""));
		Item item = new Item();
		item.setItemId("item" + number);
		item.setLineNumber(number + "-1");
		item.setDetail("Desk lamp");
		item.setQty("2");
		item.setPrice("4.50");
		item.setPriceCcy("GBP");
		item.setAmount("4.50");
		item.setAmountCcy("GBP");
		item.setShippingCost("1.0");
		order.addOrderLine(item);
		return order;
	}

	/** A two by two label saved in the Labels tab: recipient, sender and a message. */
	static void layout(String name, String message, boolean chosen) {
		// Saved with setTheChosenOne(chosen), so a test can mark which of its Labels layouts is
		// the chosen one.
		JComSpex spex = new JComSpex();
		spex.setLayoutGroup("Labels");
		spex.setLayoutName(name);
		spex.setTheChosenOne(chosen);
		// A 100 × 60 page with 3 on every margin.
		spex.setDimensions(100, 60, 3, 3, 3, 3);
		spex.setRowHeights(new int[] { 60, 60 });
		spex.setColumnWidths(new int[] { 150, 100 });
		// Row 0 holds the recipient field then an empty cell; row 1 holds the sender field then
		// the message.
		spex.setData(new Object[][] { { "To" + JComSpex.LABELFIELDS_RECIPIENT, null },
				{ "From" + JComSpex.LABELFIELDS_SENDER, message } });
		// Font and colour grids of the same 2 × 2 shape, with every entry left null.
		spex.setDatafonts(new Font[2][2]);
		spex.setDatacolors(new Color[2][2]);
		boolean[] all = new boolean[8];
		Arrays.fill(all, true);
		spex.setSenderSelection(all);
		spex.setRecipientSelection(all);
		// The save must report success, or the test fails here rather than at print time.
		assertTrue(LabelManager.getInstance().getSpexManager().newSession().save(spex));
	}

	/**
	 * TemporaryFolder.newFolder throws if the folder exists, so each id can be used once per test.
	 */
	PrinterSpex pdfTo(String id) throws IOException {
		PrinterSpex pspex = new PrinterSpex();
		pspex.setId(id);
		pspex.setSoftCopyRequired(true);
		pspex.setFilename(dir.newFolder(id).getPath());
		return pspex;
	}

	/**
	 * The job must have written exactly one file into the folder named by the id.
	 */
	File written(String id) {
		File[] files = new File(dir.getRoot(), id).listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void finishingAnOrderWritesItsInvoiceAndItsLabelWithTheSavedSettings() throws Exception {
		new OrderDAO().insert(order("501", "Courier"));
		layout("Plain", "Thank you", true);
		layout("Careful", "Handle with care", false);
		// Maps the Courier service to the Careful layout, so the label of this Courier order uses
		// Careful even though Plain is the chosen one.
		new ShippingSettings().addMapping("Courier", "Labels", "Careful");
		LayoutSpexManager settings = new LayoutSpexManager();
		// The assertions below expect the invoice under the defaultInvoicePrinter folder and the
		// label under defaultPrinter.
		settings.setPrinterSpex(pdfTo("defaultInvoicePrinter"));
		settings.setPrinterSpex(pdfTo("defaultPrinter"));

		// Reads the order back from the store, so both documents are built from the stored copy.
		Order order = new OrderDAO().fetchUnshippedOrders().get(0);
		ReportGenerator.generate(InvoiceManager.getInvoice(order), true);
		ReportGenerator.generate(InvoiceManager.getShippingLabel(order), true);

		File invoice = written("defaultInvoicePrinter");
		assertEquals("Invoice_501.pdf", invoice.getName());
		String text = PdfText.text(invoice);
		// Names and addresses are expected in upper case.
		for (String line : new String[] { "CORNER SHOP", "YO1 1AA", "JANE BUYER 501", "LS1 1AA",
				"Subtotal: \u00a39.00", "Postage: \u00a33.50", "Total: \u00a312.50" }) {
			assertTrue(line + " in " + text, text.contains(line + "\n"));
		}
		// Item id, detail, quantity 2, price 4.50 and amount 2 × 4.50 = 9.00.
		assertTrue(text, text.contains("item501 Desk lamp 2 \u00a34.50 \u00a39.00\n"));
		File label = written("defaultPrinter");
		assertEquals("Label_501.pdf", label.getName());
		text = PdfText.text(label);
		assertTrue(text, text.contains("JANE BUYER 501\n1 HIGH ST\n") && text.contains("CORNER SHOP\n2 LOW RD\n"));
		assertTrue(text, text.contains("Handle with care") && !text.contains("Thank you"));
	}

	@Test
	public void batchLabelsFillTheSheetAfterTheBlanksAndGoOnToANewPage() throws Exception {
		layout("Plain", "Thank you", true);
		List<Order> batch = new ArrayList<Order>();
		// A null entry stands for a blank cell at the start of the sheet.
		batch.add(null);
		for (int i = 1; i <= 4; i++) {
			batch.add(order("60" + i, "Post"));
		}
		// an order of a platform with no seller here leaves its cell empty
		Order other = order("699", "Post");
		other.setPlatform("Shop");
		// The batch is now null, 601, 699, 602, 603, 604. At four cells a sheet, page one holds
		// the blank, 601, the empty 699 cell and 602, and page two holds 603 and 604, giving the 2
		// pages checked below.
		batch.add(2, other);
		JComSpex sheet = new JComSpex();
		sheet.setDimensions(210, 297, 10, 10, 10, 10);
		sheet.setRowHeights(new int[] { 300, 300 });
		sheet.setColumnWidths(new int[] { 280, 280 });
		// A 2 × 2 grid whose cells are all null.
		sheet.setData(new Object[2][2]);
		BatchLabelPrinter printer = new BatchLabelPrinter();
		printer.setOrderBatch(batch);
		printer.print(sheet, "<BatchLabels/>", "BatchLabels.pdf", pdfTo("batchLabelPrinter"));

		File pdf = written("batchLabelPrinter");
		assertEquals(2, PdfText.pages(pdf));
		String text = PdfText.text(pdf);
		for (int i = 1; i <= 4; i++) {
			assertTrue(text, text.contains("JANE BUYER 60" + i + "\n"));
		}
		assertFalse(text, text.contains("JANE BUYER 699"));
	}

	@Test
	public void batchLabelsWithNoLabelLayoutChosenLeaveTheCellsEmpty() throws Exception {
		JComSpex sheet = new JComSpex();
		sheet.setDimensions(210, 297, 10, 10, 10, 10);
		sheet.setRowHeights(new int[] { 300 });
		sheet.setColumnWidths(new int[] { 280 });
		sheet.setData(new Object[1][1]);
		BatchLabelPrinter printer = new BatchLabelPrinter();
		printer.setOrderBatch(new ArrayList<Order>(Arrays.asList(order("801", "Post"))));
		printer.print(sheet, "<BatchLabels/>", "BatchLabels.pdf", pdfTo("batchLabelPrinter"));

		assertFalse(PdfText.text(written("batchLabelPrinter")).contains("JANE BUYER"));
	}

	@Test
	public void thePickListHoldsTheItemsStillToCollect() throws Exception {
		new OrderDAO().insert(order("701", "Post"));
		new OrderDAO().insert(order("702", "Post"));
		// Runs the order manager once after the inserts, before the item table is filled by hand.
		AppUtils.getOrderManager().execute();
		DefaultTableModel items = AppUtils.getItemTable();
		// Clears the table and adds one open row and one row marked Collected; only the open row
		// may reach the pick list.
		items.setRowCount(0);
		items.addRow(new Object[] { "701-1", "", "2", "", "item701", "701", null });
		items.addRow(new Object[] { "702-1", "", "2", "Collected", "item702", "702", null });

		new ItemChecklist().generate(pdfTo("picklistPrinter"));

		String text = PdfText.text(written("picklistPrinter"));
		assertTrue(text, text.contains("701-1 Desk lamp 2\n"));
		assertFalse(text, text.contains("702-1"));
	}

	@Test
	public void theDayReportCountsTheDayAndTheDeliveriesListTodaysShipments() throws Exception {
		// 801 and 802 are dispatched and notified now, while 803 is neither, although it also gets
		// a notice time.
		String[][] orders = { { "801", "Parcel", "true" }, { "802", "Large letter", "true" }, { "803", "Parcel", "false" } };
		for (String[] o : orders) {
			Order order = order(o[0], "Post");
			order.setPackType(o[1]);
			order.setDispatched(Boolean.parseBoolean(o[2]));
			order.setShipmentNotified(Boolean.parseBoolean(o[2]));
			order.setNotifiedTime(now());
			new OrderDAO().insert(order);
		}
		new DayReport().generate(pdfTo("dayreportPrinter"));
		String text = PdfText.text(written("dayreportPrinter"));
		// Today's two shipments split as one Large letter and one Parcel.
		assertTrue(text, text.contains("Shipped today: 2\nLarge letter: 1\nSmall parcel: 0\nParcel: 1\n"));
		// 803 is not dispatched but has a pack type, so it counts as packed.
		assertTrue(text, text.contains("Packed, not dispatched: 1\n"));

		// The delivery report lists today's shipments by order number, so 802 and 801 appear and
		// 803 does not.
		DayReport.getInstance(DayReport.DAY_DELIVERY).generate(pdfTo("deliveries"));
		text = PdfText.text(written("deliveries"));
		assertTrue(text, text.contains("Large letter: 1\n") && text.contains("\n802 ") && text.contains("\n801 "));
		assertTrue(text, text.contains("Shipped today: 2\n") && !text.contains("803"));
	}

	@Test
	public void theInvoiceHeaderIsTheFactoryOneWithTheLogoOrACustomLayout() throws Exception {
		// Not chosen: it is used only as the invoice header.
		layout("Header", "Est. 1990", false);
		File logo = dir.newFile("logo.png");
		// A 20 × 20 PNG written to serve as the logo.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("customHeader", "false");
		header.put("logoImage", logo.getPath());
		header.put("layoutGroup", "Labels");
		header.put("layout", "Header");
		InvoiceSettings.getInstance().saveSettings(header);
		InvoiceManager.getInvoice(order("901", "Post")).generate(pdfTo("factory"));
		// ISO-8859-1 maps each byte to one character, so the raw PDF can be searched for an image
		// object.
		assertTrue(new String(Files.readAllBytes(written("factory").toPath()), ISO_8859_1).contains("/Subtype /Image"));

		// With a custom header the saved layout replaces the factory one: the seller's address,
		// then the layout's message, then the INVOICE heading.
		header.put("customHeader", "true");
		InvoiceSettings.getInstance().saveSettings(header);
		InvoiceManager.getInvoice(order("902", "Post")).generate(pdfTo("custom"));
		String text = PdfText.text(written("custom"));
		assertTrue(text, text.contains("CORNER SHOP\n2 LOW RD\n") && text.contains("Est. 1990\nINVOICE\n"));
		assertTrue(text, text.contains("JANE BUYER 902\n") && text.contains("Total: \u00a312.50\n"));
	}

	@Test
	public void aDocumentThatCannotBeSavedOrPrintedThrows() throws Exception {
		layout("Plain", "Thank you", true);
		Order order = order("951", "Post");
		PrinterSpex gone = pdfTo("gone");
		// Points at a folder that does not exist, so saving the PDF fails.
		gone.setFilename(gone.getFilename() + File.separator + "removed");
		// The label path reports the failure as a PrintException and the invoice path as an
		// IOException.
		assertThrows(PrintException.class, () -> InvoiceManager.getShippingLabel(order).generate(gone));
		assertThrows(IOException.class, () -> InvoicePrinter.print(InvoiceManager.getInvoice(order), "Invoice_951.pdf", gone));

		PrinterSpex printer = new PrinterSpex();
		printer.setPrintRequired(true);
		// A named printer that the test expects not to be found, so every printing path throws
		// PrintException.
		printer.setTargetPrinter("Removed printer");
		assertThrows(PrintException.class, () -> InvoicePrinter.print(InvoiceManager.getInvoice(order), printer));
		assertThrows(PrintException.class, () -> JComSpexPrinter.print(LabelManager.getInstance().getSpexManager()
				.getSpex("Labels", "Plain"), "<Invoice/>", printer));
		BatchLabelPrinter batch = new BatchLabelPrinter();
		batch.setOrderBatch(Arrays.asList(order));
		assertThrows(PrintException.class, () -> batch.print(LabelManager.getInstance().getSpexManager()
				.getSpex("Labels", "Plain"), "<BatchLabels/>", printer));

		// A style sheet path that does not exist; writing to a file, writing to a stream and
		// generatePDF must each throw IOException.
		String missing = new File(dir.getRoot(), "missing.xsl").getPath();
		PrintService service = new PrintService();
		service.setDataXml(new StringReader("<Items/>"));
		service.setStyleXsl(missing);
		assertThrows(IOException.class, () -> service.print(dir.newFile("file.pdf")));
		service.setOutputMode(PrintService.OUTPUT_PDF);
		service.setOutputStream(new ByteArrayOutputStream());
		assertThrows(IOException.class, () -> service.print());
		assertThrows(IOException.class, () -> service.generatePDF(new ByteArrayOutputStream()));
	}

	@Test
	public void anInvoiceWithoutItsTemplateThrowsWithEitherHeader() throws Exception {
		layout("Header", "Est. 1990", false);
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("layoutGroup", "Labels");
		header.put("layout", "Header");
		// Points the invoice template at a missing file; the finally block clears the property so
		// later tests use the normal template.
		System.setProperty("com.ralvevio.action.Invoice.template", new File(dir.getRoot(), "missing.xsl").getPath());
		try {
			// Both header modes have to fail, the factory header and the custom layout alike.
			for (String custom : new String[] { "false", "true" }) {
				header.put("customHeader", custom);
				InvoiceSettings.getInstance().saveSettings(header);
				PrinterSpex pspex = pdfTo("header" + custom);
				assertThrows(custom, IOException.class, () -> InvoicePrinter.print(InvoiceManager.getInvoice(order("961", "Post")), pspex));
			}
		} finally {
			System.clearProperty("com.ralvevio.action.Invoice.template");
		}
	}
}
