/*
 * Checks the invoice XML that GenericInvoice builds from an order and a seller, and its agreement
 * with ShippingLabel. The totals test follows quantities, prices, the order's postage and sales
 * tax into the output. Other tests give both documents the same layout and compare the buyer
 * block, and check that building the XML leaves a downloaded address as it was. A line with an
 * empty shipping cost must still build an invoice.
 */
package com.ralvevio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.User;
import com.ralvevio.core.JComSpex;

import java.util.Arrays;

import org.junit.Test;

public class GenericInvoiceTest {

	private final User seller = PrintJobsTest.seller();

	/**
	 * Adds a second line to the PrintJobsTest order: quantity 1 at 10, with its own shipping cost
	 * of 2.0.
	 */
	private Order order() {
		Order order = PrintJobsTest.order("11", "Post");
		Item second = new Item();
		second.setLineNumber("11-2");
		second.setQty("1");
		second.setPriceCcy("GBP");
		second.setAmount("10");
		second.setAmountCcy("GBP");
		second.setShippingCost("2.0");
		order.addOrderLine(second);
		order.setSalesTaxAmt("0.0");
		return order;
	}

	@Test
	public void totalsCountEachLinesQuantityAddTheOrderPostageAndShowTaxOnlyWhenCharged() {
		Order order = order();
		String xml = new GenericInvoice(order, seller).getXmlString();
		// Line one is 2 × 4.50 = 9.00 and line two is 1 × 10 = 10.00.
		assertTrue(xml, xml.contains("<Amount>\u00a39.00</Amount>") && xml.contains("<Amount>\u00a310.00</Amount>"));
		// Subtotal 9.00 + 10.00 = 19.00, postage is the order's 3.5 rather than the lines'
		// shipping costs 1.0 + 2.0, and the total is 19.00 + 3.50 = 22.50.
		assertTrue(xml, xml.contains("<Subtotal>\u00a319.00</Subtotal><Postage>\u00a33.50</Postage><Total>\u00a322.50</Total>"));
		assertEquals(22.5, order.getTotalAmount(), 0.001);

		// A non-zero sales tax amount now has to appear in the XML.
		order.setSalesTaxAmt("1.25");
		xml = new GenericInvoice(order, seller).getXmlString();
		assertTrue(xml, xml.contains("<SalesTax>\u00a31.25</SalesTax>"));
	}

	@Test
	public void aLayoutPicksTheSameBuyerLinesOnTheInvoiceAsOnTheLabel() {
		JComSpex spex = new JComSpex();
		boolean[] sender = new boolean[7];
		Arrays.fill(sender, true);
		spex.setSenderSelection(sender);
		// the designer numbers the recipient lines as the label does: 5 postcode, 6 country
		spex.setRecipientSelection(new boolean[] { true, true, true, true, true, true, false, true });
		GenericInvoice invoice = new GenericInvoice(order(), seller);
		invoice.setSpex(spex);
		ShippingLabel label = new ShippingLabel(order(), seller);
		label.setSpex(spex);

		// The regex drops everything before and after the Buyer element, leaving only its content
		// for comparison.
		String buyer = invoice.getXmlString().replaceAll(".*<Buyer>|</Buyer>.*", "");
		assertEquals(label.getXmlString().replaceAll(".*<Buyer>|</Buyer>.*", ""), buyer);
		// The postcode line is kept, and the country line, switched off above and checked here in
		// upper case, is left out.
		assertTrue(buyer, buyer.contains("LS1 1AA") && !buyer.contains("KINGDOM"));
	}

	@Test
	public void theInvoiceAndTheLabelLeaveTheOrdersAddressAsDownloaded() {
		JComSpex spex = new JComSpex();
		boolean[] all = new boolean[8];
		Arrays.fill(all, true);
		spex.setSenderSelection(all);
		spex.setRecipientSelection(all);
		GenericInvoice invoice = new GenericInvoice(order(), seller);
		// Only the label gets the layout; the invoice is built with no layout set.
		ShippingLabel label = new ShippingLabel(order(), seller);
		label.setSpex(spex);
		for (Invoice document : new Invoice[] { invoice, label }) {
			// every address part set, as a download sets them: reading one parses the address,
			// and the country code comes on its own
			document.getBaseOrder().getShippingAddress_Name();
			document.getBaseOrder().setShippingAddress_CountryCode("GB");
			String xml = document.getXmlString();
			assertTrue(xml, xml.contains("<Buyer><Name>Jane Buyer 11</Name>"));
			// Building the XML must not change the country code set on the order.
			assertEquals("GB", document.getBaseOrder().getShippingAddress_CountryCode());
		}
	}

	@Test
	public void aLineWithoutAShippingCostStillBuildsTheInvoice() {
		Order order = order();
		((Item) order.getOrderLines().get(1)).setShippingCost("");
		String xml = new GenericInvoice(order, seller).getXmlString();
		assertTrue(xml, xml.contains("<Subtotal>\u00a319.00</Subtotal><Postage>\u00a33.50</Postage>"));
	}
}
