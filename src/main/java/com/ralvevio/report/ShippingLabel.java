/*
 * Produces a shipping label as XML and prints it via JComSpexPrinter. The label holds a Seller
 * block built from the user's address and a Buyer block built from the order's shipping address.
 * The layout spec is looked up lazily from the order's shipping service, and its sender and
 * recipient selection flags decide which address lines are written. Every generate overload ends
 * in generate(JComSpex, PrinterSpex), with "defaultPrinter" as the default printer and getSpex()
 * as the default spec. A user must be set, by constructor or setUser, before the XML is built,
 * because the sender lines are read from it.
 */
package com.ralvevio.report;

import com.ralvevio.action.LabelManager;
import com.ralvevio.action.Order;
import com.ralvevio.action.User;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.XMLCharEscHandler;
import com.ralvevio.util.Config;
import com.ralvevio.util.PostcodeAnalyzer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.print.PrintException;

public class ShippingLabel implements Invoice {
	
	private User user;
	private Order order;
	/**
	 * Cached layout spec, null until setSpex is called or getSpex first finds one.
	 */
	private JComSpex activeSpex;
	protected Config config = Config.getInstance();
	
	public ShippingLabel(Order order) {
		this.order = order;
	}

	public ShippingLabel(Order order, User user) {
		this(order);
		this.setUser(user);
	}

	@Override
	public Order getBaseOrder() {
		return order;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	@Override
	public void setSpex(JComSpex spex){
		activeSpex = spex;
	}

	@Override
	public JComSpex getSpex(){
		// If the lookup returns null, it is repeated on the next call, and the address blocks then
		// fall back to printing every line.
		if(activeSpex == null){
			setSpex(LabelManager.getInstance().getSpexManager().getActiveSpex(
				order.getShippingService()));
		}
		return activeSpex;
	}
	
	@Override
	public void generate() throws PrintException {
		 generate(new LayoutSpexManager().getPrinterSpex("defaultPrinter"));
	}

	@Override
	public void generate(PrinterSpex pspex) throws PrintException {
		generate(getSpex(), pspex);
	}
	
	public void generate(JComSpex style) throws PrintException {
		generate(style, new LayoutSpexManager().getPrinterSpex("defaultPrinter"));
	}

	public void generate(JComSpex style, PrinterSpex pspex) throws PrintException {
		try {
			String output = config.getProperty("com.ralvevio.action.ShippingLabel.output");
			Object[] args = { getBaseOrder().getOrderNumber() };
			// The output pattern's {0} receives the order number, so printing the same order again
			// reuses the same filename.
			String filename = MessageFormat.format(output, args);
			JComSpexPrinter.print(style, getXmlString(), filename, pspex);
		} catch (IOException e) {
			throw new PrintException(e);
		}
	}
	
	@Override
	public String getXmlString() {
		StringBuffer xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		xml.append("<Invoice>");

		addSellerElement(xml);
		
		addBuyerElement(xml);
		
		xml.append("</Invoice>");
		return xml.toString();
	}

	private void addSellerElement(StringBuffer xml) {
		String[] values = getSenderAddressLines();
		int len = values.length;
		boolean[] selection = new boolean[len];		
		JComSpex spex = getSpex();

		if (spex == null) {
			for (int i = 0; i < len; i++) {
				selection[i] = true;
			}
		} else {
			// The spec's array replaces the all-true default; addElement indexes it by value
			// position, so it needs at least seven entries for the seven sender lines.
			selection = spex.getSenderSelection();
		}

		addElement(xml, "Seller", values, selection);
	}

	private void addBuyerElement(StringBuffer xml) {
		String[] values = getShippingAddressLines();
		int len = values.length;
		boolean[] selection = new boolean[len];
		JComSpex spex = getSpex();

		if (spex == null) {
			for (int i = 0; i < len; i++) {
				selection[i] = true;
			}
		} else {
			// The buyer has eight lines, so the recipient selection needs at least eight entries.
			selection = spex.getRecipientSelection();
		}
		
		addElement(xml, "Buyer", values, selection);
	}
	
	private void addElement(StringBuffer xml, String tag, String[] values, boolean[] selection) {
		xml.append("<" + tag + ">");
		int len = values.length;
		// A selected first value, the name, is written once as a Name element and is also repeated
		// as the first AddressLine by the loop below.
		if ((len > 0) && (selection[0])) {
			xml.append("<Name>");
			xml.append(XMLCharEscHandler.parseTextNode(values[0]));
			xml.append("</Name>");
		}
		xml.append("<Address>");
		for (int i = 0; i < len; i++) {
			// Each selected value must be non-null, since appendAddressLine upper-cases it.
			if (selection[i]) {
				appendAddressLine(xml, values[i]);
			}
		}
		xml.append("</Address>");
		xml.append("</" + tag + ">");
	}

	public String[] getShippingAddressLines() {
		// The order of entries fixes the indexes used by the recipient flags: 0 name, 1 and 2
		// street, 3 city, 4 state, 5 postcode, 6 country name, 7 phone.
		String[] lines = new String[8];
		
		lines[0] = order.getShippingAddress_Name();
		lines[1] = order.getShippingAddress_Street1();
		lines[2] = order.getShippingAddress_Street2();
		
		lines[3] = order.getShippingAddress_CityName();
		lines[4] = order.getShippingAddress_State();
		// The postcode is reformatted by the rule configured for the order's country code; with no
		// rule it stays as given.
		lines[5] = PostcodeAnalyzer.format(order.getShippingAddress_PostalCode(),
				order.getShippingAddress_CountryCode());
		lines[6] = order.getShippingAddress_CountryName();
		lines[7] = order.getShippingAddress_Phone();
	
		return lines ;
	}
		
	public String[] getSenderAddressLines() {
		// Same order as the shipping lines but with no phone entry, and the postcode is used
		// unformatted.
		String[] lines = new String[7];
		lines[0] = user.getName();
		lines[1] = user.getStreet1();
		lines[2] = user.getStreet2();
		lines[3] = user.getCity();
		lines[4] = user.getState();
		lines[5] = user.getPostalCode();
		lines[6] = user.getCountry();
		return lines ;
	}
	
	private void appendAddressLine(StringBuffer xml, String address) {
		xml.append("<AddressLine>");
		// Upper-casing follows the JVM default locale, so output can vary by locale; under a
		// Turkish locale, for example, "i" becomes a dotted capital I.
		xml.append(XMLCharEscHandler.parseTextNode(address.toUpperCase(Locale
				.getDefault())));
		xml.append("</AddressLine>");
	}
}
